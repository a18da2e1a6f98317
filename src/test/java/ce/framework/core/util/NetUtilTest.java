/*
 * Robolectric tests of NetUtil: posting forms to a local TestServer, failure results, and reading
 * connectivity and Wi-Fi state from shadowed system services.
 */
package ce.framework.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import ce.zshop.TestServer;

import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetUtilTest {

	@Test(timeout = 60000)
	public void postSendsUtf8FormAndReturnsBodyOnlyOn200() throws Exception {
		TestServer server = new TestServer().answer("/form", "ok");
		String base = "http://" + server.host();
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("name", "小店");
		assertEquals("ok", NetUtil.post(form, base + "/form"));
		// The form is sent URL-encoded as UTF-8, so each of the two characters becomes three
		// percent-escaped bytes.
		assertEquals("name=%E5%B0%8F%E5%BA%97", server.lastBody);

		// Each non-200 answer yields null. The success right after the three misses checks that
		// failed responses leave the shared client usable.
		for (int i = 0; i < 3; i++) {
			assertNull(NetUtil.post(null, base + "/missing"));
		}
		assertEquals("ok", NetUtil.post(null, base + "/form"));
		server.stop();

		// Binding port 0 and then closing the socket gives a port nobody listens on, so the
		// connection is refused and post returns null.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		assertNull(NetUtil.post(null, "http://127.0.0.1:" + socket.getLocalPort() + "/form"));
	}

	@Test
	public void networkAndWifiState() {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(NetUtil.hasNetwork(context));
		// With no active network info, hasNetwork reports false.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(NetUtil.hasNetwork(context));

		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		assertFalse(NetUtil.hasWifiNetWork(context));
		wifi.setWifiEnabled(true);
		assertTrue(NetUtil.hasWifiNetWork(context));
	}
}
