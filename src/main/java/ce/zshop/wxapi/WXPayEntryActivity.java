/*
 * Receives WeChat payment results and forwards them to PayResultActivity. An IWXAPI instance is
 * given the launching intent and any later intent through handleIntent, which calls back onResp.
 * For payment responses, the error code chooses one of three bundles, and the result screen starts
 * after a 10 ms post. The order id and cancel URL come from static fields set by MyReceiver on a
 * "ce.zshop" broadcast. That broadcast has to arrive before the payment result, or those bundle
 * values are null.
 */
package ce.zshop.wxapi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import ce.zhoutie.R;
import ce.zshop.activity.PayResultActivity;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付回调
 *
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI api;
    /**
     * These fields are static so that MyReceiver, which has no reference to an activity instance,
     * can set values that any instance here reads.
     */
    private static String orderId;
    private static String cancelUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.pay_result);
		
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Keeps getIntent in step with the newest intent when the activity is reused instead of
		// recreated.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(final BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		
		// 5: 微信支付的回调类型
		if (resp.getType() == 5) {
			
		    // errCode 0 is success: sf "0", code "0" and the order id are sent.
		    if(resp.errCode == 0){
		    	final int delay = 10;
		    	// The Handler is bound to the looper of the thread calling onResp, which runs the
		    	// runnable after 10 ms.
		    	Handler handler = new Handler();
		    	Runnable r = new Runnable(){

					@Override
					public void run() {
						Intent i = new Intent(WXPayEntryActivity.this, PayResultActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("sf", "0");
						bundle.putString("orderId", orderId);
						bundle.putString("code", "0");
						i.putExtras(bundle);
						startActivity(i);
					}
		    		
		    	};
		    	handler.postDelayed(r, delay);
			}else if(resp.errCode == -2){
				final int delay = 10;
		    	Handler handler = new Handler();
		    	Runnable r = new Runnable(){

					@Override
					public void run() {
						Intent i = new Intent(WXPayEntryActivity.this, PayResultActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("code", "-2");
						bundle.putString("cancelUrl", cancelUrl);
						i.putExtras(bundle);
						startActivity(i);
					}
		    		
		    	};
		    	handler.postDelayed(r, delay);
			}else{
				final int delay = 10;
		    	Handler handler = new Handler();
		    	Runnable r = new Runnable(){

					@Override
					public void run() {
						Intent i = new Intent(WXPayEntryActivity.this, PayResultActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("sf", "1");
						bundle.putString("orderId", orderId);
						bundle.putString("code", "-1");
						i.putExtras(bundle);
						startActivity(i);
					}
		    		
		    	};
		    	handler.postDelayed(r, delay);
			}
		}
	}
	
	public static class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only this action is handled. Each broadcast overwrites both fields, so the latest
			// one wins, and an extra missing from it sets its field to null.
			if("ce.zshop".equals(intent.getAction())){
				orderId = intent.getExtras().getString("orderId");
				cancelUrl = intent.getExtras().getString("cancelUrl");
				System.out.println("orderid======="+orderId);
			}
		}

	}
}
