/*
 * Builds a GET URL from a base URL, a '?' and the SDK's sorted key=value query string.
 */
package com.selravio.pay;

import com.switfpass.pay.utils.SignUtils;

import java.util.Map;

class RMUtils {

	static String buildPayUrl(String url, Map<String, String> params, boolean encoding) {
		StringBuilder sb = new StringBuilder(url).append('?');
		SignUtils.buildPayParams(sb, params, encoding);
		return sb.toString();
	}
}
