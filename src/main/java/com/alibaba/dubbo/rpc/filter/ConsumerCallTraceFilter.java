/*
 * Consumer-side filter that propagates a call trace map and logs it. It takes the calltrace JSON
 * from the invocation, which marks the call as a retry, or else from the RpcContext. It then
 * either creates fresh tid/sid/try values through TraceIdGen or updates the parsed ones, choosing
 * the branch by the retry mark and the context's sessPresented flag. The map is written back as
 * the context's calltrace attachment and then enriched with consumer metadata. After the call it
 * is logged as one JSON line with elapsed time and outcome.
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
import com.alibaba.dubbo.rpc.support.RpcUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.Map;

/**
 * Consumer-side filter that records call trace information.
 */
@Activate(group = "consumer", order = 200000)
public class ConsumerCallTraceFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger("CallTrace"); 
    

	public Result invoke(Invoker<?> invoker, Invocation invocation)
			throws RpcException {
		Map<String, String> traceInfo = null;
		long sts = System.currentTimeMillis();
		boolean isRetry = false;
		// A calltrace already on the invocation is taken as a retry and removed from the
		// invocation; otherwise the trace comes from the context.
		String traceStr = invocation.getAttachment("calltrace");
		if (StringUtils.isEmpty(traceStr)) {
			traceStr = RpcContext.getContext().getAttachment(
					"calltrace");
		} else {
			isRetry = true;
			invocation.getAttachments().remove("calltrace");
		}

		URL url = invoker.getUrl();
		String tmpStr = null;

		try {
			if (StringUtils.isEmpty(traceStr)) {
				traceInfo = new HashMap<String, String>();
				traceInfo.put("tid", TraceIdGen.getTraceId());
				traceInfo.put("sid", TraceIdGen.getSessionId(null, false));
				traceInfo.put("try", TraceIdGen.getRetryOrderId(null, false));
				// A fresh trace clears sessPresented, so a later call in this context, which finds
				// the attachment written below, takes the path that sets the flag.
				RpcContext.getContext().setSessPresented(false);
			} else {
				traceInfo = JSON.parseObject(traceStr,
						new TypeReference<Map<String, String>>() {
						}, Feature.DisableSpecialKeyDetect);
				// Retries only advance try from the parsed value; sid and sessPresented stay as
				// they are.
				if (isRetry) {
					traceInfo.put("try", TraceIdGen.getRetryOrderId(
							traceInfo.get("try"), false));
				} else {
					// The first non-retry parsed call in a context sets the flag and passes true
					// to getRetryOrderId; later ones pass true to getSessionId and reset try
					// instead.
					if (RpcContext.getContext().isSessPresented()) {
						traceInfo.put("sid", TraceIdGen.getSessionId(
								traceInfo.get("sid"), true));
						traceInfo.put("try",
								TraceIdGen.resetRetryOrderId(traceInfo
										.get("try")));
					} else {
						RpcContext.getContext().setSessPresented(true);
						traceInfo.put("try", TraceIdGen.getRetryOrderId(
								traceInfo.get("try"), true));
						traceInfo.put("sid", TraceIdGen.getSessionId(
								traceInfo.get("sid"), false));
					}
				}
			}
			// This is written before the metadata below is added, so it propagates only the id
			// entries and any keys parsed from the incoming string.
			RpcContext.getContext().setAttachment(
					"calltrace",
					JSON.toJSONString(traceInfo));

			tmpStr = url.getParameter("application");
			if (StringUtils.isNotEmpty(tmpStr))
				traceInfo.put("c-n", tmpStr);
			tmpStr = url.getParameter("owner");
			if (StringUtils.isNotEmpty(tmpStr))
				traceInfo.put("c-o", tmpStr);
			tmpStr = url.getParameter("revision");
			if (StringUtils.isNotEmpty(tmpStr))
				traceInfo.put("rv", tmpStr);
			tmpStr = url.getParameter("version");
			if (StringUtils.isNotEmpty(tmpStr))
				traceInfo.put("v", tmpStr);
			tmpStr = url.getParameter("interface");
			if (StringUtils.isNotEmpty(tmpStr))
				traceInfo.put("inf", tmpStr);
			tmpStr = RpcUtils.getMethodName(invocation);
			if (StringUtils.isNotEmpty(tmpStr))
				traceInfo.put("m", tmpStr);

			traceInfo.put("s-ts", String.valueOf(sts));
			traceInfo.put("sd", "c");

			// The local address goes under c-a and the remote one under p-a, the reverse of the
			// provider filter.
			traceInfo.put("c-a", RpcContext.getContext()
					.getLocalAddressString());
			traceInfo.put("p-a", RpcContext.getContext()
					.getRemoteAddressString());

		} catch (Throwable t) {
			logger.warn("Exception in ConsumerCallTraceFilter of service("
					+ invoker + " -> " + invocation + ")", t);
			// If parsing failed or returned null, an empty map is used so timing and outcome can
			// still be logged; a failure after the map exists keeps its partial entries.
			if (traceInfo == null) {
				traceInfo = new HashMap<String, String>();
			}
		}

		// 调用
		try {
			Result result = invoker.invoke(invocation);
			long ets = System.currentTimeMillis();
			// Elapsed milliseconds since filter entry; for example, sts 1000 and ets 1250 give
			// "250".
			traceInfo.put("elsp", String.valueOf(ets - sts));
			// A result carrying an exception is logged as failed but still returned normally.
			if (result.hasException()) {
				traceInfo.put("succ", "n");
			} else {
				traceInfo.put("succ", "y");
			}

			logger.info(JSON.toJSONString(traceInfo));
			return result;
		} catch (RpcException e) {
			long ets = System.currentTimeMillis();
			traceInfo.put("elsp", String.valueOf(ets - sts));
			traceInfo.put("succ", "n");
			logger.info(JSON.toJSONString(traceInfo));
			throw e;
		}

	}

}
