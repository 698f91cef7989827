/*
 * Fetches one page of a forum thread from a remote JSON API and turns it into a self-contained
 * HTML page for an Android web view. getContent performs the HTTP GET and saves the Context that
 * toHtml and FormatContent later read, so it must run before toHtml. toHtml pulls the topic and
 * replies out of the raw response text with regular expressions rather than a JSON parser. It
 * converts each post's BBCode through FormatContent, after BadWord when the filter setting is on,
 * and wraps the posts with page bars, styles and scripts whose click handlers call methods on a
 * window.android bridge. toGallery separately lists the image URLs found in the same raw text.
 */
package com.dorsadex.hkgalden.connector;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dorsadex.hkgalden.lib.lihk.LIHKSettings;
import com.dorsadex.hkgalden.lib.lihk.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Holds the display settings that toHtml loads and FormatContent reads, plus the Context saved by
 * getContent, so one instance carries this state between calls.
 */
public class API_Content {
    /**
     * Image mode from "setting_loadimage": "load_icon" and "load_none" turn post images into
     * tap-to-load links, while "load_pic" and "load_none" suppress emoticon images; any other
     * value, such as the default "load_all", shows both.
     */
    String LoadImage = "";
    /**
     * AniIcon picks the faces_ani asset folder over faces for emoticons; HKGFilter sends post text
     * through BadWord before formatting.
     */
    boolean AniIcon, HKGFilter;
    Context mContext;

    /**
     * Returns the response body, decoded as UTF-8 and passed through Utils.UnicodeToString, or an
     * empty string if the request or the read fails; cid and start go into the query as given,
     * with start as the ofs value.
     */
    public String getContent(Context context, String cid, String start) {
        // Saved here because toHtml and FormatContent read preferences through mContext, so this
        // call must come first on the same instance.
        mContext = context;
        String strRet = "";
        String uriAPI = "https://api.hkgalden.com/f/t?id=" + cid + "&ofs=" + start;

        HttpParams httpParams = new BasicHttpParams();
        // A 30-second connect timeout and a 10-second socket read timeout, both in milliseconds.
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);

        DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
        HttpGet httpget = new HttpGet(uriAPI);
        httpget.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36");
        httpget.setHeader("X-GALAPI-KEY", "YOUR_GALAPI_KEY");
        // The per-user key is stored under "X-GALUSER-KEY-" followed by Utils.md5 of the saved
        // "setting_account_1" name, so each account keeps its own key; with nothing stored, the
        // header is sent empty. FormatContent repeats this lookup to decide how hide tags render.
        httpget.setHeader("X-GALUSER-KEY", PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("X-GALUSER-KEY-" + Utils.md5(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("setting_account_1", "")), ""));

