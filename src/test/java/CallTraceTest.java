/*
 * Runs calls through CallTraceExample's consumer filter and remote invoker and checks the ids and
 * fields the filters log and publish. Each message of the "CallTrace" logger is captured as a
 * parsed JSON map in lines. traceIdRules checks TraceIdGen alone. setUp clears lines and this
 * thread's context, so each test starts with no trace.
 */
import static org.junit.Assert.*;

import com.alibaba.dubbo.common.TraceIdGen;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcContextUtils;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.junit.Before;
import org.junit.Test;

/** The filters as the start joins them; lines[0] is the provider's line of a call, lines[1] the consumer's. */
public class CallTraceTest {
	/**
	 * Filled by both the test thread and the server thread, never at once: remote blocks on the
	 * server's Future while the provider runs.
	 */
	private static final List<Map<String, String>> lines = new ArrayList<Map<String, String>>();
	/**
	 * Held in a field because java.util.logging keeps loggers only weakly; a collected logger
	 * would take this handler with it.
	 */
	private static final Logger log = Logger.getLogger("CallTrace");
	private static final ExecutorService server = Executors.newSingleThreadExecutor();
	private String tidSeen;

	static {
		log.addHandler(new StreamHandler() {
			public void publish(LogRecord record) {
				lines.add(parse(record.getMessage()));
			}
		});
	}

	@Before
	public void setUp() {
		// A call leaves its ids in this thread's context as the "calltrace" attachment, and later
		// calls go on from them; removing the context restarts each test at sid "0".
		RpcContext.removeContext();
		lines.clear();
	}

	/** A service that answers result or throws thrown. */
	private Invoker<Object> service(final Result result, final RpcException thrown) {
		return new Invoker<Object>() {
			public URL getUrl() {
				return URL.valueOf("dubbo://h/S?application=prov");
			}

			public Result invoke(Invocation invocation) {
				tidSeen = RpcContextUtils.retrieveTid();
				if (thrown != null) {
					throw thrown;
				}
				return result;
			}
		};
	}

	private Result call(Invocation invocation, Result result, RpcException thrown) throws Exception {
		return CallTraceExample.filter("consumercalltrace").invoke(CallTraceExample.remote(server, service(result, thrown)), invocation);
	}

	private static Map<String, String> parse(String json) {
		return JSON.parseObject(json, new TypeReference<Map<String, String>>() {});
	}

	private void assertIds(String tid, String sid, String tryId, Map<String, String> line) {
		assertEquals(tid, line.get("tid"));
		assertEquals(sid, line.get("sid"));
		assertEquals(tryId, line.get("try"));
	}

	@Test
	public void consumerPublishesIdsAndLogsCallerLine() throws Exception {
		RpcContext.getContext().setLocalAddress("client", 1);
		call(new Invocation("echo"), new Result(null), null);
		Map<String, String> line = lines.get(1);
		assertIds(line.get("tid"), "0", "0", line);
		assertEquals("echo", line.get("m"));
		assertEquals("demo-consumer", line.get("c-n"));
		assertEquals("client:1", line.get("c-a"));
		assertEquals("c", line.get("sd"));
		assertEquals("y", line.get("succ"));
		assertNotNull(line.get("elsp"));
		// Size 3: the attachment holds just tid, sid and try, matching the consumer's line.
		Map<String, String> published = parse(RpcContext.getContext().getAttachment("calltrace"));
		assertIds(line.get("tid"), "0", "0", published);
		assertEquals(3, published.size());
	}

	@Test
	public void providerReusesIncomingIdsOrStartsFresh() throws Exception {
		call(new Invocation("echo"), new Result(null), null);
		assertIds(lines.get(1).get("tid"), "0", "0", lines.get(0));
		assertEquals("prov", lines.get(0).get("p-n"));
		assertEquals("p", lines.get(0).get("sd"));
		assertEquals("y", lines.get(0).get("succ"));
		// Called on the test thread with a fresh Invocation, so no ids come with it; its line
		// still starts at sid "0" and try "0", with a 32-character tid, a UUID's 36 characters
		// less its four dashes.
		CallTraceExample.filter("providercalltrace").invoke(service(new Result(null), null), new Invocation("echo"));
		assertIds(lines.get(2).get("tid"), "0", "0", lines.get(2));
		assertEquals(32, lines.get(2).get("tid").length());
	}

	@Test
	public void retrieveTidReadsTheContextsTrace() throws Exception {
		// null while the cleared context holds no trace.
		assertNull(RpcContextUtils.retrieveTid());
		call(new Invocation("echo"), new Result(null), null);
		assertEquals(lines.get(1).get("tid"), tidSeen);
		assertEquals(tidSeen, RpcContextUtils.retrieveTid());
	}

	@Test
	public void furtherCallsContinueTheTrace() throws Exception {
		// One context, new invocations: consumer lines fall at indices 1, 3 and 5, with sid 0,
		// 0.1, 0.2 and try 0, 0.0, 0.0.
		for (int i = 0; i < 3; i++) {
			call(new Invocation("echo"), new Result(null), null);
		}
		String tid = lines.get(1).get("tid");
		assertIds(tid, "0.1", "0.0", lines.get(3));
		assertIds(tid, "0.2", "0.0", lines.get(5));
	}

	@Test
	public void retryKeepsSessionAndCountsTry() throws Exception {
		Invocation invocation = new Invocation("echo");
		call(invocation, new Result(null), null);
		// The reused invocation still holds the attachments remote copied into it, so the second
		// call counts as a retry: sid stays "0" and try becomes "1", as getRetryOrderId("0",
		// false) gives, "0" having no dot.
		call(invocation, new Result(null), null);
		assertIds(lines.get(1).get("tid"), "0", "1", lines.get(3));
		assertIds(lines.get(1).get("tid"), "0", "1", lines.get(2));
	}

	@Test
	public void failedCallsAreLoggedAsUnsuccessful() throws Exception {
		// A result carrying an exception comes back as is; a thrown RpcException arrives wrapped
		// in the Future's ExecutionException and then in remote's RpcException, hence
		// getCause().getCause().
		assertTrue(call(new Invocation("echo"), new Result(new IllegalStateException()), null).hasException());
		RpcException thrown = new RpcException(null);
		try {
			call(new Invocation("echo"), null, thrown);
			fail();
		} catch (RpcException e) {
			assertSame(thrown, e.getCause().getCause());
		}
		assertEquals(4, lines.size());
		for (Map<String, String> line : lines) {
			assertEquals("n", line.get("succ"));
		}
	}

	@Test
	public void traceIdRules() {
		assertFalse(TraceIdGen.getTraceId().equals(TraceIdGen.getTraceId()));
		assertEquals("0", TraceIdGen.getSessionId(null, true));
		assertEquals("0.9.1", TraceIdGen.getSessionId("0.9", false));
		// The last number 9 becomes 10, giving "0.10", not "1.0".
		assertEquals("0.10", TraceIdGen.getSessionId("0.9", true));
		assertEquals("0", TraceIdGen.getRetryOrderId("", true));
		assertEquals("0.9.0", TraceIdGen.getRetryOrderId("0.9", true));
		assertEquals("0.10", TraceIdGen.getRetryOrderId("0.9", false));
		assertEquals("1.0", TraceIdGen.resetRetryOrderId("1.12"));
		assertEquals("0", TraceIdGen.resetRetryOrderId("2"));
	}
}
