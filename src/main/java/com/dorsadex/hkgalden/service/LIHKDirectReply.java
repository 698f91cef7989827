package com.dorsadex.hkgalden.service;

import android.content.Context;

/**
 * Posts a reply to a topic with the given account; sendService uses the one instance.
 */
public class LIHKDirectReply {
	private static LIHKDirectReply sInstance;
	private Context mContext;
	private String mUsername, mPassword, mFormid, mMessage;

	public static synchronized LIHKDirectReply getInstance(Context context) {
		if (sInstance == null) sInstance = new LIHKDirectReply();
		sInstance.mContext = context;
		return sInstance;
	}

	/**
	 * title and page name the reply's notification in sendService; the forum needs neither.
	 */
	public void setVar(String username, String password, String formid, String title, String message, String page) {
		mUsername = username;
		mPassword = password;
		mFormid = formid;
		mMessage = message;
	}

	/**
	 * "LIHKOK" when the reply is posted, "登入失敗" when the login is refused, else the forum's
	 * error text, or "LIHKError" when the request fails.
	 */
	public String run() {
		return LIHKDirectAPI.outcome(LIHKDirectAPI.send(mContext, mUsername, mPassword, "/f/r", "id", mFormid, "content", mMessage));
	}
}
