/*
 * A JavaScript plugin that shows a short native toast with the page's text, using the Context
 * given through setContext.
 */
package ce.framework.web.plugin.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import ce.framework.web.plugin.IPlugin;

public class Toast implements IPlugin {
	private Context context;

	/**
	 * 显示提示信息（js在其他线程调用，在UI线程显示）
	 */
	@JavascriptInterface
	public void show(final String msg) {
		// JavaScript calls arrive off the UI thread, so the toast is posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Once onDestroy has cleared context, posts that are still pending do nothing
				// instead of showing a toast.
				if (context != null) {
					android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show();
				}
			}
		});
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
