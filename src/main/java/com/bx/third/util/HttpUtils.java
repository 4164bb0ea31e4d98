package com.bx.third.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpUtils {
	/**
	 * POSTs the body and returns the answer's bytes, or an empty array when the request fails. The
	 * body holds UTF-8 bytes as ISO-8859-1 characters (see WXPayHelper.toXml), so those bytes are sent.
	 */
	public static byte[] post(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("ISO-8859-1"));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int len = in.read(buf); len != -1; len = in.read(buf)) {
				answer.write(buf, 0, len);
			}
			in.close();
			return answer.toByteArray();
		} catch (Exception e) {
			Log.e("HttpUtils", "post " + url + " failed: " + e);
			return new byte[0];
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
