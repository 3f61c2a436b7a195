package com.alibaba.dubbo.rpc;

/**
 * Stand-in for the RPC framework's exception for a failed call.
 */
public class RpcException extends RuntimeException {
	public RpcException(Throwable cause) {
		super(cause);
	}
}
