/*
 * A WebView that configures itself when built: both constructors call setup, which enables
 * JavaScript, database and DOM storage and geolocation, and appends a marker to the user agent. It
 * then registers the native plugins. Each plugin is added to pluginManager, which relays lifecycle
 * events, and is also exposed to page scripts under a fixed global name.
 */
package ce.framework.web.core;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ce.framework.core.util.Logger;
import ce.framework.web.plugin.PluginManager;
import ce.framework.web.plugin.app.Toast;
import ce.framework.web.plugin.app.WebKit;

public class JSWebView extends WebView {
	private static final String TAG = "JSWebView";
	/**
	 * Public so the hosting screen can pass pause, resume and destroy on to the plugins.
	 */
	public PluginManager pluginManager;

	public JSWebView(Context context) {
		super(context);
		setup();
	}

	public JSWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	private void setup() {
		this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		this.setInitialScale(0);
		this.requestFocusFromTouch();
		// 配置权限（同样在此可以配置很多支持的功能）
		WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		// 启用数据库及dom缓存
		settings.setDatabaseEnabled(true);
		// Web databases live in the app-private "database" directory, which getDir creates if it
		// is missing.
		String dbPath = getContext().getDir("database", Context.MODE_PRIVATE)
				.getPath();
		settings.setDatabasePath(dbPath);
		settings.setDomStorageEnabled(true);
		// 启用地址定位
		settings.setGeolocationEnabled(true);
		// 设置UA
		String str = settings.getUserAgentString();
		// Pages can look for this suffix in navigator.userAgent to tell that they run inside this
		// app.
		str = str + " zmobile:/zh-CN";
		settings.setUserAgentString(str);
		Logger.d(TAG, str);
		// 初始化插件管理器
		pluginManager = new PluginManager();
		// 暴露js对象
		exposeJsInterface();
	}

	private void exposeJsInterface() {
		Toast toast = new Toast();
		toast.setContext(getContext());
		pluginManager.addService(toast);
		// Page scripts reach these objects as window.toast and window.context, and only their
		// @JavascriptInterface methods can be called.
		this.addJavascriptInterface(toast, "toast");

		WebKit webkit = new WebKit();
		webkit.setContext(getContext());
		pluginManager.addService(webkit);
		this.addJavascriptInterface(webkit, "context");
	}
}
