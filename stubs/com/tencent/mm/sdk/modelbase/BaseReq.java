// Stand-in for the WeChat SDK's request type (payment service not served here); the app only receives it.
package com.tencent.mm.sdk.modelbase;

/**
 * An empty concrete class here, while the SDK's BaseReq is abstract with request fields.
 */
public class BaseReq {
}
