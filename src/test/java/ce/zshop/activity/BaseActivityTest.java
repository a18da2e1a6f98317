/*
 * Robolectric tests of BaseActivity's background tasks, driven through UpdateActivity against a
 * TestServer. Site data is stored only when it is complete. Automatic update checks stay silent
 * unless a new version is found, while manual checks show progress and a result. An update
 * download is installed only when its signer matches the installed app, and otherwise it is
 * deleted.
 */
package ce.zshop.activity;

import static ce.zshop.TestServer.finishTasks;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import ce.framework.core.util.SPhelper;
import ce.zhoutie.R;
import ce.zshop.TestServer;
import ce.zshop.base.AndroidApplication;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The network tasks of BaseActivity, on the update screen against a local server. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	/**
	 * The server path where the update check asks for the version answer.
	 */
	private static final String VERSION = "/project/apk/zshop_apk/zshop_1/version.html";
	/**
	 * The bytes stand in for a downloaded archive, and their content is compared after download.
	 */
	private static final byte[] APK = "PK-archive".getBytes();
	private TestServer server;
	private UpdateActivity activity;

	@Before
	public void start() throws Exception {
		server = new TestServer();
		activity = Robolectric.setupActivity(UpdateActivity.class);
		// The activity is set up first and the hosts are stored afterwards. domain carries the
		// scheme and loadUrl does not, as QueryDomain would store them.
		SPhelper.putString(activity, "domain", "http://" + server.host());
		SPhelper.putString(activity, "loadUrl", server.host());
	}

	@After
	public void stop() {
		server.stop();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void siteDataIsStoredOnlyWhenComplete() throws Exception {
		server.answer("/mobileClient.do?method=siteData", "{\"hotline\":\"400\",\"siteName\":\"Shop\"}");
		activity.onQuerySite();
		finishTasks();
		// Without a logo field nothing is stored, not even the hotline and site name that were
		// present.
		assertEquals("", SPhelper.getString(activity, "hotline", ""));

		server.answer("/mobileClient.do?method=siteData", "{\"hotline\":\"400\",\"siteName\":\"Shop\",\"logo\":\"/l.png\"}");
		activity.onQuerySite();
		finishTasks();
		assertEquals("400", SPhelper.getString(activity, "hotline", ""));
		assertEquals("Shop", SPhelper.getString(activity, "siteName", ""));
		assertEquals("/l.png", SPhelper.getString(activity, "logo", ""));
	}

	@Test
	public void autoCheckPromptsOnlyForADifferingVersion() throws Exception {
		// A version answer of 1.0 raises no dialog on an automatic check.
		server.answer(VERSION, "{\"version\":\"1.0\"}");
		activity.onUpdate(true);
		finishTasks();
		assertNull(ShadowDialog.getLatestDialog());
		// An automatic check that gets a 500 also stays quiet and shows no toast.
		server.answer(VERSION, 500, new byte[0]);
		activity.onUpdate(true);
		finishTasks();
		assertNull(ShadowToast.getLatestToast());

		// A differing version is stored with a "V" prefix, together with its download path, and
		// the user is asked whether to update.
		server.answer(VERSION, "{\"version\":\"2.0\",\"loadUrl\":\"/apk/zshop.apk\"}");
		activity.onUpdate(true);
		finishTasks();
		assertEquals("V2.0", SPhelper.getString(activity, "last_version", ""));
		assertEquals("/apk/zshop.apk", SPhelper.getString(activity, "download_apk", ""));
		assertEquals(activity.getString(R.string.is_update_now, "V2.0"), dialogMessage());
	}

	@Test
	public void manualCheckShowsProgressThenLatestOrFailure() throws Exception {
		// A manual check shows a progress dialog while the task runs and closes it when the task
		// is done.
		server.answer(VERSION, "{\"version\":\"1.0\"}");
		activity.onUpdate(false);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		finishTasks();
		assertFalse(progress.isShowing());
		// A matching version is reported in a dialog stating the latest version is in use.
		assertEquals(activity.getString(R.string.you_currently_use_the_latest_version), dialogMessage());

		// A failed manual check ends in a failure toast rather than a dialog.
		server.answer(VERSION, 404, new byte[0]);
		activity.onUpdate(false);
		finishTasks();
		assertEquals(activity.getString(R.string.failure_check_version), ShadowToast.getTextOfLatestToast());
	}

	/** Stores "V2.0" at download_apk, the installed app's signer, and what the downloaded archive holds. */
	private File prepareUpdate(String archiveSigner) {
		SPhelper.putString(activity, "last_version", "V2.0");
		SPhelper.putString(activity, "download_apk", "/apk/zshop.apk");
		File apk = new File(AndroidApplication.getCacheDirPath(), "zshop.apk");
		// The installed package is given signature "0a0b". The archive's signature is whatever the
		// caller passes, registered for the path in the cache directory where the download is
		// saved.
		ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
		packageManager.getInternalMutablePackageInfo("ce.zhoutie").signatures = new Signature[] {new Signature("0a0b")};
		PackageInfo archive = new PackageInfo();
		archive.packageName = "ce.zhoutie";
		archive.signatures = new Signature[] {new Signature(archiveSigner)};
		packageManager.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
		return apk;
	}

	/** Opens the update screen with the stored version and presses "update" and "update now". */
	private UpdateActivity updateNow() throws Exception {
		UpdateActivity screen = Robolectric.setupActivity(UpdateActivity.class);
		screen.findViewById(R.id.btn_update).performClick();
		// The negative button of the update prompt starts the download, and idling the looper runs
		// its click handler.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		finishTasks();
		return screen;
	}

	@Test
	public void updateNowInstallsTheDownloadedArchive() throws Exception {
		// The stored download path "/apk/zshop.apk" is fetched under "/project" on the domain, so
		// the server must answer there.
		server.answer("/project/apk/zshop.apk", 200, APK);
		File apk = prepareUpdate("0a0b");
		Intent install = shadowOf(updateNow()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + apk.getAbsolutePath(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved file holds exactly the bytes the server sent.
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void updateRefusesAnotherSignerOrAFailedDownload() throws Exception {
		server.answer("/project/apk/zshop.apk", 200, APK);
		// An archive signed "0c0d" does not match the installed "0a0b". Nothing is launched, the
		// file is removed and a download error is shown.
		File apk = prepareUpdate("0c0d");
		UpdateActivity screen = updateNow();
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(apk.exists());
		assertEquals(activity.getString(R.string.download_err), ShadowToast.getTextOfLatestToast());

		// A 500 download fails the same way even though the signer matches.
		server.answer("/project/apk/zshop.apk", 500, APK);
		prepareUpdate("0a0b");
		// Clearing toasts ensures the one checked next comes from this second attempt.
		ShadowToast.reset();
		screen = updateNow();
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(activity.getString(R.string.download_err), ShadowToast.getTextOfLatestToast());
	}
}
