package com.dorsadex.hkgalden.lib.lihk;

import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	/**
	 * Reads the first run of digits in s, so "25" and "page 3" both parse; -1 when there is none.
	 */
	public static int parseInt(String s) {
		Matcher matcher = Pattern.compile("\\d+").matcher(s == null ? "" : s);
		try {
			if (matcher.find()) return Integer.parseInt(matcher.group());
		} catch (NumberFormatException e) {
		}
		return -1;
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of s.
	 */
	public static String md5(String s) {
		StringBuilder hex = new StringBuilder();
		try {
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
		} catch (Exception e) {
		}
		return hex.toString();
	}

	/**
	 * Turns each \\uXXXX escape into its character. Other escapes, such as \\n and \\", stay as
	 * they are, since the content parsers read them in that form.
	 */
	public static String UnicodeToString(String s) {
		Matcher matcher = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(s);
		StringBuffer output = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(output, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(matcher.group(1), 16))));
		}
		matcher.appendTail(output);
		return output.toString();
	}

	/**
	 * Counts the non-overlapping occurrences of sub in s.
	 */
	public static int countMatches(String s, String sub) {
		int count = 0;
		if (sub.length() == 0) return 0;
		for (int i = s.indexOf(sub); i >= 0; i = s.indexOf(sub, i + sub.length())) {
			count++;
		}
		return count;
	}
}
