/*
 * Checks that WXPayEntryActivity turns pay answers into PayResultActivity launches. Before each
 * test a "ce.zshop" broadcast passes order 42 and a cancel URL, then the activity starts, and its
 * first answer is unpaid (-1). nextResult takes the next launch and resultPage reports the URL its
 * WebView loads. Code 0 maps to sf=0, -1 maps to sf=1 on the wxPayReturn page, and -2 maps to the
 * cancel URL.
 */
package ce.zshop.wxapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import ce.zhoutie.R;
import ce.zshop.activity.PayResultActivity;

import com.tencent.mm.sdk.modelbase.BaseResp;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
	private WXPayEntryActivity activity;

	@Before
	public void receiveOrder() {
		// Sent before setup so the order is known when the first answer arrives at start.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ce.zshop")
				.putExtra("orderId", "42").putExtra("cancelUrl", "http://shop.example/cancel.html"));
		activity = Robolectric.setupActivity(WXPayEntryActivity.class);
	}

	private Intent nextResult() {
		// Moves the main looper 10 ms ahead so that queued work up to then, including the result
		// launch, has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PayResultActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String resultPage(Intent intent) {
		PayResultActivity result = Robolectric.buildActivity(PayResultActivity.class, intent).setup().get();
		return shadowOf((WebView) result.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void unpaidAnswerOpensFailedResult() {
		Intent intent = nextResult();
		assertEquals("-1", intent.getStringExtra("code"));
		assertEquals("1", intent.getStringExtra("sf"));
		assertEquals("42", intent.getStringExtra("orderId"));
		assertEquals("http://shop.example/wappay.do?method=wxPayReturn&orderId=42&sf=1", resultPage(intent));
	}

	@Test
	public void paidAndCancelledAnswersOpenTheirResultPages() {
		// Takes the unpaid launch from start first, so the next launch belongs to onResp.
		nextResult();
		// Type 5 with errCode 0 is the paid answer and gives sf=0.
		activity.onResp(new BaseResp(5, 0));
		Intent paid = nextResult();
		assertEquals("0", paid.getStringExtra("code"));
		assertEquals("http://shop.example/wappay.do?method=wxPayReturn&orderId=42&sf=0", resultPage(paid));

		// Code -2 opens the cancel URL from the broadcast instead of the wxPayReturn page.
		activity.onResp(new BaseResp(5, -2));
		Intent cancelled = nextResult();
		assertEquals("-2", cancelled.getStringExtra("code"));
		assertEquals("http://shop.example/cancel.html", resultPage(cancelled));
	}
}
