// Stand-in for the SwiftPass payment SDK's SignUtils.
package com.switfpass.pay.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class SignUtils {

	/** Appends the non-empty entries, sorted by key, as key=value joined by &amp;. */
	public static void buildPayParams(StringBuilder sb, Map<String, String> params, boolean encoding) {
		String sep = "";
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			String value = e.getValue();
			if (value == null || value.isEmpty()) {
				continue;
			}
			sb.append(sep).append(e.getKey()).append('=')
					.append(encoding ? URLEncoder.encode(value, StandardCharsets.UTF_8) : value);
			sep = "&";
		}
	}
}
