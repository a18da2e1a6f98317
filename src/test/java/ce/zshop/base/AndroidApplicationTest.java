package ce.zshop.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import ce.framework.core.util.SPhelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidApplicationTest {

	@Test
	public void startUpStoresDefaultDomainAndLogsCrashes() throws Exception {
		AndroidApplication app = (AndroidApplication) RuntimeEnvironment.getApplication();
		assertEquals("http://shop.example", app.getDoamin());
		assertEquals(app.getCacheDir().getAbsolutePath(), AndroidApplication.getCacheDirPath());

		Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
			}
		});
		Thread.currentThread().getUncaughtExceptionHandler()
				.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		Thread.setDefaultUncaughtExceptionHandler(system);
		String log = new String(Files.readAllBytes(new File(app.getCacheDir(), "zshop_log.txt").toPath()), "UTF-8");
		assertTrue(log, log.contains("IllegalStateException: boom"));

		// A stored domain is kept at the next start.
		SPhelper.putString(app, Constant.SP.DOMAIN, "http://other.example");
		app.onCreate();
		assertEquals("http://other.example", app.getDoamin());
	}

	@Test
	public void cacheFolderFollowsSdCard() {
		AndroidApplication app = (AndroidApplication) RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		shadowOf(Looper.getMainLooper()).idle();
		File external = new File(Environment.getExternalStorageDirectory(), "zshop");
		assertEquals(external.getAbsolutePath(), AndroidApplication.getCacheDirPath());
		assertTrue(external.isDirectory());

		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getCacheDir().getAbsolutePath(), AndroidApplication.getCacheDirPath());
	}
}
