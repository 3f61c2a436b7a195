package com.alibaba.fastjson.parser;

/**
 * Stand-in for the JSON library's parser features.
 */
public enum Feature {
	/** Reads keys such as "$ref" as plain keys. */
	DisableSpecialKeyDetect
}
