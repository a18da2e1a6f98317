/*
 * Native methods that page scripts call on the "context" object: reload, exit, open a URL and go
 * home. Each one acts only when the context passed to setContext has the matching type, and
 * otherwise does nothing. onDestroy clears the context, so later calls from scripts are ignored.
 */
package ce.framework.web.plugin.app;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import ce.framework.web.core.WebKitContext;
import ce.framework.web.plugin.IPlugin;
import ce.zshop.base.AndroidApplication;

public class WebKit implements IPlugin {
	private Context context;

	/**
	 * 重新加载webview
	 */
	@JavascriptInterface
	public void reload() {
		if(context instanceof WebKitContext) {
			((WebKitContext)context).reload();
		}
	}

	/**
	 * 退出程序
	 */
	@JavascriptInterface
	public void exit() {
		if (context instanceof Activity) {
			((AndroidApplication) ((Activity) context).getApplication())
					.exitApplication(false);
		}
	}

	/**
	 * 加载url
	 */
	@JavascriptInterface
	public boolean loadUrl(String url) {
		if (context instanceof WebKitContext) {
			// Passes a null view, so the handler must work from the URL alone. The boolean tells
			// the page whether the load was taken over.
			return ((WebKitContext) context).onShouldOverrideUrlLoading(null,
					url);
		}
		// False when the host is not a WebKitContext or the plugin was destroyed.
		return false;
	}
	
	@JavascriptInterface
	public void goHome() {
		if(context != null && context instanceof WebKitContext) {
			WebKitContext decorActivity = (WebKitContext) context;
			decorActivity.goHome();
		}
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void onPause(boolean multitasking) {
	}

	@Override
	public void onResume(boolean multitasking) {
	}

	@Override
	public void onDestroy() {
		context = null;
	}

}
