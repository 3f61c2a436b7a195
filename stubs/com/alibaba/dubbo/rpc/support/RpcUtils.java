package com.alibaba.dubbo.rpc.support;

import com.alibaba.dubbo.rpc.Invocation;

/**
 * Stand-in for the RPC framework's invocation helpers.
 */
public class RpcUtils {
	public static String getMethodName(Invocation invocation) {
		return invocation.getMethodName();
	}
}
