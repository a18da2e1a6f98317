/*
 * Builds one shared, thread-safe HttpClient on first request and returns that same instance
 * afterwards. Its connection manager reuses the default http and https scheme registry, and its
 * routes go through the JVM's default ProxySelector, so tests can redirect traffic with
 * ProxySelector.setDefault.
 */
package ce.framework.core.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CustomHttpclient {
	private static DefaultHttpClient httpClient;

	/**
	 * 共享的线程安全HttpClient，经由系统代理（ProxySelector）
	 */
	public static synchronized HttpClient getHttpClient() {
		// The method is synchronized, so concurrent first callers cannot create two clients.
		if (httpClient == null) {
			HttpParams params = new BasicHttpParams();
			// Connecting may take at most 10 s (10 * 1000 ms), and each read may wait at most 15 s
			// before timing out.
			HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
			HttpConnectionParams.setSoTimeout(params, 15 * 1000);
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params,
					new DefaultHttpClient().getConnectionManager().getSchemeRegistry());
			httpClient = new DefaultHttpClient(manager, params);
			// Passing null makes the planner use the system default selector rather than a fixed
			// one.
			httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(manager.getSchemeRegistry(), null));
		}
		return httpClient;
	}
}
