/*
 * Shows a payment outcome page in a JSWebView, chosen from the launching intent's extras.
 */
package ce.zshop.activity;

import android.os.Bundle;

import ce.framework.web.core.JSWebView;
import ce.framework.web.core.JSWebViewClient;
import ce.zhoutie.R;
import ce.zshop.base.Constant;

/**
 * 支付结果页
 */
public class PayResultActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);

		JSWebView webView = (JSWebView) findViewById(R.id.webview);
		webView.setWebViewClient(new JSWebViewClient(webView));
		Bundle extras = getIntent().getExtras();
		// Code "-2" loads the given cancelUrl as it is. The intent must carry extras, or getExtras
		// returns null here.
		if ("-2".equals(extras.getString("code"))) {
			webView.loadUrl(extras.getString("cancelUrl"));
		} else {
			// orderId and sf are joined with '&', so PAY_RESULT must already end in a query
			// string.
			webView.loadUrl(getAndroidApplication().getDoamin() + Constant.URL.PAY_RESULT + "&orderId="
					+ extras.getString("orderId") + "&sf=" + extras.getString("sf"));
		}
	}
}
