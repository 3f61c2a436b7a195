package com.alibaba.dubbo.common.logger;

/**
 * Stand-in for the RPC framework's logger factory.
 */
public class LoggerFactory {
	public static Logger getLogger(String name) {
		return new Logger(name);
	}
}
