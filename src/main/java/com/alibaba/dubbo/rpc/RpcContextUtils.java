/*
 * Reads the current RpcContext's calltrace attachment, a JSON string map, and returns its tid
 * entry, or null when that attachment is empty.
 */
package com.alibaba.dubbo.rpc;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.Map;

public class RpcContextUtils {
	public static String retrieveTid() {
		String traceStr=RpcContext.getContext().getAttachment("calltrace");
		if(StringUtils.isEmpty(traceStr)) {
			return null;
		}else{
			// Malformed JSON throws here and nothing catches it.
			Map<String,String> traceInfo=JSON.parseObject(traceStr, new TypeReference<Map<String,String>>(){}, Feature.DisableSpecialKeyDetect);
			return traceInfo.get("tid");
		}
	}
}
