// Stand-in for the WeChat SDK's API interface (payment service not served here).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/**
 * Only handleIntent is declared here; the SDK interface also declares registerApp, sendReq and
 * more.
 */
public interface IWXAPI {

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
