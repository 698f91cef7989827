package com.dorsadex.hkgalden.lib.lihk;

/**
 * Uploads a picture to the EService image host.
 */
public class LIHKUploadEService extends LIHKUpload {
	public LIHKUploadEService() {
		super("http://upload.eservice.example");
	}
}
