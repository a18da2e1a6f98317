/*
 * Settings screen that shows the size of the app's cache directory, lets the user empty it after
 * confirmation, and chooses which page opens first. onCreate measures the cache into the cacheSize
 * field before initView formats it, then shows the stored initial-page mode. The mode dialog
 * writes INDEX_MODE or MEMBER_CARD_MODE under Constant.SP.INITIAL_PAGE_MODE. Clearing deletes
 * files on a worker thread and refreshes the label on the UI thread.
 */
package ce.zshop.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ce.framework.core.util.Logger;
import ce.framework.core.util.SPhelper;
import ce.framework.core.util.ToastUtil;
import ce.zhoutie.R;
import ce.zshop.base.Constant;

import java.io.File;

/**
 * 环境设置页
 */
public class SettingActivity extends BaseActivity {
	private static final String TAG = SettingActivity.class.getSimpleName();
	
	/** 首页 */
	public static final String INDEX_MODE = "index_mode";
	/** 电子会员卡页 */
	public static final String MEMBER_CARD_MODE = "member_card_mode" ;
	/**
	 * Dialog entries are in index order: in alertInitialPage, position 0 selects INDEX_MODE and
	 * position 1 selects MEMBER_CARD_MODE.
	 */
	public static final String[] items = { "首页", "电子会员卡页" };
	/**
	 * This is the running total filled by getCacheSize, and it must hold the size before initView
	 * reads it.
	 */
	private long cacheSize;  //缓存大小
	private ImageButton btn_back;
	private RelativeLayout rl_clear_cache;
	private TextView tv_cache_size;
	private TextView tv_initial_mode; //初始化进入的页面
	private RelativeLayout rl_initial_page;  //初始化页面选择
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		// The size is computed before initView, because initView sets the label from cacheSize.
		cacheSize = getCacheSize(getCacheDir());
		initView();
		String initMode = SPhelper.getString(getApplicationContext(), Constant.SP.INITIAL_PAGE_MODE, INDEX_MODE);
		// An unset preference defaults to INDEX_MODE, and any stored value other than INDEX_MODE
		// is shown as the member card page.
		if (INDEX_MODE.equals(initMode)) {
			tv_initial_mode.setText(R.string.index_page);
		} else {
			tv_initial_mode.setText(R.string.electron_member_card_page);
		}
	}
	
	private void initView() {
		tv_cache_size = (TextView) findViewById(R.id.tv_cache_size);
		tv_cache_size.setText(Formatter.formatFileSize(SettingActivity.this, cacheSize));
		rl_clear_cache = (RelativeLayout) findViewById(R.id.rl_clear_cache);
		rl_clear_cache.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Logger.i(TAG, "清除缓存");
				alertClearCache();
			}
		});
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_initial_mode = (TextView) findViewById(R.id.tv_initial_mode);
		rl_initial_page = (RelativeLayout) findViewById(R.id.rl_initial_page);
		// When the card string resource is "0", the initial-page row is hidden and gets no
		// listener, so the mode cannot be changed on this screen.
		if ("0".equals(getResources().getString(R.string.card))) {
			rl_initial_page.setVisibility(View.GONE);
		} else {
			rl_initial_page.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					alertInitialPage();
				}
			});
		}
	}
	
	/** 更改初始进入的页面 */
	protected void alertInitialPage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
		builder.setTitle(R.string.choice_entry_initial_page);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped position in items, and the label and the stored mode are
				// updated together.
				switch (which) {
					case 0:
						tv_initial_mode.setText(R.string.index_page);
						SPhelper.putString(getApplicationContext(), Constant.SP.INITIAL_PAGE_MODE, INDEX_MODE);
						break;
					case 1:
						tv_initial_mode.setText(R.string.electron_member_card_page);
						SPhelper.putString(getApplicationContext(), Constant.SP.INITIAL_PAGE_MODE, MEMBER_CARD_MODE);
						break;
						
					default:
						break;
				}
			}
		});
		builder.show();	
	}
	
	/** 询问是否清除缓存 */
	private void alertClearCache() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.clear_cache);
		builder.setMessage(R.string.confirm_clear_cache);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletion runs on its own thread; the zeroed size and the toast are shown once it is done.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						clearFile(getCacheDir());
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								tv_cache_size.setText(Formatter.formatFileSize(SettingActivity.this, cacheSize));
								ToastUtil.showToast(SettingActivity.this, R.string.cache_success);
							}
						});
					}
				}).start();
				// getCacheSize adds onto this field rather than starting from zero, so it is reset
				// here to match the cleared state.
				cacheSize = 0;
			}
		});
		builder.setPositiveButton(R.string.cancel, null);
		builder.show();
	}
	
	/** 获取缓存文件大小 */
	public long getCacheSize(File file) {
		if (file != null) {
			File[] listFiles = file.listFiles();
			for (File f : listFiles) {
				if (f.isDirectory()) {
					getCacheSize(f);
				} else {
					cacheSize += f.length();
				}
			}
			return cacheSize;
		} else {
			return 0;
		}
	}
	
	/**
	 * 递归删除目录下的文件，保留目录本身
	 */
	public void clearFile(File file) {
		// Only files are deleted. Subdirectories are descended into and kept, so the folder
		// structure remains after clearing.
		File[] listFiles = file.listFiles();
		for (File f : listFiles) {
			if (f.isDirectory()) {
				clearFile(f);
			} else {
				f.delete();
			}
		}
	}
}
