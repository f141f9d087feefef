// Stand-in for the SwiftPass payment SDK's PayPlugin, a payment service: it logs what it is handed
// and takes no payment. An app links the real SDK in its place.
package com.switfpass.pay.activity;

import android.app.Activity;
import android.util.Log;

import com.switfpass.pay.bean.RequestMsg;

public class PayPlugin {

	public static void unifiedAppPay(Activity activity, RequestMsg msg) {
		Log.i("PayPlugin", "unifiedAppPay, tokenId = " + msg.getTokenId() + ", tradeType = " + msg.getTradeType()
				+ ", appId = " + msg.getAppId());
	}
}
