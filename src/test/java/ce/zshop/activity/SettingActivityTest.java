/*
 * Drives SettingActivity under Robolectric through two flows. In the first, a cached file is
 * cleared after the user confirms, the size label drops to zero and a success toast is shown. In
 * the second, the initial-page choice is saved under "initial_page_mode" and read back by a new
 * activity instance.
 */
package ce.zshop.activity;

import static ce.zshop.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.text.format.Formatter;
import android.widget.TextView;

import ce.framework.core.util.SPhelper;
import ce.zhoutie.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Test
	public void clearsCacheAfterConfirmation() throws Exception {
		// The file must exist before setupActivity, because the size label is checked straight
		// after creation with no refresh.
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pages");
		dir.mkdirs();
		final File cached = new File(dir, "index.html");
		FileOutputStream out = new FileOutputStream(cached);
		// Writes 3000 zero bytes. The expected label comes from formatFileSize with the activity's
		// locale, so the test never hard-codes the unit text.
		out.write(new byte[3000]);
		out.close();
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		TextView size = (TextView) activity.findViewById(R.id.tv_cache_size);
		assertEquals(Formatter.formatFileSize(activity, 3000), size.getText().toString());

		activity.findViewById(R.id.rl_clear_cache).performClick();
		// In this dialog the negative button is the one that starts clearing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Polls until some toast has been shown, which marks the end of clearing. The checks below
		// would race without this wait.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertFalse(cached.exists());
		assertEquals(Formatter.formatFileSize(activity, 0), size.getText().toString());
		assertEquals(activity.getString(R.string.cache_success), ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.btn_back).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void initialPageChoiceIsStoredAndShown() {
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		TextView mode = (TextView) activity.findViewById(R.id.tv_initial_mode);
		assertEquals(activity.getString(R.string.index_page), mode.getText().toString());

		activity.findViewById(R.id.rl_initial_page).performClick();
		// Item 1 is the member-card choice: its constant must be stored and the label must change
		// at once, without recreating the activity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(SettingActivity.MEMBER_CARD_MODE, SPhelper.getString(activity, "initial_page_mode", ""));
		assertEquals(activity.getString(R.string.electron_member_card_page), mode.getText().toString());

		// A fresh instance has to read the stored choice back rather than showing the default
		// index page.
		activity = Robolectric.setupActivity(SettingActivity.class);
		mode = (TextView) activity.findViewById(R.id.tv_initial_mode);
		assertEquals(activity.getString(R.string.electron_member_card_page), mode.getText().toString());
	}
}
