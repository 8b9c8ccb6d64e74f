/*
 * Fetches a URL with a plain GET and returns its body decoded as UTF-8. Any non-200 answer and any
 * exception become null.
 */
package com.libVigame.base;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class HttpUtil {
	private static final int TIMEOUT_MILLIS = 10000;

	/** GETs url: the body as a String, null on any failure. */
	public static String get(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads in 4096-byte chunks until read returns -1 at the end of the stream.
			for (int n; (n = input.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			input.close();
			return new String(body.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		} finally {
			// This runs on every path, including the early null for a non-200 code, so the
			// connection is always released.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
