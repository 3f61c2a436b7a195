package com.alibaba.dubbo.common;

import com.alibaba.dubbo.common.utils.StringUtils;

import java.util.UUID;

/**
 * Makes the ids of a call trace. A session id ("sid") is a dotted path in the call tree, such as
 * "0.2.1"; a retry order id ("try") counts the tries along it, such as "0.1".
 */
public class TraceIdGen {

	/** A new trace id, unique across calls and hosts. */
	public static String getTraceId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * "0" for no session; else the first session one level below sessionId ("0" to "0.1"), or with
	 * nextOnSameLevel the next one beside it ("0.9" to "0.10").
	 */
	public static String getSessionId(String sessionId, boolean nextOnSameLevel) {
		if (StringUtils.isEmpty(sessionId)) {
			return "0";
		}
		return nextOnSameLevel ? setLast(sessionId, lastNumber(sessionId) + 1) : sessionId + ".1";
	}

	/**
	 * "0" for no try; else the next try of the same call ("0.0" to "0.1"), or with newLevel the first
	 * try one level down ("0" to "0.0").
	 */
	public static String getRetryOrderId(String retryOrderId, boolean newLevel) {
		if (StringUtils.isEmpty(retryOrderId)) {
			return "0";
		}
		return newLevel ? retryOrderId + ".0" : setLast(retryOrderId, lastNumber(retryOrderId) + 1);
	}

	/** Sets the last number back to 0 ("0.3" to "0.0"). */
	public static String resetRetryOrderId(String retryOrderId) {
		return setLast(retryOrderId, 0);
	}

	private static int lastNumber(String id) {
		return Integer.parseInt(id.substring(id.lastIndexOf('.') + 1));
	}

	private static String setLast(String id, int number) {
		return id.substring(0, id.lastIndexOf('.') + 1) + number;
	}
}
