package com.alibaba.dubbo.common.extension;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the RPC framework's activation mark: the side (consumer or provider) and order of a filter.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Activate {
	String[] group();

	int order();
}
