/*
 * Requests a prepay order from the pay gateway on a background thread and, on success, hands the
 * returned token to PayPlugin.unifiedAppPay. onPreExecute shows a progress dialog. doInBackground
 * builds a signed GET URL from getParams and parses the reply as JSON. onPostExecute dismisses the
 * dialog, then either starts payment or shows a failure toast. Both outcomes report an
 * ON_WX_PREPAY_RESP event through RMEvent, and success also stores the app id and order id in
 * RMAPIFactory's static fields.
 */
package com.selravio.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;
import com.switfpass.pay.utils.MD5;
import com.switfpass.pay.utils.SignUtils;
import com.switfpass.pay.utils.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The constructor sets the order fields once, and both the UI thread and the worker thread read
 * them; as an AsyncTask, each instance can be executed only once.
 */
class GetPrepayIdTask extends AsyncTask<Void, Void, JSONObject> {

	private static final String TAG = "GetPrepayIdTask";
	private static final boolean DEBUG = true;

	private Activity activity;
	private ProgressDialog dialog;

	private String body;
	private String detail;
	private String totalFee;
	private String outTradeNo;
	private String notifyUrl;
	private String attach;

	public GetPrepayIdTask(Activity activity, String body, String detail, String totalFee, String outTradeNo,
			String attach, String notifyUrl) {
		this.activity = activity;
		this.body = body;
		this.detail = detail;
		this.totalFee = totalFee;
		this.outTradeNo = outTradeNo;
		this.notifyUrl = notifyUrl;
		this.attach = attach;
	}

	@Override
	protected void onPreExecute() {
		dialog = ProgressDialog.show(activity, "提示", "正在获取预支付订单...");
	}

	/**
	 * A reply counts as success only when return_code is 0 and payParam is present. A missing
	 * return_code defaults to -1, so that reply takes the failure path with return_msg as the
	 * reason.
	 */
	@Override
	protected void onPostExecute(JSONObject obj) {
		if (dialog != null) {
			dialog.dismiss();
		}

		int code = -1;
		String reason = null;

		if (obj != null) {
			reason = obj.optString("return_msg");
			code = obj.optInt("return_code", -1);
			if (code == 0) {
				JSONObject payParam = obj.optJSONObject("payParam");
				if (payParam != null) {
					String appId = payParam.optString("app_id");
					String tradeNo = obj.optString("orderId");

					// These static fields are written before the payment starts, so they already
					// hold this order's values when the payment flow begins.
					RMAPIFactory.wxAppId = appId;
					RMAPIFactory.tradeNo = tradeNo;

					RequestMsg msg = new RequestMsg();
					msg.setTokenId(payParam.optString("token_id"));
					msg.setTradeType(MainApplication.WX_APP_TYPE);
					msg.setAppId(appId);

					PayPlugin.unifiedAppPay(activity, msg);

					RMEvent.onEvent(activity, RMEvent.ON_WX_PREPAY_RESP, code, reason, outTradeNo, tradeNo);
					return;
				} else {
					// Here code stays 0 but the reason is replaced, so the failure event reports
					// code 0 together with a format error message.
					reason = "服务器返回格式异常";
				}
			} 
		}

		// A null reply leaves reason null and code -1 and gives the bare failure text. Otherwise
		// the server or format message is appended to that text.
		if (TextUtils.isEmpty(reason)) {
			reason = "获取预下单失败";
		} else {
			reason = String.format("获取预下单失败，原因%s", reason);
		}
		Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();

		RMEvent.onEvent(activity, RMEvent.ON_WX_PREPAY_RESP, code, reason, outTradeNo, null);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		// Returns null both for an empty body and for JSON that fails to parse, and onPostExecute
		// handles the two cases the same way.
		String url = String.format("http://%s/%s", RMAPIFactory.hostName, "thirdPay/pay/gateway");
		url = RMUtils.buildPayUrl(url, getParams(), true);

		log(TAG, "doInBackground, url = " + url);

		byte[] buf = Util.httpGet(url);
		if (buf == null || buf.length == 0) {
			return null;
		}
		String content = new String(buf);
		log(TAG, "doInBackground, content = " + content);

		try {
			return new JSONObject(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only appId, totalFee and timeStamp are signed, and the other parameters are sent unsigned.
	 * The same timeStamp string is both sent and signed.
	 */
	private Map<String, String> getParams() {
		String timeStamp = String.valueOf(System.currentTimeMillis());

		Map<String, String> packageParams = new HashMap<String, String>();
		packageParams.put("appId", RMAPIFactory.appId);
		packageParams.put("partnerId", RMAPIFactory.partnerId);
		packageParams.put("channelOrderId", outTradeNo);
		packageParams.put("totalFee", totalFee);
		packageParams.put("body", body);
		packageParams.put("detail", detail);
		packageParams.put("attach", attach);
		packageParams.put("notifyUrl", notifyUrl);
		packageParams.put("platform", "1");
		packageParams.put("sdkVersion", "1.0.0.1");
		packageParams.put("clientIp", RMAPIFactory.IP);
		packageParams.put("deviceName", Build.MODEL);
		packageParams.put("deviceCode", Build.VERSION.RELEASE);

		// One try covers every device lookup. If an earlier call throws, for example a
		// SecurityException for a missing permission, the later identifiers are skipped but the
		// request is still sent.
		try {
			TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager != null) {
				packageParams.put("imei", manager.getDeviceId());
				packageParams.put("imsi", manager.getSubscriberId());
				packageParams.put("iccid", manager.getSimSerialNumber());
			}

			WifiManager wifiMgr = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = (wifiMgr == null ? null : wifiMgr.getConnectionInfo());
			if (info != null) {
				packageParams.put("macAddress", info.getMacAddress());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		packageParams.put("version", "2.0");
		packageParams.put("payType", "1000");
		packageParams.put("timeStamp", timeStamp);

		Map<String, String> signParams = new HashMap<String, String>();
		signParams.put("appId", RMAPIFactory.appId);
		signParams.put("totalFee", totalFee);
		signParams.put("timeStamp", timeStamp);
		String sign = createSign(RMAPIFactory.signKey, signParams);

		packageParams.put("sign", sign);

		return packageParams;
	}

	@SuppressLint("DefaultLocale")
	private String createSign(String signKey, Map<String, String> packageParams) {
		StringBuilder sb = new StringBuilder(10 * (packageParams.size() + 1));
		SignUtils.buildPayParams(sb, packageParams, false);
		sb.append("&key=").append(signKey);
		return MD5.md5s(sb.toString()).toUpperCase();
	}

	/**
	 * Sends messages, including the full request URL and the reply, to logcat only while DEBUG is
	 * true.
	 */
	private void log(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, msg);
		}
	}
}
