/*
 * HTTP client over HttpURLConnection: a GET when there is no body and a form POST when there is,
 * both with 10-second connect and read timeouts, returning the reply as UTF-8 text.
 */
package com.melmevel.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SeldatroHttp {

	private static final int TIMEOUT = 10000;

	public static String readStream(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			// Each line gets a trailing newline, so a one-line reply ok comes back as "ok\n"; JSON
			// parsing skips that whitespace.
			sb.append(line).append('\n');
		}
		reader.close();
		return sb.toString();
	}

	public static String get(String url) throws IOException {
		return request(url, null);
	}

	public static String post(String url, String body) throws IOException {
		return request(url, body);
	}

	// Sends a form body when one is given; any answer but 2xx is an IOException
	private static String request(String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Integer division groups status codes: 204/100 is 2 and passes, while 404/100 is 4
			// and throws.
			if (conn.getResponseCode() / 100 != 2) {
				throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
			}
			return readStream(conn.getInputStream());
		} finally {
			// Runs in finally, so the connection is released after a non-2xx error too.
			conn.disconnect();
		}
	}
}
