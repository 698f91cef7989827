package com.dorsadex.hkgalden.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorsadex.hkgalden.lib.lihk.LIHKDefaultHttpClient;
import com.dorsadex.hkgalden.lib.lihk.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

/**
 * The forum API steps that the connector and LIHKDirect classes share: requests with the API
 * headers, the login that stores an account's user key, and reading fields of a JSON answer.
 */
public final class LIHKDirectAPI {
	private static final String API = "https://api.hkgalden.com";

	/**
	 * GET of a forum API path, with the user key of setting_account_1 when a context is given (as
	 * API_Content sends it). The answer, or "LIHKError" when the request fails.
	 */
	public static String get(Context context, String path) {
		String key = "";
		if (context != null) {
			SharedPreferences prefs = prefs(context);
			key = prefs.getString(keyName(prefs.getString("setting_account_1", "")), "");
		}
		return request(new HttpGet(API + path), key);
	}

	/**
	 * A write for the account: logs in first when no user key is stored for it, then posts the
	 * form (name, value, name, value...) with the key. The JSON answer, "登入失敗" when the login
	 * is refused, or "LIHKError" when a request fails.
	 */
	static String send(Context context, String account, String password, String path, String... form) {
		SharedPreferences prefs = prefs(context);
		String key = prefs.getString(keyName(account), "");
		if (key.equals("")) {
			String login = post("/u/login", "", "username", account, "password", password);
			if (login.equals("LIHKError")) return login;
			key = field(login, "userkey");
			if (key.equals("")) return "登入失敗";
			prefs.edit().putString(keyName(account), key).commit();
		}
		return post(path, key, form);
	}

	/**
	 * "LIHKOK" when the answer reports success, else its error text; an answer that is not JSON
	 * ("LIHKError", "登入失敗") is returned as it is.
	 */
	static String outcome(String answer) {
		if (answer.contains("\"success\":true")) return "LIHKOK";
		String error = field(answer, "error");
		return error.equals("") ? answer : error;
	}

	/**
	 * The string value of a field in a JSON answer, with its escapes undone; "" when missing.
	 */
	public static String field(String json, String name) {
		Matcher matcher = Pattern.compile("\"" + name + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		if (!matcher.find()) return "";
		Matcher escape = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(matcher.group(1));
		StringBuffer value = new StringBuffer();
		while (escape.find()) {
			String e = escape.group(1);
			String c = e.length() > 1 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16)) : e.equals("n") ? "\n" : e;
			escape.appendReplacement(value, Matcher.quoteReplacement(c));
		}
		escape.appendTail(value);
		return value.toString();
	}

	private static String post(String path, String key, String... form) {
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		for (int i = 0; i + 1 < form.length; i += 2) {
			postData.add(new BasicNameValuePair(form[i], form[i + 1]));
		}
		HttpPost httpost = new HttpPost(API + path);
		try {
			httpost.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
		} catch (Exception e) {
			return "LIHKError";
		}
		return request(httpost, key);
	}

	private static String request(HttpRequestBase request, String key) {
		request.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36");
		request.setHeader("X-GALAPI-KEY", "YOUR_GALAPI_KEY");
		request.setHeader("X-GALUSER-KEY", key);
		return LIHKDefaultHttpClient.execute(request);
	}

	/** The preference that holds the account's user key, where API_Content reads it. */
	private static String keyName(String account) {
		return "X-GALUSER-KEY-" + Utils.md5(account);
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}
}
