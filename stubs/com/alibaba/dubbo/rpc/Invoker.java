package com.alibaba.dubbo.rpc;

import com.alibaba.dubbo.common.URL;

/**
 * Stand-in for the RPC framework's invoker: the next step of a call, up to the service itself.
 */
public interface Invoker<T> {
	URL getUrl();

	Result invoke(Invocation invocation) throws RpcException;
}
