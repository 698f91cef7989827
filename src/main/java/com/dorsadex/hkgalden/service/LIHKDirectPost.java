package com.dorsadex.hkgalden.service;

import android.content.Context;

/**
 * Posts a new topic to a channel with the given account.
 */
public class LIHKDirectPost {
	private Context mContext;
	private String mUsername, mPassword, mTitle, mContent, mChannel;

	public LIHKDirectPost(Context context) {
		mContext = context;
	}

	public void setVar(String username, String password, String title, String content, String channel) {
		mUsername = username;
		mPassword = password;
		mTitle = title;
		mContent = content;
		mChannel = channel;
	}

	/**
	 * "LIHKOK" when the topic is posted, else the forum's error text, or "LIHKError" when the
	 * request fails.
	 */
	public String run() {
		return LIHKDirectAPI.outcome(LIHKDirectAPI.send(mContext, mUsername, mPassword, "/f/pt", "ident", mChannel, "title", mTitle, "content", mContent));
	}
}
