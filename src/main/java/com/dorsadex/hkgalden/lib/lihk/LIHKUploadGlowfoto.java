package com.dorsadex.hkgalden.lib.lihk;

/**
 * Uploads a picture to the Glowfoto image host.
 */
public class LIHKUploadGlowfoto extends LIHKUpload {
	public LIHKUploadGlowfoto() {
		super("http://upload.glowfoto.example");
	}
}
