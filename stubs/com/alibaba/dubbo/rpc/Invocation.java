package com.alibaba.dubbo.rpc;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the RPC framework's invocation: the method called and the attachments sent with it.
 */
public class Invocation {
	private final String methodName;
	private final Map<String, String> attachments = new HashMap<String, String>();

	public Invocation(String methodName) {
		this.methodName = methodName;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getAttachment(String key) {
		return attachments.get(key);
	}

	public Map<String, String> getAttachments() {
		return attachments;
	}
}
