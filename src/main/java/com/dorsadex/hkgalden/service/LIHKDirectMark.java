package com.dorsadex.hkgalden.service;

import android.content.Context;

/**
 * Rates a topic with the given account: mark "1" is 正評, "2" is 負評.
 */
public class LIHKDirectMark {
	private Context mContext;
	private String mUsername, mPassword, mTopicID, mMark;

	public LIHKDirectMark(Context context) {
		mContext = context;
	}

	public void setVar(String username, String password, String topicID, String mark) {
		mUsername = username;
		mPassword = password;
		mTopicID = topicID;
		mMark = mark;
	}

	/**
	 * A message for a toast: the topic's new counts, the forum's error text, or 評分失敗 when the
	 * request fails.
	 */
	public String run() {
		String answer = LIHKDirectAPI.send(mContext, mUsername, mPassword, "/f/m", "id", mTopicID, "mark", mMark);
		String outcome = LIHKDirectAPI.outcome(answer);
		if (outcome.equals("LIHKOK"))
			return "評分成功（正評 " + LIHKDirectAPI.field(answer, "good") + "，負評 " + LIHKDirectAPI.field(answer, "bad") + "）";
		if (outcome.equals("LIHKError")) return "評分失敗";
		return outcome;
	}
}
