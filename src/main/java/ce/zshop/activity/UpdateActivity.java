/*
 * Software update screen that shows the site logo and name, the installed version, and a row
 * offering the newer version recorded by the last version check. Its values come from SPhelper:
 * LAST_VERSION and DOWNLOAD_APK written by BaseActivity's QueryVersion, and LOGO and SITE_NAME
 * written by QuerySiteData. The update button passes the stored version and APK path to
 * alertUpdateMessage, which starts the download, signature check and install flow.
 */
package ce.zshop.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ce.framework.core.util.Logger;
import ce.framework.core.util.SPhelper;
import ce.framework.widget.BImageView;
import ce.zhoutie.R;
import ce.zshop.base.Constant;

/**
 * 软件更新页
 */
public class UpdateActivity extends BaseActivity {
	
	private ImageButton btn_back;
	private Button btn_update;
	private RelativeLayout rl_update;
	private TextView tv_update_version;     //下载更新版本
	private TextView tv_zshop_info;         //zshop+VX.X.X版本
	private TextView tv_zshop;              //底部版权名称
	/**
	 * This is stored with a leading V, such as V1.2.1, as QueryVersion saves it.
	 */
	private String lastVersion;
	private BImageView iv_logo;             //网站logo
	/**
	 * This is the server path of the APK, which alertUpdateMessage prefixes with the load host and
	 * /project.
	 */
	private String downloadApk;            //下载apk地址
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version_update);
		
		// The views must be bound first, since the steps below write to them.
		initView();
		lastVersion = SPhelper.getString(this, Constant.SP.LAST_VERSION, "");
		downloadApk = SPhelper.getString(this, Constant.SP.DOWNLOAD_APK, "");
		
		String logoUrl = SPhelper.getString(this, Constant.SP.LOGO, "");
		String domain = SPhelper.getString(this, Constant.SP.DOMAIN, "");
		// The logo is loaded only when both parts are stored, and its URL is the domain followed
		// by the logo path.
		if (!TextUtils.isEmpty(logoUrl) && !TextUtils.isEmpty(domain)) {
			iv_logo.setURL(domain.concat(logoUrl));
		}
		
		String siteName = SPhelper.getString(this, Constant.SP.SITE_NAME, "");
		if (!TextUtils.isEmpty(siteName)) {
			tv_zshop.setText(getString(R.string.update_bottom_title_name, siteName));
		}
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
			String versionName = packageInfo.versionName;
			// siteName is empty here when the site query never stored one, which leaves only the
			// formatted version text.
			tv_zshop_info.setText(siteName + getString(R.string.update_title_name, versionName));
			
			// The stored version carries a V prefix, so the installed name gets one before
			// comparing. The row is made visible only when a version is stored and it differs.
			if (!TextUtils.isEmpty(lastVersion) && !lastVersion.equals("V".concat(packageInfo.versionName))) {
				rl_update.setVisibility(View.VISIBLE);
				tv_update_version.setText(getString(R.string.update_new_version,lastVersion));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("UpdateActivity", e);
		}
	}
	
	private void initView() {
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rl_update = (RelativeLayout) findViewById(R.id.rl_update);
		tv_update_version = (TextView) findViewById(R.id.tv_update_version);
		btn_update = (Button) findViewById(R.id.btn_update);
		btn_update.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This reuses the shared BaseActivity dialog, whose download checks the APK's
				// signatures before installing.
				alertUpdateMessage(lastVersion, downloadApk);
			}
		});
		tv_zshop_info = (TextView) findViewById(R.id.tv_zshop_info);
		tv_zshop = (TextView) findViewById(R.id.tv_zshop);
		iv_logo = (BImageView) findViewById(R.id.iv_logo);
	}
}
