/*
 * Thin static wrappers over android.util.Log.
 */
package ce.framework.core.util;

import android.util.Log;

public class Logger {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, Throwable tr) {
		// String.valueOf turns a null exception message into the text "null", so logging still
		// happens.
		Log.e(tag, String.valueOf(tr.getMessage()), tr);
	}
}
