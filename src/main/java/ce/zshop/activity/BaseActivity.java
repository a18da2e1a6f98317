/*
 * Base activity that registers each screen with the application object and provides shared flows
 * for exit confirmation, site-info fetching, and update checks and installs. onCreate adds the
 * activity to AndroidApplication, and onDestroy removes it and cancels any version or site query
 * still held in the fields. QueryVersion compares the server's version with the installed
 * versionName. When they differ, it stores the new version and APK path and calls
 * alertUpdateMessage. Confirming that dialog runs DownloadApk, which saves the APK to the cache
 * directory, checks its signatures against the installed app and opens the installer.
 */
package ce.zshop.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import ce.framework.core.util.Logger;
import ce.framework.core.util.NetUtil;
import ce.framework.core.util.SPhelper;
import ce.framework.core.util.StreamUtil;
import ce.framework.core.util.ToastUtil;
import ce.framework.core.util.Utils;
import ce.zhoutie.R;
import ce.zshop.base.AndroidApplication;
import ce.zshop.base.Constant;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * app最外层Activity，且正常Activity继承
 */
public class BaseActivity extends FragmentActivity {
	private static final String TAG = BaseActivity.class.getSimpleName();
	
	private AndroidApplication androidApplication;
	/**
	 * These hold the latest tasks started by onUpdate and onQuerySite, kept so onDestroy can
	 * cancel them; each new call replaces the reference.
	 */
	private QueryVersion query;
	private QuerySiteData querySite;
	
	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		
		// The cast throws ClassCastException unless the application object is an
		// AndroidApplication.
		androidApplication = (AndroidApplication) getApplication();
		androidApplication.addActivity(this);
	}
	
	/**
	 * 获取AndroidApplication对象
	 * @return AndroidApplication
	 */
	public AndroidApplication getAndroidApplication() {
		return androidApplication;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		androidApplication.removeActivity(this);
		
		// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so a task that finishes
		// after the activity is gone does not show dialogs or toasts on it.
		if (query != null) {
			query.cancel(true);
			query = null;
		}
		
		if (querySite != null) {
			querySite.cancel(true);
			querySite = null;
		}
	}
	
	/**
	 * 询问是否退出应用
	 * @param isKillProcess  是否关闭进程
	 */
	public void onExit(final boolean isKillProcess) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.prompt);
		builder.setMessage(R.string.confirm_exit);
		builder.setCancelable(false);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// The OK label sits in the negative slot and Cancel in the positive one. Only OK has a
		// listener, and it exits through the application with the given kill flag.
		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				androidApplication.exitApplication(isKillProcess);
			}
		});
		builder.setPositiveButton(R.string.cancel, null);
		builder.show();
	}
	
	/**
	 * 查询最新版本
	 * @param isAuto  是否自动检查
	 */
	public void onUpdate(boolean isAuto) {
		// isAuto is set before execute so that onPreExecute can decide whether to show the
		// progress dialog.
		query = new QueryVersion();
		query.setAuto(isAuto);
		String siteId = getString(R.string.siteid);
		String loadUrl = SPhelper.getString(getAndroidApplication(), Constant.SP.LOAD_URL, "");
		
		query.execute("http://" + loadUrl + "/project/apk/zshop_apk/zshop_" + siteId + "/version.html");
	}
	
	/**
	 * 请求网站基本数据
	 */
	public void onQuerySite() {
		querySite = new QuerySiteData();
		// The endpoint is the application's domain with Constant.URL.BASE_INFO appended.
		querySite.execute(androidApplication.getDoamin().concat(Constant.URL.BASE_INFO));
	}
	
	/** 查询网站基本数据 */
	public class QuerySiteData extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			
			// This runs off the UI thread, and onPostExecute skips a null body.
			return NetUtil.post(null, params[0]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			Logger.i(TAG, "query siteData = " + result);
			if (result != null) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// getString throws when a key is missing. All three values are read before any
					// is stored, so a response lacking one of them stores none.
					String hotline = jsonObject.getString("hotline");
					String siteName = jsonObject.getString("siteName");
					String logo = jsonObject.getString("logo");
					
					SPhelper.putString(BaseActivity.this, Constant.SP.HOTLINE, hotline);
					SPhelper.putString(BaseActivity.this, Constant.SP.SITE_NAME, siteName);
					SPhelper.putString(BaseActivity.this, Constant.SP.LOGO, logo);
					
				} catch (JSONException e) {
					e.printStackTrace();
					Logger.e(TAG, e);
				}
			}
		}
		
	}
	
	/** 查询版本 */
	public class QueryVersion extends AsyncTask<String, Void, Object> {
		private ProgressDialog progressDialog;
		private boolean isAuto;
		
		/**
		 * Call this before execute. An auto check shows no progress dialog, no failure toast and
		 * no "latest version" notice; it only prompts when an update is found.
		 */
		public void setAuto(boolean isAuto) {
			this.isAuto = isAuto;
		}
		
		@Override
		protected void onPreExecute() {
			if (!isAuto) {
				progressDialog = new ProgressDialog(BaseActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setTitle(R.string.prompt);
				progressDialog.setMessage(getString(R.string.check_version));
				progressDialog.show();
			}
		}

		@Override
		protected Object doInBackground(String... params) {
			// The result is a two-element array {version, loadUrl}. An absent key leaves its slot
			// as an empty string, and an empty response or unparsable JSON yields null.
			String result = NetUtil.post(null, params[0]);
			Logger.i(TAG, "queryVersion result = " + result);
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String version = "";
					String loadUrl = "";
					if (jsonObject.has("version")) {
						version = jsonObject.getString("version");
					}
					if (jsonObject.has("loadUrl")) {
						loadUrl = jsonObject.getString("loadUrl");
					}
					return new String[]{version, loadUrl};
				} catch (Exception e) {
					e.printStackTrace();
					Logger.e(TAG, e);
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// The dialog is dismissed first so it closes whatever the outcome.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			if (!isCancelled() && result != null) {
				
				String[] results = (String[]) result;
				String version = results[0];
				String loadUrl = results[1];
				Logger.d(TAG, "version=" + version + ", loadUrl=" + loadUrl);
				try {
					PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
					String versionName = packageInfo.versionName;
					// Any inequality with the installed versionName counts as an update, not only
					// a higher number. For example, installed 1.2.0 against server 1.2.1 stores
					// V1.2.1 and the server path, then prompts. An empty server version also
					// differs and prompts.
					if (!versionName.equals(version)) {
						SPhelper.putString(BaseActivity.this, Constant.SP.LAST_VERSION, "V".concat(version));
						SPhelper.putString(BaseActivity.this, Constant.SP.DOWNLOAD_APK, loadUrl);
						alertUpdateMessage("V".concat(version), loadUrl);
					} else {
						if (!isAuto) {
							alertNoUpdate();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Logger.e("TAG", e);
				}
			
			} else if (result == null && !isAuto) {
				ToastUtil.showLongToast(BaseActivity.this, R.string.failure_check_version);
			}
		}
	}
	
	/** 弹出询问更新对话框 */
	public void alertUpdateMessage(String versionName, final String loadUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.update_prompt);
		// versionName is shown as given; both callers here pass it with the V prefix.
		builder.setMessage(getString(R.string.is_update_now, versionName));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setNegativeButton(R.string.update_now, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DownloadApk download = new DownloadApk();
				String downLoadDomain = SPhelper.getString(getApplicationContext(), Constant.SP.LOAD_URL, "");
				download.execute("http://" + downLoadDomain + "/project" + loadUrl);
			}
		});
		builder.setPositiveButton(R.string.later_update, null);
		builder.show();
	}
	
	/** 提示当前版本为最新版本 */
	public void alertNoUpdate() {
		// QueryVersion shows this only for manual checks that find the same version.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.update_prompt);
		builder.setMessage(R.string.you_currently_use_the_latest_version);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.close, null);
		builder.show();
	}
	
	/** 下载更新 */
	public class DownloadApk extends AsyncTask<String, Void, File> {
		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(BaseActivity.this);
			// The horizontal style lets the byte count from doInBackground fill the bar.
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.setTitle(R.string.prompt);
			progressDialog.setMessage(getString(R.string.download_in));
			progressDialog.show();
		}
		
		@Override
		protected File doInBackground(String... params) {
			URL url;
			InputStream is = null;
			OutputStream os = null;
			try {
				url = new URL(params[0]);
				
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Connect and read timeouts are each 7 seconds, so a stalled server ends in an
				// exception and a null result.
				conn.setConnectTimeout(7 * 1000);
				conn.setReadTimeout(7 * 1000);
				
				// Any status other than 200 writes nothing and falls through to return null, which
				// onPostExecute reports as a download error.
				if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
					is = conn.getInputStream();
					// The file goes into the application's cache directory under the name
					// Utils.getUrlFileName takes from the URL. An existing file of that name is
					// overwritten.
					File apkFile = new File(AndroidApplication.getCacheDirPath(), Utils.getUrlFileName(params[0]));
					os = new BufferedOutputStream(new FileOutputStream(apkFile));
					
					// The bar's maximum is the reported content length, and each chunk read (up to
					// 1024 bytes) advances it by its size.
					progressDialog.setMax(conn.getContentLength());
					int len;
					byte[] buf = new byte[1024];
					while (true) {
						len = is.read(buf);
						if (len != -1) {
							os.write(buf, 0, len);
							progressDialog.incrementProgressBy(len);
						} else {
							break;
						}
					}
					// The streams are closed before the signature check so the archive is fully
					// written when PackageManager reads it. StreamUtil.release in finally covers
					// the exception paths.
					os.flush();
					os.close();
					is.close();
					// A mismatched or unreadable APK is deleted and handled like a failed
					// download.
					if (!matchesInstalledSignature(apkFile)) {
						Logger.e(TAG, "apk signature mismatch");
						apkFile.delete();
						return null;
					}
					return apkFile;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e(TAG, e);
			} finally {
				StreamUtil.release(is, os);
				progressDialog.dismiss();
			}
			return null;
		}
		
		/**
		 * The check passes only when the archive parses, carries at least one signature, has this
		 * app's package name, and its signature set equals the installed app's. The set comparison
		 * ignores order and duplicates, and every other case returns false.
		 */
		private boolean matchesInstalledSignature(File apkFile) {
			PackageManager pm = getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
					|| !getPackageName().equals(archiveInfo.packageName)) {
				return false;
			}
			try {
				PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
				if (installedInfo.signatures == null) {
					return false;
				}
				return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
						.equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
			} catch (PackageManager.NameNotFoundException e) {
				Logger.e(TAG, e);
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(File result) {
			if (result != null) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + result.getAbsolutePath()), "application/vnd.android.package-archive");
				startActivity(intent);
			} else {
				ToastUtil.showToast(BaseActivity.this, R.string.download_err);
			}
		}
	}
}
