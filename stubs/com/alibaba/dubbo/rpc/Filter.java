package com.alibaba.dubbo.rpc;

/**
 * Stand-in for the RPC framework's filter: wraps a call to an invoker.
 */
public interface Filter {
	Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException;
}
