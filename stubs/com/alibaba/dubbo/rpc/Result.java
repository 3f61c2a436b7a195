package com.alibaba.dubbo.rpc;

/**
 * Stand-in for the RPC framework's call result: whether the service answered with an exception.
 */
public class Result {
	private final Throwable exception;

	public Result(Throwable exception) {
		this.exception = exception;
	}

	public boolean hasException() {
		return exception != null;
	}
}
