/*
 * Robolectric tests of the launcher. Each test routes the app's site-info host to a local
 * TestServer by proxy. The tests cover storing the site hosts and loading the start page, keeping
 * the old domain when the query fails, and the page's JavaScript objects driving navigation,
 * errors, progress and exit. They also cover the menu key, its five items and the back key.
 */
package ce.zshop.activity;

import static ce.zshop.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import ce.framework.core.util.SPhelper;
import ce.framework.web.plugin.app.Toast;
import ce.framework.web.plugin.app.WebKit;
import ce.zhoutie.R;
import ce.zshop.TestServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String SITE_INFO = "/commonOSSMaint/mobileClient.do?method=siteInfo&siteId=1";
	private TestServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;

	@Before
	public void startServer() throws Exception {
		server = new TestServer();
		// The proxy must be in place before launch, because the domain query starts in onCreate.
		server.proxyOtherHosts();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the launcher as the manifest does and waits for its start page. */
	private ShadowWebView launch() throws Exception {
		// setup runs create, start and resume, as the launcher would.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = (WebView) activity.findViewById(R.id.webview);
		final ShadowWebView shadow = shadowOf(webView);
		// The domain query runs in the background and the page load is posted afterwards, so the
		// test polls until some URL has been loaded.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadow.getLastLoadedUrl() != null;
			}
		});
		return shadow;
	}

	private void press(int keyCode) {
		// Calls the activity's handler directly, without going through key dispatch.
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void launchStoresSiteHostsAndLoadsStartPage() throws Exception {
		String host = server.host();
		server.answer(SITE_INFO, "{\"domain\":\"" + host + "\",\"loadUrl\":\"" + host + "\"}")
				.answer("/mobileClient.do?method=siteData", "{\"hotline\":\"400\",\"siteName\":\"小店\",\"logo\":\"/l.png\"}")
				.answer("/project/apk/zshop_apk/zshop_1/version.html", "{\"version\":\"2.0\",\"loadUrl\":\"/z.apk\"}");
		// The index start page is the stored domain followed by "/".
		assertEquals("http://" + host + "/", launch().getLastLoadedUrl());
		assertEquals("http://" + host, SPhelper.getString(activity, "domain", ""));
		assertEquals(host, SPhelper.getString(activity, "loadUrl", ""));
		// Site data and the update check finish after the page load, so the test polls until both
		// have been stored.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return "400".equals(SPhelper.getString(activity, "hotline", ""))
						&& "V2.0".equals(SPhelper.getString(activity, "last_version", ""));
			}
		});
		// Version 2.0 differs from the installed one, so the update prompt appears.
		assertEquals(activity.getString(R.string.is_update_now, "V2.0"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void launchWithoutSiteInfoKeepsStoredDomain() throws Exception {
		SPhelper.putString(RuntimeEnvironment.getApplication(), "initial_page_mode", SettingActivity.MEMBER_CARD_MODE);
		assertEquals("http://shop.example/card.html", launch().getLastLoadedUrl());
		assertEquals(activity.getString(R.string.unable_to_get_the_domain), ShadowToast.getTextOfLatestToast());
		assertEquals("http://shop.example", SPhelper.getString(activity, "domain", ""));
	}

	@Test
	public void pageObjectsDriveTheShell() throws Exception {
		ShadowWebView shadow = launch();
		((Toast) shadow.getJavascriptInterface("toast")).show("你好");
		// show only posts to the main looper, so the toast appears after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("你好", ShadowToast.getTextOfLatestToast());

		WebKit context = (WebKit) shadow.getJavascriptInterface("context");
		// context.loadUrl returns true and loads the page through the activity.
		assertTrue(context.loadUrl("http://shop.example/a.html"));
		assertEquals("http://shop.example/a.html", shadow.getLastLoadedUrl());
		// The client's override returns true too, because the activity performs the load.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "http://shop.example/b.html"));
		assertEquals("http://shop.example/b.html", shadow.getLastLoadedUrl());

		// An error with code -2 swaps in the bundled error page and shows a network-error toast.
		shadow.getWebViewClient().onReceivedError(webView, -2, "offline", "http://shop.example/b.html");
		assertEquals("file:///android_asset/error.html", shadow.getLastLoadedUrl());
		assertEquals(activity.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		// reload goes back to the failing URL rather than reloading the error page, and goHome
		// returns to the index.
		context.reload();
		assertEquals("http://shop.example/b.html", shadow.getLastLoadedUrl());
		context.goHome();
		assertEquals("http://shop.example/", shadow.getLastLoadedUrl());

		ProgressBar progress = (ProgressBar) activity.findViewById(R.id.main_progressbar);
		// The bar stays visible at 40 and shows that value. At 100 it is hidden.
		shadow.getWebChromeClient().onProgressChanged(webView, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(40, progress.getProgress());
		shadow.getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.GONE, progress.getVisibility());

		// exit finishes the activity. After destroy the plugin's loadUrl returns false.
		context.exit();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		assertFalse(context.loadUrl("http://shop.example/c.html"));
	}

	@Test
	public void menuKeyOpensTabMenu() throws Exception {
		launch();
		// The hotline is stored after launch, and it is read only when the dial item is clicked.
		SPhelper.putString(activity, "hotline", "4008001234");
		// With V2.0 stored, the version item at position 2 shows its iv_news badge, while the
		// history item does not.
		SPhelper.putString(activity, "last_version", "V2.0");
		press(KeyEvent.KEYCODE_MENU);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		press(KeyEvent.KEYCODE_MENU);
		assertFalse(menu.isShowing());

		// The menu's grid is the first child of the popup's content layout.
		GridView grid = (GridView) ((LinearLayout) menu.getContentView()).getChildAt(0);
		assertEquals(5, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.iv_news).getVisibility());
		assertEquals(View.GONE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_news).getVisibility());

		String[] opened = new String[5];
		// Each item click must close the menu. The started intent is recorded as its class name,
		// or as its data for the dialer, and null when nothing starts.
		for (int position = 0; position < 5; position++) {
			press(KeyEvent.KEYCODE_MENU);
			grid.performItemClick(null, position, position);
			assertFalse(menu.isShowing());
			Intent intent = shadowOf(activity).getNextStartedActivity();
			opened[position] = intent == null ? null
					: intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
		}
		assertEquals("tel:4008001234", opened[0]);
		// The history item starts nothing and instead loads the history page in the WebView.
		assertEquals("http://shop.example/pro_view.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals(UpdateActivity.class.getName(), opened[2]);
		assertEquals(SettingActivity.class.getName(), opened[3]);
		// The exit item at position 4 asks for confirmation in a dialog.
		assertEquals(activity.getString(R.string.confirm_exit),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void backGoesBackThenAsksToExit() throws Exception {
		ShadowWebView shadow = launch();
		// A second open activity lets the test check that confirming exit finishes it too.
		SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
		shadow.setCanGoBack(true);
		press(KeyEvent.KEYCODE_BACK);
		// While the WebView can go back, back steps through history exactly once and asks nothing.
		assertEquals(1, shadow.getGoBackInvocations());

		shadow.setCanGoBack(false);
		press(KeyEvent.KEYCODE_BACK);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.confirm_exit), shadowOf(dialog).getMessage().toString());
		// The negative button confirms the exit, and idling the looper runs its handler.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertTrue(setting.isFinishing());
	}
}
