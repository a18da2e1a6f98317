// Stand-in for the WeChat SDK's factory (payment service not served here): no payment can be made,
// so every intent is answered with a pay response (type 5) that says unpaid (errCode -1).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
	public static final int PAY_TYPE = 5;
	public static final int UNPAID = -1;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				// The intent and appId are ignored, and every call reports an unpaid pay answer at
				// once. The SDK's handleIntent instead reads the answer out of an intent sent by
				// WeChat and returns false for other intents.
				handler.onResp(new BaseResp(PAY_TYPE, UNPAID));
				return true;
			}
		};
	}
}
