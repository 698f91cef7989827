package com.dorsadex.hkgalden.lib.lihk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL with GET and returns the body as UTF-8 text, or "LIHKError" when the request
 * fails; never null.
 */
public class LIHKHttpURLConnection {
	private String mURL = "";

	public void _setURL(String url) {
		mURL = url;
	}

	public String run() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mURL).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "LIHKError";
		}
	}
}
