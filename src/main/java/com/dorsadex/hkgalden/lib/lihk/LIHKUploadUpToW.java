package com.dorsadex.hkgalden.lib.lihk;

/**
 * Uploads a picture to the UpToW image host.
 */
public class LIHKUploadUpToW extends LIHKUpload {
	public LIHKUploadUpToW() {
		super("http://upload.uptow.example");
	}
}
