/*
 * Reads and writes string values in the app's single private SharedPreferences file, named by
 * Constant.SP_NAME.
 */
package ce.framework.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import ce.zshop.base.Constant;

public class SPhelper {

	/**
	 * Every call looks the file up again, so no Context or preferences object is held between
	 * calls.
	 */
	private static SharedPreferences getSP(Context context) {
		return context.getSharedPreferences(Constant.SP_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return getSP(context).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		// commit writes synchronously, so a getString right after this call sees the new value.
		getSP(context).edit().putString(key, value).commit();
	}
}
