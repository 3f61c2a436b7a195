/*
 * Keeps one context per thread through a ThreadLocal, so removeContext drops attachments,
 * addresses and flag together and the next getContext starts empty.
 */
package com.alibaba.dubbo.rpc;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the RPC framework's call context: one per thread, with its attachments, addresses and
 * the trace-session flag.
 */
public class RpcContext {
	private static final ThreadLocal<RpcContext> LOCAL = new ThreadLocal<RpcContext>() {
		protected RpcContext initialValue() {
			return new RpcContext();
		}
	};

	private final Map<String, String> attachments = new HashMap<String, String>();
	private String localAddress;
	private String remoteAddress;
	private boolean sessPresented;

	public static RpcContext getContext() {
		return LOCAL.get();
	}

	public static void removeContext() {
		LOCAL.remove();
	}

	public String getAttachment(String key) {
		return attachments.get(key);
	}

	public void setAttachment(String key, String value) {
		attachments.put(key, value);
	}

	public Map<String, String> getAttachments() {
		return attachments;
	}

	public void setLocalAddress(String host, int port) {
		localAddress = host + ":" + port;
	}

	public void setRemoteAddress(String host, int port) {
		remoteAddress = host + ":" + port;
	}

	public String getLocalAddressString() {
		return localAddress;
	}

	public String getRemoteAddressString() {
		return remoteAddress;
	}

	public boolean isSessPresented() {
		return sessPresented;
	}

	public void setSessPresented(boolean sessPresented) {
		this.sessPresented = sessPresented;
	}
}
