import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcContextUtils;
import com.alibaba.dubbo.rpc.RpcException;

import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The start: does the framework's part around the two call-trace filters. Each method named is called
 * on this thread through the consumer filter and served on a server thread through the provider filter.
 */
public class CallTraceExample {
	static final String URL_PREFIX = "dubbo://127.0.0.1:20880/demo.DemoService?owner=dev&version=1.0.0&interface=demo.DemoService&application=";

	public static void main(String[] args) throws Exception {
		ExecutorService server = Executors.newSingleThreadExecutor();
		Invoker<Object> service = new Invoker<Object>() {
			public URL getUrl() {
				return URL.valueOf(URL_PREFIX + "demo-provider");
			}

			public Result invoke(Invocation invocation) {
				System.out.println("service " + invocation.getMethodName() + " saw tid " + RpcContextUtils.retrieveTid());
				return new Result(null);
			}
		};
		Filter consumer = filter("consumercalltrace");
		Invoker<Object> remote = remote(server, service);
		RpcContext.getContext().setLocalAddress("127.0.0.1", 51000);
		RpcContext.getContext().setRemoteAddress("127.0.0.1", 20880);
		for (String method : args.length > 0 ? args : new String[] { "echo", "ping" }) {
			consumer.invoke(remote, new Invocation(method));
		}
		server.shutdown();
	}

	/** Loads a filter by its name in the registration file. */
	static Filter filter(String name) throws Exception {
		Properties filters = new Properties();
		filters.load(CallTraceExample.class.getResourceAsStream("/META-INF/dubbo/com.alibaba.dubbo.rpc.Filter"));
		return (Filter) Class.forName(filters.getProperty(name)).newInstance();
	}

	/**
	 * The consumer's invoker: sends the context's attachments with the call, which the server thread
	 * serves in a fresh context through the provider filter.
	 */
	static Invoker<Object> remote(final ExecutorService server, final Invoker<Object> service) throws Exception {
		final Filter provider = filter("providercalltrace");
		return new Invoker<Object>() {
			public URL getUrl() {
				return URL.valueOf(URL_PREFIX + "demo-consumer");
			}

			public Result invoke(final Invocation invocation) {
				invocation.getAttachments().putAll(RpcContext.getContext().getAttachments());
				try {
					return server.submit(new Callable<Result>() {
						public Result call() {
							RpcContext.removeContext();
							RpcContext context = RpcContext.getContext();
							context.getAttachments().putAll(invocation.getAttachments());
							context.setLocalAddress("127.0.0.1", 20880);
							context.setRemoteAddress("127.0.0.1", 51000);
							return provider.invoke(service, invocation);
						}
					}).get();
				} catch (Exception e) {
					throw new RpcException(e);
				}
			}
		};
	}
}
