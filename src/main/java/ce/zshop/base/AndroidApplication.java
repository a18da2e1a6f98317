/*
 * Sets up process-wide state when the app starts. It stores a singleton reference and a cache
 * directory path that follows whether external storage is mounted. It installs a crash logger that
 * appends stack traces to a log file in that directory, and saves a default server domain in
 * shared preferences. It also keeps a list of live activities that exitApplication finishes
 * together. The static getters return usable values only after onCreate has run.
 */
package ce.zshop.base;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import ce.framework.core.util.Logger;
import ce.framework.core.util.SPhelper;
import ce.framework.core.util.StreamUtil;
import ce.zhoutie.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AndroidApplication extends Application {

	private static AndroidApplication instance;

	// 缓存目录路径
	private static String cacheDir = "";

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so that code run later in startup gets this object from getInstance.
		instance = this;
		// The crash logger below writes into cacheDir, so the path is set before it is installed,
		// and the receiver keeps the path current afterwards.
		initCacheDirPath();
		registerSdCardRecvier();
		Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				FileOutputStream stream = null;
				try {
					File file = new File(cacheDir, Constant.LOG_FILE_NAME);
					// Append mode means each crash adds a block of date, stack trace and blank
					// line to the same file.
					stream = new FileOutputStream(file, true);
					stream.write((new Date().toLocaleString() + "\n").getBytes());
					stream.write(Log.getStackTraceString(ex).getBytes());
					stream.write("\n\n".getBytes());
					stream.flush();
				} catch (IOException e) {
				} finally {
					StreamUtil.release(stream);
					// The exception is always passed on to the default handler after logging, even
					// when writing failed, so normal crash handling still runs.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, ex);
				}
			}
		});
		String domain = SPhelper.getString(this, Constant.SP.DOMAIN, "");
		if (TextUtils.isEmpty(domain)) {
			SPhelper.putString(this, Constant.SP.DOMAIN, "http://".concat(getString(R.string.default_domain)));
			Logger.i("AndroidApplication", "初始化域名：default_domain = " + getString(R.string.default_domain));
		}
	}

	/**
	 * Activities are added and removed by callers, and the list holds them until they are removed
	 * or exitApplication clears it.
	 */
	private List<Activity> activitys = new ArrayList<Activity>();

	public void addActivity(Activity activity) {
		activitys.add(activity);
	}

	public void removeActivity(Activity activity) {
		activitys.remove(activity);
	}

	/**
	 * With isKillProcess true, the process also ends with exit status -1 after every tracked
	 * activity is finished.
	 */
	public void exitApplication(boolean isKillProcess) {
		for (Activity activity : activitys) {
			activity.finish();
		}
		activitys.clear();
		if (isKillProcess) {
			System.exit(-1);
		}
	}

	public static AndroidApplication getInstance() {
		return instance;
	}

	// 获取缓存路径
	public static String getCacheDirPath() {
		return cacheDir;
	}
	
	// 获取域名
	public String getDoamin() {
		return SPhelper.getString(this, Constant.SP.DOMAIN, "");
	}

	// 初始化路径
	private void initCacheDirPath() {
		File dir;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {// 如果内存卡可用
			// Appends CACHE_PATH to the external storage root; mkdir creates only the last
			// directory level.
			dir = new File(Environment.getExternalStorageDirectory()
					+ Constant.CACHE_PATH);
			if (!dir.exists()) {
				dir.mkdir();
			}
		} else {// 如果内存卡不可用
			dir = getApplicationContext().getCacheDir();
		}
		cacheDir = dir.getAbsolutePath();
	}

	// 注册SD卡广播接收器
	private void registerSdCardRecvier() {
		BroadcastReceiver receiver = new SdCardBroadCastReceiver();
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// The file data scheme is added because media broadcasts carry a file URI, and a filter
		// without a scheme would not match them.
		iFilter.setPriority(Integer.MAX_VALUE);
		iFilter.addDataScheme("file");
		registerReceiver(receiver, iFilter); // 注册SD卡状态监听广播
	}

	// SD卡广播接收器
	private class SdCardBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// An eject switches the path to internal cache so crash logs are not written to
			// removed storage, and a mount switches it back to the external directory.
			if (action.equals(Intent.ACTION_MEDIA_EJECT)) { // 如果是发送的是SD卡移除的广播
				cacheDir = getApplicationContext().getCacheDir()
						.getAbsolutePath();
			}
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) { // 如果sdcard发送的是挂载外部存储设备（sdcard）的广播
				File dir = new File(Environment.getExternalStorageDirectory()
						+ Constant.CACHE_PATH);
				if (!dir.exists()) {
					dir.mkdir();
				}
				cacheDir = dir.getAbsolutePath();
			}
		}
	}

}
