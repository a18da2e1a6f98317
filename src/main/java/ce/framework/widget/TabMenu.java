/*
 * A full-width popup menu showing a grid of icon-and-label cells, with a solid background colour
 * and a click listener supplied by the caller. The grid comes from a layout resource and is
 * wrapped in a vertical LinearLayout that becomes the popup's content. MenuBodyAdapter, set
 * through SetBodyAdapter, builds one cell per entry of its icon array. For the third cell it shows
 * a badge when the saved version string differs from the installed one.
 */
package ce.framework.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ce.framework.core.util.Logger;
import ce.framework.core.util.SPhelper;
import ce.zhoutie.R;
import ce.zshop.base.Constant;

public class TabMenu extends PopupWindow {
	private LinearLayout mLayout;
	private GridView gridView;

	public TabMenu(Context context, AdapterView.OnItemClickListener bodyClick, int color) {
		super(context);
		mLayout = new LinearLayout(context);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		gridView = (GridView) View.inflate(context, R.layout.menu_gridview,
				null);
		// Focus in touch mode lets the grid receive the key events that the listener below checks.
		gridView.setFocusableInTouchMode(true);
		gridView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// Pressing MENU while the popup is showing closes it and consumes the key; any
				// other key passes through.
				if (keyCode == KeyEvent.KEYCODE_MENU && isShowing()) {
					dismiss();
					result = true;
				}
				return result;
			}
		});
		gridView.setOnItemClickListener(bodyClick);
		mLayout.addView(gridView);
		setContentView(mLayout);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// color is used as a packed colour value, as ColorDrawable expects.
		setBackgroundDrawable(new ColorDrawable(color));
		// Focusable, so the grid gets key events, including the MENU key handled above.
		setFocusable(true);
	}

	public void SetBodyAdapter(MenuBodyAdapter bodyAdapter) {
		gridView.setAdapter(bodyAdapter);
	}

	public static class MenuBodyAdapter extends BaseAdapter {
		/**
		 * resId and txtId are parallel arrays. The count comes from resId, so txtId must be at
		 * least as long.
		 */
		private int[] resId;
		private int[] txtId;
		private Context mContext;

		public MenuBodyAdapter(Context context, int[] resId, int[] id) {
			mContext = context;
			this.resId = resId;
			txtId = id;
		}

		@Override
		public int getCount() {
			return resId.length;
		}

		@Override
		public Object getItem(int position) {
			// Builds a new icon-only layout on each call rather than returning stored data.
			return makeMenyBody(position);
		}

		/** Returns linear layout */
		private LinearLayout makeMenyBody(int position) {
			LinearLayout result = new LinearLayout(mContext);

			result.setOrientation(LinearLayout.VERTICAL);
			result.setGravity(Gravity.CENTER);
			result.setPadding(0, 0, 0, 0);

			ImageView img = new ImageView(mContext);
			img.setBackgroundResource(resId[position]);
			result.addView(img, new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT)));
			return result;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is never reused: every call inflates a new cell and reads the
			// preferences and package info again.
			RelativeLayout view = (RelativeLayout) View.inflate(mContext,
					R.layout.menu_item, null);
			ImageView image = (ImageView) view.findViewById(R.id.iv_image);
			TextView text = (TextView) view.findViewById(R.id.tv_text);
			ImageView news = (ImageView) view.findViewById(R.id.iv_news);
			String lastVersion = SPhelper.getString(mContext, Constant.SP.LAST_VERSION,
					"");
			try {
				PackageInfo info = mContext.getPackageManager()
						.getPackageInfo(mContext.getPackageName(),
								PackageManager.GET_UNINSTALLED_PACKAGES);
				// The installed versionName gets a "V" prefix so it can be compared with the
				// stored string. For example, installed 1.2 gives "V1.2", and a stored "V1.3" then
				// shows the badge at position 2.
				String currentVersion = "V".concat(info.versionName);
				if (position == 2
						&& !TextUtils.isEmpty(lastVersion)
						&& !currentVersion.equals(lastVersion)) {
					news.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e("TabMenu",e);
			}
			image.setImageResource(resId[position]);
			// txtId holds string resource ids, which setText(int) resolves.
			text.setText(txtId[position]);
			return view;
		}

	}
}
