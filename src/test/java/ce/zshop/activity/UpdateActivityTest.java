package ce.zshop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import ce.framework.core.util.SPhelper;
import ce.zhoutie.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

	/**
	 * Reads the text of the TextView with the given id as a String.
	 */
	private static String text(UpdateActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsSiteVersionAndNewVersionRow() {
		UpdateActivity activity = Robolectric.setupActivity(UpdateActivity.class);
		// The leading space is what an empty site name leaves in front of the version.
		assertEquals(" V1.0", text(activity, R.id.tv_zshop_info));
		assertEquals(View.GONE, activity.findViewById(R.id.rl_update).getVisibility());

		SPhelper.putString(activity, "siteName", "小店");
		SPhelper.putString(activity, "last_version", "V1.0");
		activity = Robolectric.setupActivity(UpdateActivity.class);
		assertEquals("小店 V1.0", text(activity, R.id.tv_zshop_info));
		assertEquals("Copyright © 小店", text(activity, R.id.tv_zshop));
		// A stored version equal to V1.0 keeps the update row hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.rl_update).getVisibility());

		SPhelper.putString(activity, "last_version", "V2.0");
		SPhelper.putString(activity, "download_apk", "/apk/zshop.apk");
		// A newer stored version together with a download path makes the row visible and names
		// that version.
		activity = Robolectric.setupActivity(UpdateActivity.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_update).getVisibility());
		assertEquals("发现新版本：V2.0", text(activity, R.id.tv_update_version));

		activity.findViewById(R.id.btn_back).performClick();
		assertTrue(activity.isFinishing());
	}
}
