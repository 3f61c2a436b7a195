package com.alibaba.dubbo.common.logger;

import java.util.logging.Level;

/**
 * Stand-in for the RPC framework's logger: hands each line on to java.util.logging under the same name.
 */
public class Logger {
	private final java.util.logging.Logger logger;

	Logger(String name) {
		logger = java.util.logging.Logger.getLogger(name);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void warn(String msg, Throwable e) {
		logger.log(Level.WARNING, msg, e);
	}
}
