package ce.zshop;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A local HTTP server on 127.0.0.1 that answers each path (with its query) as the test sets it; others get 404. */
public class TestServer implements HttpHandler {
	private final HttpServer server;
	/**
	 * Each value holds the status code (Integer) and the body bytes. A later answer for the same
	 * key replaces the earlier one.
	 */
	private final Map<String, Object[]> answers = new HashMap<String, Object[]>();
	/**
	 * Written on the server's thread and read by the test thread, hence volatile.
	 */
	public volatile String lastBody;
	/**
	 * Set only by proxyOtherHosts. It holds the selector to put back in stop.
	 */
	private ProxySelector restore;

	public TestServer() throws IOException {
		// Port 0 lets the system pick a free port, and backlog 0 uses the default queue length.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context receives every path, so unknown paths reach handle and get the 404
		// default.
		server.createContext("/", this);
		server.start();
	}

	public TestServer answer(String path, int status, byte[] body) {
		answers.put(path, new Object[] {status, body});
		return this;
	}

	public TestServer answer(String path, String body) throws IOException {
		// Shorthand for a 200 answer with the text encoded as UTF-8.
		return answer(path, 200, body.getBytes("UTF-8"));
	}

	/** host:port, as the app stores its hosts. */
	public String host() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** Points the system proxy at this server for every host but 127.0.0.1, as for the fixed site-info host. */
	public void proxyOtherHosts() {
		final ProxySelector system = ProxySelector.getDefault();
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		// Requests for other hosts arrive as proxy requests with an absolute URI. handle keys only
		// on path and query, so the answer table still matches them.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Local requests keep the previous selector, so direct calls to this server are
				// not sent through the proxy.
				return "127.0.0.1".equals(uri.getHost()) ? system.select(uri) : Collections.singletonList(proxy);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		restore = system;
	}

	public void stop() {
		// The system selector is restored only when proxyOtherHosts replaced it.
		if (restore != null) {
			ProxySelector.setDefault(restore);
		}
		// Zero means no grace period for exchanges still open.
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// The request body is drained completely before answering, so lastBody holds the whole
		// form.
		for (int n; (n = exchange.getRequestBody().read(buf)) != -1;) {
			in.write(buf, 0, n);
		}
		lastBody = in.toString("UTF-8");
		URI uri = exchange.getRequestURI();
		// For example, "/mobileClient.do?method=siteData" is the key for a GET to that path with
		// that query.
		Object[] answer = answers.get(uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
		if (answer == null) {
			answer = new Object[] {404, new byte[0]};
		}
		byte[] body = (byte[]) answer[1];
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		// For sendResponseHeaders, -1 means no body while 0 would mean chunked, so an empty body
		// is sent as -1.
		exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Waits for the AsyncTasks started so far, then runs their results on the main looper. */
	public static void finishTasks() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// AsyncTask.execute queues on this serial executor by default. This latch task therefore
		// runs only after every task queued before it has finished in the background.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		});
		// The wait gives up silently after 20 s. A stuck task then shows as a later assertion
		// failure rather than a timeout here.
		done.await(20, TimeUnit.SECONDS);
		// Idling the main looper runs the onPostExecute callbacks and other posts the finished
		// tasks left behind.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, as background threads finish. */
	public static void await(Callable<Boolean> done) throws Exception {
		// Polls up to 500 times with 20 ms sleeps, roughly 10 s, running main-looper work between
		// checks, then fails the test.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
