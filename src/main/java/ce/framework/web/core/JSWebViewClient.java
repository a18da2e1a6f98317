/*
 * Decides how link navigation is handled and replaces failed pages with a local error page. A
 * registered listener gets the first chance to take over a URL. On a load error the failing URL is
 * remembered, the error page is loaded, and a short toast shows the string resource named
 * net_error.
 */
package ce.framework.web.core;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ce.framework.core.util.Logger;

public class JSWebViewClient extends WebViewClient {
	private static final String TAG = "JSWebViewClient";
	private OnshouldOverrideUrlLoadingListener listener;
	private String currentUrl;
	private Context mContext;
	private JSWebView mWebView;
	/**
	 * Defaults to a bundled asset; setErrorPage can point it elsewhere.
	 */
	private String errorPage = "file:///android_asset/error.html";

	public JSWebViewClient(JSWebView jsWebView) {
		super();
		mWebView = jsWebView;
		mContext = jsWebView.getContext();
	}

	public void setListener(OnshouldOverrideUrlLoadingListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean result = false;
		if (null != listener) {
			result = listener.onShouldOverrideUrlLoading(view, url);
		}
		// If the listener declines or none is set, the WebView's default decision applies.
		if (!result) {
			result = super.shouldOverrideUrlLoading(view, url);
		}
		return result;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		Logger.d(TAG, "error = " + failingUrl + " errorCode = " + errorCode
				+ " decirption  = " + description);
		// Kept so getCurrentUrl can return the address that failed after the error page replaces
		// it.
		currentUrl = failingUrl;
		if (mWebView != null) {
				mWebView.loadUrl(errorPage);
		}
		// The message is looked up by name at run time, so a string resource with that name must
		// exist in the app's package.
		int id = mContext.getResources().getIdentifier("net_error", "string",
				mContext.getPackageName());
		Toast.makeText(mContext, id, Toast.LENGTH_SHORT).show();
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	public void setErrorPage(String url) {
		this.errorPage = url;
	}

	public interface OnshouldOverrideUrlLoadingListener {
		public boolean onShouldOverrideUrlLoading(WebView view, String url);
	}
}
