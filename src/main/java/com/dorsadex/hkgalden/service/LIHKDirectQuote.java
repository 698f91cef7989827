package com.dorsadex.hkgalden.service;

import android.content.Context;

/**
 * Fetches the text of a post to quote: reply ID "0" is the topic's first post.
 */
public class LIHKDirectQuote {
	private Context mContext;
	private String mTopicID, mReplyID;

	public LIHKDirectQuote(Context context) {
		mContext = context;
	}

	public void setQuote(String topicID, String replyID) {
		mTopicID = topicID;
		mReplyID = replyID;
	}

	/**
	 * [quote]text[/quote], or 引用失敗 when the text can't be had.
	 */
	public String run() {
		String content = LIHKDirectAPI.field(LIHKDirectAPI.get(mContext, "/f/q?id=" + mTopicID + "&rid=" + mReplyID), "content");
		if (content.equals("")) return "引用失敗";
		return "[quote]" + content + "[/quote]";
	}
}
