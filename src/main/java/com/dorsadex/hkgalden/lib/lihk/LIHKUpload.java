package com.dorsadex.hkgalden.lib.lihk;

import java.io.File;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

/**
 * What the three image uploaders share: the picked file goes to the host's /upload as a
 * multipart form, and the host answers with the image's URL.
 */
abstract class LIHKUpload {
	private final String mHost;
	private String mFilePath = "";

	LIHKUpload(String host) {
		mHost = host;
	}

	public void _uploadFile(String filePath) {
		mFilePath = filePath;
	}

	/**
	 * The text to insert into the post, [img]URL[/img], or "LIHKError" when the upload fails.
	 */
	public String uploadFile() {
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("file", new FileBody(new File(String.valueOf(mFilePath))));
		HttpPost httpost = new HttpPost(mHost + "/upload");
		httpost.setEntity(entity);
		String url = LIHKDefaultHttpClient.execute(httpost).trim();
		if (!url.startsWith("http://")) return "LIHKError";
		return "[img]" + url + "[/img]";
	}
}
