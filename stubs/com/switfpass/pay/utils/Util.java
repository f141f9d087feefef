// Stand-in for the SwiftPass payment SDK's HTTP helper: a real GET.
package com.switfpass.pay.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util {

	/** The body of a GET, or null when it fails or the status isn't 2xx. */
	public static byte[] httpGet(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (conn.getResponseCode() / 100 != 2) {
					return null;
				}
				try (InputStream in = conn.getInputStream()) {
					return in.readAllBytes();
				}
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
