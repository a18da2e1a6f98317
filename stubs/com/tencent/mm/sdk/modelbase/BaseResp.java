// Stand-in for the WeChat SDK's response type (payment service not served here): a response of a type with an errCode.
package com.tencent.mm.sdk.modelbase;

/**
 * This class is concrete with a type passed to the constructor. In the SDK it is abstract,
 * subclasses fix getType, and it also carries errStr.
 */
public class BaseResp {
	public int errCode;
	private final int type;

	public BaseResp(int type, int errCode) {
		this.type = type;
		this.errCode = errCode;
	}

	public int getType() {
		return type;
	}
}
