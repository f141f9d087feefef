/*
 * Keeps the gateway settings and the last prepay answer in static fields that all calls share, so
 * the settings must be set before pay and only one order is tracked at a time. pay hands its
 * arguments to GetPrepayIdTask and returns before the gateway answers.
 */
package com.selravio.pay;

import android.app.Activity;
import android.content.Context;

public class RMAPIFactory {

	/** Settings that the app fills in before it calls pay. */
	public static String appId;
	public static String partnerId;
	/** The merchant's sign key, issued by the gateway. */
	public static String signKey;
	/** The gateway's host[:port]. */
	public static String hostName;
	/** Sent to the gateway as clientIp. */
	public static String IP;

	/** Set by GetPrepayIdTask from the gateway's answer. */
	public static String wxAppId;
	public static String tradeNo;

	public static void pay(Activity activity, String body, String detail, String totalFee, String outTradeNo,
			String attach, String notifyUrl) {
		new GetPrepayIdTask(activity, body, detail, totalFee, outTradeNo, attach, notifyUrl).execute();
	}

	public static void onWxPayResp(Context context, int code, String msg, String outTradeNo) {
		// tradeNo is whatever the latest prepay answer stored, so if a second pay ran in between,
		// a result for the first order goes out with the second order's number.
		RMEvent.onEvent(context, RMEvent.ON_WX_PAY_RESP, code, msg, outTradeNo, tradeNo);
	}
}
