/*
 * Sends form-encoded POST requests and checks device connectivity for the rest of the app. post
 * builds a UTF-8 URL-encoded body from the map, runs it on the shared client from
 * CustomHttpclient, and returns the body text only for status 200. Every other outcome, including
 * any exception, yields null, so a caller cannot tell an HTTP error from a network failure.
 * hasNetwork and hasWifiNetWork only query system services and keep no state.
 */
package ce.framework.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NetUtil {
	private static final String TAG = "NetUtil";

	/**
	 * 利用http post获取网络数据
	 */
	public static String post(Map<String, String> parm, String urlStr) {
		// The client is shared, so a response whose entity is never read keeps its pooled
		// connection busy.
		HttpClient client = CustomHttpclient.getHttpClient();
		HttpPost httpPost = new HttpPost(urlStr);
		Logger.d(TAG, "url = " + urlStr);
		try {
			// A null map sends the POST with no body at all, not an empty form.
			if (parm != null) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				for (Entry<String, String> map : parm.entrySet()) {
					NameValuePair pair = new BasicNameValuePair(map.getKey(),
							map.getValue());
					params.add(pair);
				}
				// Keys and values are URL-encoded as UTF-8, so the pair q → "a b" goes out as the
				// body q=a+b.
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
						HTTP.UTF_8);
				httpPost.setEntity(entity);
			}
			HttpResponse response = client.execute(httpPost);
			int code = response.getStatusLine().getStatusCode();
			Logger.d(TAG, "code = " + code);
			if (code == HttpStatus.SC_OK) {
				// Reading the entity to a string consumes it to its end, so the success path needs
				// no separate release.
				return EntityUtils.toString(response.getEntity());
			}
			// 释放连接，否则连接池耗尽后同一主机的请求都会失败
			response.getEntity().consumeContent();
		} catch (Exception e) {
			Logger.e(TAG, e);
		}
		return null;
	}

	/**
	 * 监测网络是否可用
	 */
	public static boolean hasNetwork(Context context) {
		ConnectivityManager con = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo workinfo = con.getActiveNetworkInfo();
		if (workinfo == null || !workinfo.isAvailable()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 判断wifi 是否打开
	 */
	public static boolean hasWifiNetWork(Context context) {
		boolean resultValue = false;
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			resultValue = true;
		}
		return resultValue;
	}

}
