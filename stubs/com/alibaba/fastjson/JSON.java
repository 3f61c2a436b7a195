package com.alibaba.fastjson;

import com.alibaba.fastjson.parser.Feature;
import com.google.gson.Gson;

/**
 * Stand-in for the JSON library: hands reading and writing on to Gson, which keeps a key such as "$ref"
 * a plain map key.
 */
public class JSON {
	private static final Gson GSON = new Gson();

	public static <T> T parseObject(String text, TypeReference<T> type, Feature... features) {
		return GSON.fromJson(text, type.type);
	}

	public static String toJSONString(Object object) {
		return GSON.toJson(object);
	}
}
