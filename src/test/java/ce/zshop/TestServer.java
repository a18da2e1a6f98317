package ce.zshop;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** A local HTTP server on 127.0.0.1 that answers each path (with its query) as the test sets it; others get 404. */
public class TestServer implements HttpHandler {
	private final HttpServer server;
	private final Map<String, Object[]> answers = new HashMap<String, Object[]>();
	public volatile String lastBody;

	public TestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public TestServer answer(String path, int status, byte[] body) {
		answers.put(path, new Object[] {status, body});
		return this;
	}

	public TestServer answer(String path, String body) throws IOException {
		return answer(path, 200, body.getBytes("UTF-8"));
	}

	/** host:port, as the app stores its hosts. */
	public String host() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = exchange.getRequestBody().read(buf)) != -1;) {
			in.write(buf, 0, n);
		}
		lastBody = in.toString("UTF-8");
		URI uri = exchange.getRequestURI();
		Object[] answer = answers.get(uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
		if (answer == null) {
			answer = new Object[] {404, new byte[0]};
		}
		byte[] body = (byte[]) answer[1];
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Runs the main looper until done holds, as background tasks finish. */
	public static void await(Callable<Boolean> done) throws Exception {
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
