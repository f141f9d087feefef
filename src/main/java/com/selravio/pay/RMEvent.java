/*
 * Sends a payment event to the data sync endpoint on a new thread, so a caller on the UI thread
 * never waits on the network. The request carries the order ids, the result code and message, the
 * device model and identifiers, and the local client time. The reply is ignored.
 */
package com.selravio.pay;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.switfpass.pay.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class RMEvent {

	static final String ON_WX_PREPAY_RESP = "on_wx_prepay_resp";
	static final String ON_WX_PAY_RESP = "on_wx_pay_resp";

	/**
	 * tradeNo is null after a failed prepay, and orderId is then put into the map as null. Each
	 * call starts its own thread, and errors never reach the caller.
	 */
	static void onEvent(final Context context, final String eventId, final int code, final String data,
			final String outTradeNo, final String tradeNo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("appId", RMAPIFactory.appId);
				params.put("partnerId", RMAPIFactory.partnerId);
				params.put("channelOrderId", outTradeNo);
				params.put("orderId", tradeNo);

				params.put("platform", "1");
				params.put("sdkVersion", "1.0.0.1");
				params.put("deviceName", Build.MODEL);
				params.put("deviceCode", Build.VERSION.RELEASE);

				// One try covers both lookups, so if a telephony call throws, the MAC address is
				// skipped too.
				try {
					TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					if (manager != null) {
						params.put("imei", manager.getDeviceId());
						params.put("imsi", manager.getSubscriberId());
						params.put("iccid", manager.getSimSerialNumber());
					}

					WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo info = (wifiMgr == null ? null : wifiMgr.getConnectionInfo());
					if (info != null) {
						params.put("macAddress", info.getMacAddress());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A new formatter is created on each run. It uses the default locale and time zone
				// and yields 14 digits.
				params.put("clientTime", new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()));

				params.put("eventId", eventId);
				params.put("payResult", String.valueOf(code));
				params.put("payResultMsg", data);

				String url = String.format("http://%s/%s", RMAPIFactory.hostName, "DataSync/pt/clientSync");
				url = RMUtils.buildPayUrl(url, params, true);
				Util.httpGet(url);
			}
		}).start();
	}
}
