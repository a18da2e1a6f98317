/*
 * Passes WebView chrome callbacks on to the app: console messages from page scripts go to the
 * debug log, and load progress goes to one optional listener.
 */
package ce.framework.web.core;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import ce.framework.core.util.Logger;

public class JSWebChromeClient extends WebChromeClient {
	private static final String TAG = "JSWebChromeClient";
	/**
	 * Only one listener is held; setting another replaces it, and null stops forwarding.
	 */
	private onProgressChangedListener mChangedListener;
	@SuppressWarnings("unused")
	private JSWebView mWebView;

	public JSWebChromeClient(JSWebView jsWebView) {
		mWebView = jsWebView;
	}

	/**
	 * 设置web进度监听器
	 */
	public void setProgressChangedListener(
			onProgressChangedListener changedListener) {
		mChangedListener = changedListener;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		Logger.d(TAG, consoleMessage.message());
		return super.onConsoleMessage(consoleMessage);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// Progress values arrive as the WebView reports them, from 0 to 100.
		if (mChangedListener != null) {
			mChangedListener.onProgressChanged(newProgress);
		}
	}

	public interface onProgressChangedListener {
		public void onProgressChanged(int progress);
	}
}
