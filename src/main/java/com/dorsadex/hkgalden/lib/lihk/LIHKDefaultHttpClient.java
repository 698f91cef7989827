package com.dorsadex.hkgalden.lib.lihk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Posts form data to a URL and returns the answer's body, or "LIHKError" when the request fails;
 * never null.
 */
public class LIHKDefaultHttpClient {
	private String mURL = "";
	private List<NameValuePair> mPostData = new ArrayList<NameValuePair>();

	public void _setURL(String url) {
		mURL = url;
	}

	public void _setPostData(List<NameValuePair> postData) {
		mPostData = postData;
	}

	public String run() {
		try {
			HttpPost httpost = new HttpPost(mURL);
			httpost.setEntity(new UrlEncodedFormEntity(mPostData, "UTF-8"));
			return execute(httpost);
		} catch (Exception e) {
			e.printStackTrace();
			return "LIHKError";
		}
	}

	/**
	 * Sends the request with the app's timeouts (30 s to connect, 10 s to read). The body of a
	 * 200 answer, else "LIHKError".
	 */
	public static String execute(HttpUriRequest request) {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		try {
			HttpResponse response = new DefaultHttpClient(httpParams).execute(request);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() == 200) return body;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "LIHKError";
	}
}
