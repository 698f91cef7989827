package com.dorsadex.hkgalden.connector;

import com.dorsadex.hkgalden.lib.lihk.Utils;
import com.dorsadex.hkgalden.service.LIHKDirectAPI;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M_Page {

    /**
     * The topic's number of replies, read from the "count" of its first page; 0 when it can't be had.
     */
    public int run(String topicID) {
        Matcher matcher = Pattern.compile("\\\"count\\\":\\\"(\\d+)\\\"").matcher(LIHKDirectAPI.get(null, "/f/t?id=" + topicID + "&ofs=1"));
        if (matcher.find()) return Math.max(0, Utils.parseInt(matcher.group(1)));
        return 0;
    }
}
