package com.dorsadex.hkgalden.connector;

import android.content.Context;

import com.dorsadex.hkgalden.lib.lihk.Utils;
import com.dorsadex.hkgalden.service.LIHKDirectAPI;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class API_Topics {

    /**
     * One page (20 topics) of a channel from the forum API, as topicList reads it: an optional
     * <notice>HTML</notice>, then one <item>ID<split>title<split>member<split>ctime<split>lr_time<split>replies<split>rate</item>
     * a topic; "LIHKError" when the request fails. The server setting is not used by the API.
     */
    public String run(Context context, String channel, String page, String server) {
        String strRet = LIHKDirectAPI.get(context, "/f/l?ident=" + channel + "&ofs=" + page);
        if (!strRet.contains("\"topics\":[")) return "LIHKError";

        String output = "";
        String notice = LIHKDirectAPI.field(strRet, "notice");
        if (!notice.equals("")) output += "<notice>" + notice + "</notice>";

        strRet = Utils.UnicodeToString(strRet);
        String regex = "\\{\\\"id\\\":\\\"(\\d+)\\\",\\\"title\\\":\\\"(.*?)\\\",\\\"uname\\\":\\\"(.*?)\\\",\\\"ctime\\\":\\\"(.*?)\\\",\\\"lr_time\\\":\\\"(.*?)\\\",\\\"count\\\":\\\"(\\d+)\\\",\\\"rate\\\":\\\"(-?\\d+)\\\"\\}";
        Matcher matcher = Pattern.compile(regex).matcher(strRet);
        while (matcher.find()) {
            // Escaped characters (\" and \\) are shown as themselves.
            output += "<item>" + matcher.group(1) + "<split>" + matcher.group(2).replaceAll("\\\\(.)", "$1") + "<split>" + matcher.group(3).replaceAll("\\\\(.)", "$1")
                    + "<split>" + matcher.group(4) + "<split>" + matcher.group(5) + "<split>" + matcher.group(6) + "<split>" + matcher.group(7) + "</item>";
        }
        return output;
    }
}
