/*
 * Web-shell launcher. It wires a JSWebView to a client and chrome client, builds a five-item
 * bottom menu, and forwards lifecycle events to the view's plugin manager. On create it queries
 * the site's domain in the background. Whether or not that succeeds, it then loads the home page,
 * fetches site data and checks for updates. Every page load goes through
 * onShouldOverrideUrlLoading, which loads on the UI thread.
 */
package ce.zshop.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import ce.framework.core.util.Logger;
import ce.framework.core.util.NetUtil;
import ce.framework.core.util.SPhelper;
import ce.framework.core.util.ToastUtil;
import ce.framework.web.core.JSWebChromeClient;
import ce.framework.web.core.JSWebView;
import ce.framework.web.core.JSWebViewClient;
import ce.framework.web.core.WebKitContext;
import ce.framework.widget.TabMenu;
import ce.zhoutie.R;
import ce.zshop.base.Constant;

import org.json.JSONObject;

/**
 * 启动页：网站外壳
 */
public class MainActivity extends BaseActivity implements WebKitContext, AdapterView.OnItemClickListener {
	private static final String TAG = MainActivity.class.getSimpleName();

	private JSWebView webView;
	private JSWebViewClient webViewClient;
	private ProgressBar progressBar;
	private TabMenu tabMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		webView = (JSWebView) findViewById(R.id.webview);
		progressBar = (ProgressBar) findViewById(R.id.main_progressbar);
		webViewClient = new JSWebViewClient(webView);
		// Registering this activity means both link clicks and plugin navigation reach
		// onShouldOverrideUrlLoading, reload and goHome below.
		webViewClient.setListener(this);
		webView.setWebViewClient(webViewClient);
		JSWebChromeClient chromeClient = new JSWebChromeClient(webView);
		chromeClient.setProgressChangedListener(new JSWebChromeClient.onProgressChangedListener() {
			@Override
			public void onProgressChanged(int progress) {
				progressBar.setProgress(progress);
				// The bar shows only while loading is under way. For example, 40 shows it at 40,
				// and 100 hides it.
				progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		webView.setWebChromeClient(chromeClient);

		tabMenu = new TabMenu(this, this, getResources().getColor(R.color.menu_norm));
		// Icons and labels are paired by index, and these indexes 0 to 4 are the positions that
		// onItemClick switches on. Reordering one array without the other, or the switch,
		// mismatches the actions.
		tabMenu.SetBodyAdapter(new TabMenu.MenuBodyAdapter(this,
				new int[] {R.drawable.ic_menu_tel, R.drawable.ic_menu_history, R.drawable.ic_menu_version,
						R.drawable.ic_menu_setting, R.drawable.ic_menu_exit},
				new int[] {R.string.tel, R.string.history, R.string.version, R.string.setting, R.string.exit}));

		// The request URL is the OSS host and query path followed by this build's siteid string
		// resource.
		new QueryDomain().execute(Constant.URL.OSS_HOST + Constant.URL.QUERY_DOAMIN + getString(R.string.siteid));
	}

	/** 查询网站域名，之后加载首页并查询网站数据和版本 */
	private class QueryDomain extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// NetUtil.post gives null when the request fails or does not answer 200, as
			// NetUtilTest shows.
			return NetUtil.post(null, params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A null or malformed response, or a missing key, throws here and lands in the
				// catch block. Neither preference is then changed.
				JSONObject jsonObject = new JSONObject(result);
				String domain = jsonObject.getString("domain");
				String loadUrl = jsonObject.getString("loadUrl");
				SPhelper.putString(MainActivity.this, Constant.SP.DOMAIN, "http://".concat(domain));
				SPhelper.putString(MainActivity.this, Constant.SP.LOAD_URL, loadUrl);
			} catch (Exception e) {
				Logger.e(TAG, e);
				ToastUtil.showToast(MainActivity.this, R.string.unable_to_get_the_domain);
			}
			// These run even after a failure, so the shell still opens on the domain it already
			// had.
			goHome();
			onQuerySite();
			onUpdate(true);
		}
	}

	private String getHomeUrl() {
		String mode = SPhelper.getString(this, Constant.SP.INITIAL_PAGE_MODE, SettingActivity.INDEX_MODE);
		String page = SettingActivity.MEMBER_CARD_MODE.equals(mode) ? Constant.URL.MEMBER_CARD : Constant.URL.INDEX;
		return getAndroidApplication().getDoamin().concat(page);
	}

	@Override
	public boolean onShouldOverrideUrlLoading(WebView view, final String url) {
		// Callers may be on other threads, such as plugins called from JavaScript. runOnUiThread
		// runs the load at once when already on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
		// Returning true tells the WebView not to load the URL itself, since the load was already
		// scheduled above.
		return true;
	}

	@Override
	public void reload() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// After a load error the client keeps the failing URL, while the WebView shows the
				// error page. Loading that URL retries the real page instead of reloading the
				// error page.
				String failingUrl = webViewClient.getCurrentUrl();
				if (failingUrl != null) {
					webView.loadUrl(failingUrl);
				} else {
					webView.reload();
				}
			}
		});
	}

	@Override
	public void goHome() {
		// Goes through the same UI-thread path as every other navigation.
		onShouldOverrideUrlLoading(webView, getHomeUrl());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		tabMenu.dismiss();
		// Positions follow the menu arrays. Any position from 4 on is treated as exit.
		switch (position) {
			case 0:
				// With no stored hotline the dialer opens with an empty "tel:" number.
				String hotline = SPhelper.getString(this, Constant.SP.HOTLINE, "");
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + hotline)));
				break;
			case 1:
				webView.loadUrl(getAndroidApplication().getDoamin().concat(Constant.URL.HISTORY));
				break;
			case 2:
				startActivity(new Intent(this, UpdateActivity.class));
				break;
			case 3:
				startActivity(new Intent(this, SettingActivity.class));
				break;
			default:
				onExit(false);
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the popup, and returning true consumes the key in both cases.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (tabMenu.isShowing()) {
				tabMenu.dismiss();
			} else {
				tabMenu.showAtLocation(webView, Gravity.BOTTOM, 0, 0);
			}
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back walks the WebView history first and only asks to exit when there is no page to
			// return to.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				onExit(false);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.pluginManager.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView.pluginManager.onPause();
	}

	@Override
	protected void onDestroy() {
		// Plugins are destroyed before the activity is torn down, so they drop their Context
		// first.
		webView.pluginManager.onDestory();
		super.onDestroy();
	}
}
