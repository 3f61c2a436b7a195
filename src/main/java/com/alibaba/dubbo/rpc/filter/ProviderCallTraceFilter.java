/*
 * Provider-side filter that logs one JSON call trace line per invocation. It parses the calltrace
 * map sent with the invocation, or creates fresh tid/sid/try values when none arrived. It then
 * adds provider metadata, start time and addresses, invokes the service, and records elapsed time
 * and outcome. Unlike the consumer filter, it neither adjusts ids nor writes anything back to the
 * RpcContext.
 */
package com.alibaba.dubbo.rpc.filter;

import com.alibaba.dubbo.common.TraceIdGen;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.Map;

/**
 * Provider-side filter that records call trace information.
 */
@Activate(group = "provider", order = 200000)
public class ProviderCallTraceFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger("CallTrace");



    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        Map<String ,String> traceInfo=null;
        long sts=System.currentTimeMillis();
        String traceStr=invocation.getAttachment("calltrace");
        URL url=invoker.getUrl();
        String tmpStr=null;
        
        try{
        	// With no incoming trace, new ids are generated with the same arguments the consumer
        	// uses for a fresh trace.
        	if(StringUtils.isEmpty(traceStr)){
        		traceInfo=new HashMap<String, String>();
        		traceInfo.put("tid", TraceIdGen.getTraceId());
        		traceInfo.put("sid",TraceIdGen.getSessionId(null, false));
        		traceInfo.put("try",TraceIdGen.getRetryOrderId(null, false));
        	}else{
        		// Incoming ids are kept as received; no retry or session adjustment happens on
        		// this side.
        		traceInfo=JSON.parseObject(traceStr, new TypeReference<Map<String, String>>(){}, Feature.DisableSpecialKeyDetect);
        	}

        	tmpStr=url.getParameter("application");
        	// Provider metadata uses p- prefixed keys, while rv, v, inf and m share names with the
        	// consumer's entries.
        	if(StringUtils.isNotEmpty(tmpStr))traceInfo.put("p-n", tmpStr);
        	tmpStr=url.getParameter("owner");
        	if(StringUtils.isNotEmpty(tmpStr))traceInfo.put("p-o", tmpStr);
        	tmpStr=url.getParameter("revision");
        	if(StringUtils.isNotEmpty(tmpStr))traceInfo.put("rv", tmpStr);
        	tmpStr=url.getParameter("version");
        	if(StringUtils.isNotEmpty(tmpStr))traceInfo.put("v", tmpStr);
        	tmpStr=url.getParameter("interface");
        	if(StringUtils.isNotEmpty(tmpStr))traceInfo.put("inf", tmpStr);
        	tmpStr=invocation.getMethodName();
        	if(StringUtils.isNotEmpty(tmpStr))traceInfo.put("m", tmpStr);

        	traceInfo.put("s-ts", String.valueOf(sts));
        	traceInfo.put("sd", "p");

        	// Here the local address is stored as p-a and the remote one as c-a.
        	traceInfo.put("p-a",RpcContext.getContext().getLocalAddressString());
        	traceInfo.put("c-a",RpcContext.getContext().getRemoteAddressString());


        }catch(Throwable t){
        	logger.warn("Exception in ProviderCallTraceFilter of service(" + invoker + " -> " + invocation + ")", t);
        	// A parse failure or a null parse result leaves an empty map, so the call is still
        	// timed and logged.
        	if(traceInfo==null){
        		traceInfo=new HashMap<String, String>();
        	}
        }

        //调用
        try{
        	Result result=invoker.invoke(invocation);
        	long ets=System.currentTimeMillis();
        	// elsp is end time minus entry time in milliseconds; for example, sts 5000 and ets
        	// 5040 log "40".
        	traceInfo.put("elsp", String.valueOf(ets-sts));
        	// Exceptions carried inside the result are logged as failures, yet the result is
        	// returned as is.
        	if(result.hasException()){
        		traceInfo.put("succ", "n");
        	}else{
        		traceInfo.put("succ", "y");
        	}

        	logger.info(JSON.toJSONString(traceInfo));
        	return result;
        }catch(RpcException e){
        	long ets=System.currentTimeMillis();
        	traceInfo.put("elsp", String.valueOf(ets-sts));
        	traceInfo.put("succ", "n");     	
        	logger.info(JSON.toJSONString(traceInfo));
        	throw e;
        }

    }


}
