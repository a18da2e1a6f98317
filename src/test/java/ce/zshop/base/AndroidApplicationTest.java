/*
 * Checks AndroidApplication start-up: it stores a default domain, points the cache path at the
 * app's cache dir and gives the main thread a crash handler. That handler appends to zshop_log.txt
 * in the cache dir and then passes the crash on to the default handler. A stored domain survives a
 * new onCreate, and the cache path follows media mount and eject broadcasts.
 */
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
import java.util.ArrayList;
import java.util.List;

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

		// Saves the real default handler and puts in a recorder, so that passed-on crashes are
		// counted instead of ending the test process.
		Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> passedOn = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				passedOn.add(e);
			}
		});
		Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		File logFile = new File(app.getCacheDir(), "zshop_log.txt");
		String log = new String(Files.readAllBytes(logFile.toPath()), "UTF-8");
		// The log line holds the exception's class name and message.
		assertTrue(log, log.contains("IllegalStateException: boom"));
		// A log that cannot be opened still lets the system end the process.
		logFile.delete();
		// A directory with the log's name makes opening the file fail, so this call tests the path
		// where the write fails.
		logFile.mkdir();
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("no log"));
		// The real handler is restored before asserting, so a failing assert cannot leave the
		// recorder installed.
		Thread.setDefaultUncaughtExceptionHandler(system);
		// Two entries show that both crashes, even the unlogged one, reached the handler set after
		// start-up.
		assertEquals(2, passedOn.size());

		// A stored domain is kept at the next start.
		SPhelper.putString(app, Constant.SP.DOMAIN, "http://other.example");
		// Runs onCreate again on the same app as a next start, and it must not overwrite the
		// domain already stored.
		app.onCreate();
		assertEquals("http://other.example", app.getDoamin());
	}

	@Test
	public void cacheFolderFollowsSdCard() {
		AndroidApplication app = (AndroidApplication) RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		// Broadcasts are delivered on the main looper, so idling runs the receiver before the path
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		File external = new File(Environment.getExternalStorageDirectory(), "zshop");
		assertEquals(external.getAbsolutePath(), AndroidApplication.getCacheDirPath());
		// The folder itself must be created, not just named.
		assertTrue(external.isDirectory());

		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
		shadowOf(Looper.getMainLooper()).idle();
		// After eject the path falls back to the internal cache dir.
		assertEquals(app.getCacheDir().getAbsolutePath(), AndroidApplication.getCacheDirPath());
	}
}