        try {
            // Any exception leaves strRet empty; toHtml then finds no posts in it and shows its
            // failure message.
            strRet = Utils.UnicodeToString(EntityUtils.toString(httpclient.execute(httpget).getEntity(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strRet;
    }

    /**
     * Joins the URLs of all [img] tags, each prefixed by "<item>", so two images a and b give
     * "<item>a<item>b"; with no images the result is an empty string.
     */
    public String toGallery(String start, String strRet) {
        String output = "";
        // Group 1 is the URL from an http or ftp scheme up to the next "[" character, so a URL
        // cannot contain "[".
        Pattern pattern = Pattern.compile("(?i)\\[img\\]((http|ftp)+(s)?:\\/\\/[^\\[]*)\\[\\/img\\]");
        Matcher matcher = pattern.matcher(strRet);
        while (matcher.find()) {
            output = output + "<item>" + matcher.group(1);
        }
        return output;
    }

    /**
     * Builds the full page for page number start. It reads display settings into the fields
     * FormatContent uses, renders the topic post only on page "1", then adds every reply, between
     * two copies of the page bar.
     */
    public String toHtml(String start, String strRet) {
        String Theme = LIHKSettings.getString(mContext, "setting_display_theme", "dark"), mSex, mainContent = "", mTitle = "";
        LoadImage = LIHKSettings.getString(mContext, "setting_loadimage", "load_all");
        AniIcon = LIHKSettings.getBoolean(mContext, "setting_animationicon", false);
        HKGFilter = LIHKSettings.getBoolean(mContext, "setting_filter", false);

        int mPage, mTotalPages = 0, mReply = 0;

        String regex, pagebar, output = "";
        Pattern pattern;
        Matcher matcher;

        //Get Topic content
        regex = "\\{\\\"id\\\":\\\"(\\d+)\\\",\\\"title\\\":\\\"(.*?)\\\",\\\"content\\\":\\\"(.*?)\\\",\\\"f_name\\\":\\\"(.*?)\\\",\\\"f_ident\\\":\\\"(.*?)\\\",\\\"uname\\\":\\\"(.*?)\\\",\\\"uid\\\":\\\"(\\d+)\\\",\\\"count\\\":\\\"(\\d+)\\\",\\\"tlock\\\":\\\"(\\d)\\\",\\\"ctime\\\":\\\"(.*?) (.*?)\\\",\\\"lr_time\\\":\\\"(.*?) (.*?)\\\",\\\"good\\\":\\\"(\\d+)\\\",\\\"bad\\\":\\\"(\\d+)\\\",\\\"gender\\\":\\\"(.*?)\\\",\\\"avatar\\\":\\\"(\\d+)\\\",\\\"avatarurl\\\":\\\"(.*?)\\\",\\\"badge\\\":\\\"(.*?)\\\"\\},";
        // The topic pattern needs the JSON keys in exactly this order with quoted values. Groups
        // used below: 2 title, 3 content, 6 user name, 7 user id, 8 reply count, 10 and 11 the two
        // halves of ctime, 14 and 15 the good and bad counts, 16 gender. If nothing matches, the
        // title stays empty and the reply count stays 0.
        pattern = Pattern.compile(regex);
        matcher = pattern.matcher(strRet);

        // Only the first match is used.
        if (matcher.find()) {
            mTitle = matcher.group(2);
            mReply = Utils.parseInt(matcher.group(8));
            // The title and reply count are read on every page, but the topic's own post is shown
            // only when start is exactly "1".
            if (start.equals("1")) {
                // Any gender other than "male", including an empty one, gets the sexF style.
                if (matcher.group(16).equals("male")) {
                    mSex = "M";
                } else {
                    mSex = "F";
                }
                String Content = matcher.group(3);
                // Filtering runs before FormatContent, so words are replaced in the raw BBCode
                // text.
                if (HKGFilter)
                    Content = FormatContent(BadWord(Content));
                else
                    Content = FormatContent(Content);
                mainContent += "<table width=\"100%\" cellspacing=\"0\" cellpadding=\"0\" class=\"post\">";
                // Clicking the name calls block(uid) in the page script to toggle this user's
                // divs, and reports the user to the bridge through blockuser; single quotes are
                // stripped from the name there so it stays inside the quoted script argument.
                mainContent += "<tr><td class=\"sex" + mSex + "\"><font onClick=\"block('" + matcher.group(7) + "'); window.android.blockuser('" + matcher.group(7) + "','" + TextUtils.htmlEncode(matcher.group(6).replaceAll("'", "")) + "');\">" + TextUtils.htmlEncode(matcher.group(6)) + "</font></td><td align=\"right\" class=\"time\">" + matcher.group(10) + " " + matcher.group(11) + "</td></tr>";
                mainContent += "<tr><td colspan=\"2\"><div class=\"content\" userid=\"" + matcher.group(7) + "\">" + Content;
                // The thumb images report votes through marking('1') for good and marking('2') for
                // bad, shown beside the current counts.
                mainContent += "<br><br><table cellspacing=\"5\" class=\"marktbl\"><tr><td><img src=\"file:///android_asset/faces/ThumbUp.gif\" onClick=\"javascript:window.android.marking('1')\" /></td><td>" + matcher.group(14) + "</td>";
                mainContent += "<td><img src=\"file:///android_asset/faces/ThumbDown.gif\" onClick=\"javascript:window.android.marking('2')\" /></td><td>" + matcher.group(15) + "</td></tr></table>";
                // The visible content div and the hidden "Show Blocked User" div share the userid
                // attribute, so block() swaps which one is shown. quoteReply('0') stands for the
                // topic post, while replies pass their r_id.
                mainContent += "<div class=\"quoteReply\"><a href=\"javascript:window.android.quoteReply('0')\">引用回覆</a></div></div><div class=\"content\" userid=\"" + matcher.group(7) + "\" style=\"text-align:center; display:none;\" onClick=\"block('" + matcher.group(7) + "'); window.android.blockuser('" + matcher.group(7) + "','" + TextUtils.htmlEncode(matcher.group(6).replaceAll("'", "")) + "');\">( Show Blocked User - " + TextUtils.htmlEncode(matcher.group(6)) + " )</div></td></tr>";
                mainContent += "</table>";
            }
        }
        pagebar = "<div class='topPages'><table width=\"100%\" cellspacing=\"0\" cellpadding=\"0\" class=\"post\"><tr>";
        mPage = Utils.parseInt(start);
        if (mReply < 0) mTotalPages = 0;
        else {
            // Rounds the reply count up to whole pages of 25: 60 replies give 60/25 = 2 by integer
            // division, plus 1 for the remainder of 10, so 3 pages; 50 replies give exactly 2.
            mTotalPages = (int) Math.floor(mReply / 25);
            if (mReply % 25 != 0) mTotalPages += 1;
        }
        boolean haveNext = false;
        // The next arrow shows only while pages remain after mPage; with 3 pages, page 2 has a
        // next arrow and page 3 does not.
        if (mTotalPages > mPage) haveNext = true;
        // Page 1 gets an empty cell instead of a back arrow; other pages call changePage with
        // mPage - 1.
        if (mPage != 1)
            pagebar += "<td width=\"30%\" align=\"left\" onclick=\"window.android.changePage(" + (mPage - 1) + ")\" style=\"padding-left:10px;padding-right:10px;\">&laquo;</td>";
        else
            pagebar += "<td width=\"30%\" align=\"left\" style=\"padding-left:10px;padding-right:10px;\">&nbsp;</td>";
        // Tapping the page label passes the reply count, not the page count, to the bridge's
        // pageSelector.
        pagebar += "<td align=\"center\" onclick=\"window.android.pageSelector(" + mReply + ")\">第 " + mPage + " 頁</td>";
        if (haveNext)
            pagebar += "<td width=\"30%\" align=\"right\" onclick=\"window.android.changePage(" + (mPage + 1) + ")\" style=\"padding-left:10px;padding-right:10px;\">&raquo;</td>";
        else
            pagebar += "<td width=\"30%\" align=\"right\" style=\"padding-left:10px;padding-right:10px;\">&nbsp;</td>";
        pagebar += "</tr></table></div>";

        // Reply pattern groups: 1 r_id, 2 content, 3 uid, 4 uname, 5 and 6 the two halves of
        // r_time, 7 gender. It is run over the whole response, and replies appear in the order
        // they are found.
        regex = "\\{\\\"r_id\\\":\\\"(\\d+)\\\",\\\"content\\\":\\\"(.*?)\\\",\\\"uid\\\":\\\"(.*?)\\\",\\\"uname\\\":\\\"(.*?)\\\",\\\"r_time\\\":\\\"(.*?) (.*?)\\\",\\\"gender\\\":\\\"(.*?)\\\",\\\"avatar\\\":\\\"(\\d+)\\\",\\\"avatar_url\\\":\\\"(.*?)\\\",\\\"badge\\\":\\\"(.*?)\\\"\\}";
        pattern = Pattern.compile(regex);
        matcher = pattern.matcher(strRet);
        // Each match becomes one post table; a page with no replies keeps only the topic post on
        // page 1, or else gets the failure message.
        while (matcher.find()) {
            if (matcher.group(7).equals("male")) {
                mSex = "M";
            } else {
                mSex = "F";
            }
            String Content = matcher.group(2);
            // The author's id and name go into the page's markup and scripts, so their markup is escaped.
            String uid = TextUtils.htmlEncode(matcher.group(3).replaceAll("'", "")), uname = TextUtils.htmlEncode(matcher.group(4)),
                    scriptName = TextUtils.htmlEncode(matcher.group(4).replaceAll("'", ""));
            if (HKGFilter)
                Content = FormatContent(BadWord(Content));
            else
                Content = FormatContent(Content);
            mainContent += "<table width=\"100%\" cellspacing=\"0\" cellpadding=\"0\" class=\"post\">";
            mainContent += "<tr><td class=\"sex" + mSex + "\"><font onClick=\"block('" + uid + "'); window.android.blockuser('" + uid + "','" + scriptName + "');\">" + uname + "</font></td><td align=\"right\" class=\"time\">" + matcher.group(5) + " " + matcher.group(6) + "</td></tr>";
            // Each reply's quote link passes its own r_id to quoteReply.
            mainContent += "<tr><td colspan=\"2\"><div class=\"content\" userid=\"" + uid + "\">" + Content + "<div class=\"quoteReply\"><a href=\"javascript:window.android.quoteReply('" + matcher.group(1) + "')\">引用回覆</a></div></div><div class=\"content\" userid=\"" + uid + "\" style=\"text-align:center; display:none;\" onClick=\"block('" + uid + "'); window.android.blockuser('" + uid + "','" + scriptName + "');\">( Show Blocked User - " + uname + " )</div></td></tr>";
            mainContent += "</table>";
        }
        // Empty means neither the topic post nor any reply was produced, as when the request
        // failed and strRet is empty; a fixed failure message is shown in their place.
        if (mainContent.equals("")) {
            mainContent = "<table width=\"100%\" cellspacing=\"0\" cellpadding=\"0\" class=\"post\"><tr><td><div class=\"content\">線已斷，從膠登讀取資料失敗。</div></td></tr></table>";
        }
        output += "<!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.2//EN\" \"http://www.openmobilealliance.org/tech/DTD/xhtml-mobile12.dtd\">";
        output += "<html xmlns=\"http://www.w3.org/1999/xhtml\">";
        output += "<head>";
        output += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />";
        // Double quotes are removed from the title so the content attribute stays intact; the
        // title, reply count and page count travel in these meta tags.
        output += "<meta http-equiv=\"title\" content=\"" + mTitle.replaceAll("\"", "") + "\" />";
        output += "<meta http-equiv=\"reply\" content=\"" + mReply + "\" />";
        output += "<meta http-equiv=\"totalPages\" content=\"" + mTotalPages + "\" />";

        // Base styles shared by both themes; .code, .ltxt, .ctxt, .rtxt and .hidden match the
        // classes that FormatContent emits.
        output += "<style>html,body{max-width:100%;overflow-x:hidden;margin:0px;padding:0px;/*margin:4px;*/}html,body,table,td,div{line-height:150%;}blockquote{margin:0px;padding:0px;max-width:100%;overflow-x:hidden;work-break:break-all;word-wrap:break-word;}blockquote div{work-break:break-all;word-wrap:break-word;padding-left:5px;}a{color:#6495ED;work-break:break-all;word-wrap:break-word;max-width:100%;}div,img{max-width:100%;}.sexM{color:#4169e1;font-weight:bold;}.sexF{color:#FF0000;font-weight:bold;}.time{width:60%;}.post{TABLE-LAYOUT:fixed;margin-bottom:7px;margin-top:7px;work-break:break-all;word-wrap:break-word;}.content{work-break:break-all;word-wrap:break-word;max-width:100%;overflow-x:hidden;padding:10px;}.topPages{line-height:20px;text-align:center;}.quoteReply{text-align:right;}#countdown{text-align:center;}.ltxt{text-align:left;}.ctxt{text-align:center;}.rtxt{text-align:right;}.code{border:1px solid #888888;border-left:4px solid #51A2C1;background:#DEDEDE;color:#787878;padding:5px;}.hidden{background:url(data:image/svg+xml;base64,PHN2ZyB4bWxucz0iaHR0cDovL3d3dy53My5vcmcvMjAwMC9zdmciIHdpZHRoPSIyNCIgaGVpZ2h0PSIxNnB4IiB2aWV3Qm94PSIwIDAgMjQgMTYiIGVuYWJsZS1iYWNrZ3JvdW5kPSJuZXcgMCAwIDI0IDE2Ij48cGF0aCBmaWxsPSIjNzc3IiBkPSJNMjIuODYzLDguMDE0YzAsMC00LjM3NCw3LjU0OS0xMC44NjMsNy41NDljLTYuNDksMC0xMC44NjMtNy41NDktMTAuODYzLTcuNTQ5czQuMzcyLTcuNTc2LDEwLjg2Mi03LjU3NkMxOC40ODksMC40MzgsMjIuODYzLDguMDE0LDIyLjg2Myw4LjAxNCBNMTcuMzE5LDguMDE0YzAtMi45MjUtMi4zOTYtNS4zMTktNS4zMi01LjMxOWMtMi45MjQsMC01LjMyLDIuMzk0LTUuMzIsNS4zMTljMCwyLjkyNCwyLjM5Niw1LjMyLDUuMzIsNS4zMkMxNC45MjQsMTMuMzM0LDE3LjMxOSwxMC45MzgsMTcuMzE5LDguMDE0IE0xMS45OTksNS42MThjLTEuMzA5LDAtMi4zNjcsMS4xMTQtMi4zNjcsMi4zOTZjMCwxLjMwOSwxLjA1OSwyLjM2OCwyLjM2NywyLjM2OGMxLjI4MSwwLDIuMzk2LTEuMDYsMi4zOTYtMi4zNjhDMTQuMzk1LDYuNzMyLDEzLjI4LDUuNjE4LDExLjk5OSw1LjYxOCIvPjwvc3ZnPg==) #F4F4F4 6px center no-repeat;border:1px solid #ccc;padding:8px 8px 8px 40px;color:#000000;}</style>";
        // Only "light" selects the light colours; "dark", which is the default, and any other
        // value get the dark ones.
        if (Theme.equals("light")) {
            output += "<style>html,body{background:#FFFFFF;}html,body,table,td,div{color:#000000;}blockquote{border-left:2px solid #7F7F7F;color:#7F7F7F; padding-left:10px;}blockquote div{color:#7F7F7F;}.time{color:#756A48;}.content{background:#E3EEF9;border:1px solid #35384D;}.topPages{border:1px solid #35384D;background:#E3EEF9;}.quoteReply a{color:#000000;}#countdown{color:#666666;}.marktbl{border:1px solid #35384D;background:#C4CFDA;}</style>";
        } else {
            output += "<style>html,body{background:#000000;}html,body,table,td,div{color:#FFFFFF;}blockquote{border-left:2px solid #888888;color:#888888; padding-left:10px;}blockquote div{color:#888888;}.time{color:#A29368;}.content{background:#151515;border:1px solid #B7B5A8;}.topPages{border:1px solid #B7B5A8;background:#151515;}.quoteReply a{color:#FFFFFF;}#countdown{color:#CCCCCC;}.marktbl{border:1px solid #B7B5A8; background:#343434;}</style>";
        }
        // LoadImg backs the tap-to-load links from FormatContent: the first tap replaces the link
        // text with the image and cancels navigation, and later taps follow the link because the
        // content then contains "src". block(uid) toggles display on every div whose userid
        // matches. DrawImage does nothing.
        output += "<script type=\"text/javascript\">" +
                "function LoadImg(itemid) {" +
                "if(itemid.innerHTML.indexOf(\"src\")>0){return true;}else{itemid.innerHTML = '<img src=\"' + itemid.getAttribute('imgurl').replace(/\"/g, '&quot;') + '\">';}return false;" +
                "}" +
                "function block(uid){" +
                "var elements = document.getElementsByTagName('div');" +
                "for (i=0; i<elements.length; i++){" +
                "if (elements[i].getAttribute('userid')==uid){" +
                "if(elements[i].style.display=='none'){" +
                "elements[i].style.display='';" +
                "}else{" +
                "elements[i].style.display='none';" +
                "}" +
                "}" +
                "}" +
                "return true;" +
                "}" +
                "function DrawImage(){}" +
                "</script>";

        output += "</head>";
        output += "<body>";
        // The page bar appears above and below the posts, followed by an empty 45px block.
        output += pagebar + mainContent + pagebar;
        output += "<div style='height:45px;'></div>";
        output += "</body>";
        output += "</html>";
        return output;
    }

    /**
     * Converts one post's BBCode into HTML. It first escapes markup so raw tags in the text show
     * literally, then rewrites each tag family in a fixed order: images, block tags, lists, s/i/b,
     * hide, colours, links, line breaks, emoticons and sizes, and last it trims quote depth. It
     * reads LoadImage and AniIcon, so toHtml must have set them first.
     */
    private String FormatContent(String Content) {
        String Content2 = "";
        // Only <, > and " are escaped here; & and ' pass through unchanged.
        Content2 = Content.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
        if (LoadImage.equals("load_icon") || LoadImage.equals("load_none")) {
            Content2 = Content2.replaceAll("(?i)\\[img\\]((http|ftp)+(s)?:\\/\\/[^\\[]*)\\[\\/img\\]", "<a href=\"$1\" imgurl=\"$1\" onclick=\"return LoadImg(this);\">[載入圖片]</a>");
        } else {
            Content2 = Content2.replaceAll("(?i)\\[img\\]((http|ftp)+(s)?:\\/\\/[^\\[]*)\\[\\/img\\]", "<img src=\"$1\" />");
        }
        // The loop runs the whole replacement once for each [quote] found in the text as it stood
        // before replacing, and (.*?) pairs each opening tag with the nearest closing one. The
        // code, left, center, right and list blocks below work the same way.
        Pattern pattern = Pattern.compile("(?i)\\[quote\\]");
        Matcher matcher = pattern.matcher(Content2);
        while (matcher.find()) {
            Content2 = Content2.replaceAll("(?i)\\[quote\\](.*?)\\[\\/quote\\]", "<blockquote><div>$1</div></blockquote>");
        }
        pattern = Pattern.compile("(?i)\\[code\\]");
        matcher = pattern.matcher(Content2);
        while (matcher.find()) {
            Content2 = Content2.replaceAll("(?i)\\[code\\](.*?)\\[\\/code\\]", "<div class=\"code\">$1</div>");
        }
        pattern = Pattern.compile("(?i)\\[left\\]");
        matcher = pattern.matcher(Content2);
        while (matcher.find()) {
            Content2 = Content2.replaceAll("(?i)\\[left\\](.*?)\\[\\/left\\]", "<div class=\"ltxt\">$1</div>");
        }
        pattern = Pattern.compile("(?i)\\[center\\]");
        matcher = pattern.matcher(Content2);
        while (matcher.find()) {
            Content2 = Content2.replaceAll("(?i)\\[center\\](.*?)\\[\\/center\\]", "<div class=\"ctxt\">$1</div>");
        }
        pattern = Pattern.compile("(?i)\\[right\\]");
        matcher = pattern.matcher(Content2);
        while (matcher.find()) {
            Content2 = Content2.replaceAll("(?i)\\[right\\](.*?)\\[\\/right\\]", "<div class=\"rtxt\">$1</div>");
        }
        pattern = Pattern.compile("(?i)\\[list\\]");
        matcher = pattern.matcher(Content2);
        while (matcher.find()) {
            Content2 = Content2.replaceAll("(?i)\\[list\\](.*?)\\[\\/list\\]", "<ul>$1</ul>");
        }
        // Each [*] becomes an unclosed <li>.
        Content2 = Content2.replaceAll("\\[\\*\\]", "<li>");
        // Matches [s], [i] or [b] in any case and reuses the letter found in the replacement, so
        // [B]x[/B] becomes <B>x</B>.
        pattern = Pattern.compile("(?i)\\[([sib])\\]");
        matcher = pattern.matcher(Content2);
        while (matcher.find()) {
            Content2 = Content2.replaceAll("(?i)\\[" + matcher.group(1) + "\\](.*?)\\[\\/" + matcher.group(1) + "\\]", "<" + matcher.group(1) + ">$1</" + matcher.group(1) + ">");
        }
        // Same per-account key lookup as getContent: with no key stored, hide content goes into an
        // invisible div; with a key, it is shown inside the .hidden styled box.
        if (PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).getString("X-GALUSER-KEY-" + Utils.md5(PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).getString("setting_account_1", "")), "").equals("")) {
            pattern = Pattern.compile("(?i)\\[hide\\]");
            matcher = pattern.matcher(Content2);
            while (matcher.find()) {
                Content2 = Content2.replaceAll("(?i)\\[hide\\](.*?)\\[\\/hide\\]", "<div style=\"display:none;\">$1</div>");
            }
        } else {
            pattern = Pattern.compile("(?i)\\[hide\\]");
            matcher = pattern.matcher(Content2);
            while (matcher.find()) {
                Content2 = Content2.replaceAll("(?i)\\[hide\\](.*?)\\[\\/hide\\]", "<div class=\"hidden\">$1</div>");
            }
        }
        // Named colour tags are first rewritten to hex tags, so [red]x[/red] becomes
        // [#FF0000]x[/#FF0000], which the hex rule below turns into a span. The two arrays are
        // paired by index, and the name lookup is case-sensitive.
        final CharSequence colorItemSearch[] = {"red", "green", "blue", "purple", "violet", "brown", "black", "pink", "orange", "gold", "maroon", "teal", "navy", "limegreen"};
        final CharSequence colorItemReplace[] = {"#FF0000", "#008000", "#0000FF", "#800080", "#8D38C9", "#A52A2A", "#000000", "#FAAFBE", "#FFA500", "#D4A017", "#800000", "#008080", "#000080", "#00FF00"};
        for (int i = 0; i < colorItemSearch.length; i++) {
            Content2 = Content2.replaceAll("\\[" + colorItemSearch[i] + "\\]", "[" + colorItemReplace[i] + "]").replaceAll("\\[\\/" + colorItemSearch[i] + "\\]", "[/" + colorItemReplace[i] + "]");
        }
        // Only http or ftp URLs, with an optional s, up to the next "[" become links, with the URL
        // as the link text.
        Content2 = Content2.replaceAll("(?i)\\[url\\]((http|ftp)+(s)?:\\/\\/[^\\[]*)\\[\\/url\\]", "<a href=\"$1\">$1</a>");
        // Hex colour tags of 3 or 6 digits open a span; any closing hex tag closes one, whatever
        // its colour.
        Content2 = Content2.replaceAll("\\[#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})\\]", "<span style=\"color:#$1\">");
        Content2 = Content2.replaceAll("\\[\\/#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})\\]", "</span>");
        // The regex matches a literal backslash followed by n, the form newlines take in the
        // escaped JSON text, and turns each one into <br>.
        Content2 = Content2.replaceAll("\\\\n", "<br>");
        // icon_search holds regular expressions, paired by index with the GIF names in
        // icon_replace and applied in array order.
        final String[] icon_search = {"\\[369\\]", "#adore#", "#yup#", "O:-\\)", ":-\\[", "#ass#", "\\[banghead\\]", ":D", "\\[bomb\\]", "\\[bouncer\\]", "\\[bouncy\\]", "#bye#", "\\[censored\\]", "#cn#", ":o\\)", ":~\\(", "xx\\(", ":-\\]", "#ng#", "#fire#", "\\[flowerface\\]", ":-\\(", "fuck", "@_@", "#good#", "#hehe#", "#hoho#", "#kill2#", "#kill#", "\\^3\\^", "#love#", "#no#", "\\[offtopic\\]", ":O", "\\[photo\\]", "\\[shocking\\]", "\\[slick\\]", ":\\)", "\\[sosad\\]", "#oh#", ":P", ";-\\)", "\\?\\?\\?", "\\?\\_\\?", "\\[yipes\\]", "Z_Z"};
        final String[] icon_replace = {"a369.gif", "adore.gif", "agree.gif", "angel.gif", "angry.gif", "ass.gif", "banghead.gif", "biggrin.gif", "bomb.gif", "bouncer.gif", "bouncy.gif", "bye.gif", "censored.gif", "chicken.gif", "clown.gif", "cry.gif", "dead.gif", "devil.gif", "donno.gif", "fire.gif", "flowerface.gif", "frown.gif", "fuck.gif", "a.gif", "good.gif", "hehe.gif", "hoho.gif", "kill2.gif", "kill.gif", "kiss.gif", "love.gif", "no.gif", "offtopic.gif", "oh.gif", "photo.gif", "shocking.gif", "slick.gif", "smile.gif", "sosad.gif", "surprise.gif", "tongue.gif", "wink.gif", "wonder2.gif", "wonder.gif", "yipes.gif", "z.gif"};
        // Emoticons become images unless the mode is load_pic or load_none.
        if (!LoadImage.equals("load_pic") && !LoadImage.equals("load_none")) {
            for (int i = 0; i < icon_search.length; i++) {
                if (AniIcon)
                    Content2 = Content2.replaceAll(icon_search[i], "<img src=\"file:///android_asset/faces_ani/" + icon_replace[i] + "\" />");
                else
                    Content2 = Content2.replaceAll(icon_search[i], "<img src=\"file:///android_asset/faces/" + icon_replace[i] + "\" />");
            }
        }

        // Protocol-relative sources such as src="//host/a.png" get an http: prefix.
        Content2 = Content2.replaceAll("src=\\\"\\/\\/", "src=\"http://");

        // Each run of three <br> is deleted outright rather than shortened, so "a<br><br><br>b"
        // becomes "ab".
        Content2 = Content2.replaceAll("<br><br><br>", "");

        // The arrays are paired by index and map sizes 1 to 6 onto 10px to 24px, so [size=3] opens
        // a 16px span; the closing tag must carry the same number, as in [/size=3].
        final String[] search = {"6", "5", "4", "3", "2", "1"};
        final String[] replace = {"24px;", "21px;", "19px;", "16px;", "13px;", "10px;"};
        for (int i = 0; i < search.length; i++) {
            Content2 = Content2.replaceAll("(?i)\\[size=" + search[i] + "\\]", "<span style=\"font-size:" + replace[i] + "\">").replaceAll("(?i)\\[\\/size=" + search[i] + "\\]", "</span>");
        }

        // Drop quotes nested deeper than three levels
        int quo_count = Utils.countMatches(Content2, "<blockquote>");
        // The count covers all opening tags, nested or not, so the scan below runs whenever there
        // are more than three quotes, yet it cuts only where nesting reaches level four.
        if (quo_count > 3) {
            // Each quote at the fourth level is cut out, from its opening to its own closing tag.
            pattern = Pattern.compile("<(\\/)?blockquote>");
            matcher = pattern.matcher(Content2);
            int depth = 0, cut_start = 0;
            while (matcher.find()) {
                // depth is the number of open quotes: an opening tag adds 1 and a closing tag
                // subtracts 1.
                depth += matcher.group(1) == null ? 1 : -1;
                if (depth == 4 && matcher.group(1) == null) cut_start = matcher.start();
                // A closing tag that brings depth back to 3 ends a fourth-level quote, and the
                // text from cut_start to the end of this tag, deeper levels included, is removed;
                // four nested quotes thus lose only the innermost one.
                if (depth == 3 && matcher.group(1) != null) {
                    int cut_stop = matcher.end();
                    Content2 = Content2.substring(0, cut_start) + Content2.substring(cut_stop, Content2.length());
                    // The old matcher still refers to the string before the cut, so a new one
                    // resumes from cut_start in the shortened text, with depth still at 3.
                    matcher = pattern.matcher(Content2);
                    matcher.region(cut_start, Content2.length());
                }
            }
        }
        return Content2;
    }

    /**
     * Replaces the listed words in order with fixed substitutes. Each entry acts as a
     * case-sensitive regex, so "Diu" and "diu" are listed separately. Longer phrases come before
     * their parts, such as "屌你" before "屌", so a phrase gets its own replacement before the
     * shorter word can match.
     */
    private String BadWord(String Content) {
        String[] search = {"仆街", "屌你", "屌", "小你老味", "撚樣", "撚", "賓周", "笨七", "仆", "戇鳩", "卜街", "你老味", "Diu", "diu", "含能", "臭西", "臭化西", "傻西", "你老母", " ass", "suck", "on 9", "柒頭", "陷家"};
        String[] replace = {"Hi Hi", "暗戀你", "Hi", "廣西燒味", "Powerful Face", "向左走向右走", "正氣", "開心好幸福", "亞太區有一天會成為亞太區", "土耳其", "亞皆老街", "今天", "今天", "今天", "今天", "今天", "今天", "今天", "Auntie", "哈密瓜", "真氣憤", "傻的嗎?", "Seven Head", "我的家"};
        for (int i = 0; i < search.length; i++) {
            Content = Content.replaceAll(search[i], replace[i]);
        }
        return Content;
    }
}
