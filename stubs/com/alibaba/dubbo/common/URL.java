package com.alibaba.dubbo.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the RPC framework's service URL: only the query parameters are kept.
 */
public class URL {
	private final Map<String, String> parameters = new HashMap<String, String>();

	/** Reads "protocol://host:port/path?key=value&key=value". */
	public static URL valueOf(String url) {
		URL result = new URL();
		int query = url.indexOf('?');
		if (query >= 0) {
			for (String pair : url.substring(query + 1).split("&")) {
				int eq = pair.indexOf('=');
				result.parameters.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return result;
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}
}
