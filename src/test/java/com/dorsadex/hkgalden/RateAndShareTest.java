/*
 * Tests rating a topic from the topicView quick action and from the page's JavaScript bridge, and
 * the three share choices. open starts topicView on a topic and waits for its load toast. pick
 * builds the LIHKListActivity the screen asked for, taps a row and hands the result back to the
 * screen, which then acts on it. Marks go to the forum and stay there, so each mark test depends
 * on the account it sets with account.
 */
package com.dorsadex.hkgalden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dorsadex.hkgalden.lib.lihk.LIHKListActivity;
import com.dorsadex.hkgalden.lib.lihk.LIHKWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Rating and sharing a topic from its view. Only topic 1004 is marked, once by each account. */
public class RateAndShareTest extends AppTest {
	@Test
	public void rateFromTheQuickActionAndSeeTheCountOnReload() {
		account("tester", "secret123");
		topicView view = open("1004");
		quickAction(view, "評分");
		assertEquals("正評", pick(view, 0));
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("評分成功"));
		// The toast carries the new positive and negative counts. Group 1, the positive count, is
		// checked against the reloaded page.
		Matcher counts = Pattern.compile("評分成功（正評 (\\d+)，負評 (\\d+)）").matcher(ShadowToast.getTextOfLatestToast());
		assertTrue(counts.matches());
		view.findViewById(R.id.titleRefresh).performClick();
		waitForToast("撈已單");
		// After the refresh, the HTML loaded into the web view must show the same positive count
		// beside the thumb that calls marking('1').
		assertTrue(html(view).contains("ThumbUp.gif\" onClick=\"javascript:window.android.marking('1')\" /></td><td>" + counts.group(1) + "</td>"));
	}

	/** The page's thumb calls marking through the JS bridge; a second mark gets the forum's refusal, a bad login 登入失敗. */
	@Test
	public void rateFromThePageAndItsErrors() {
		account("second", "secret456");
		topicView view = open("1004");
		// The object registered under the name android is called as the page's script would call
		// it.
		topicView.WebViewBridge bridge = (topicView.WebViewBridge) shadowOf((LIHKWebView) view.findViewById(R.id.ViewWebView)).getJavascriptInterface("android");
		bridge.marking("2");
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("評分成功（正評 "));
		bridge.marking("2");
		waitForToast("你已評過分");
		// Only the stored login changes; the same bridge reads it on the next mark.
		account("nobody", "secret456");
		bridge.marking("1");
		waitForToast("登入失敗");
	}

	@Test
	public void shareCopiesTheLinkOrTheIdOrOpensAChooser() {
		topicView view = start(topicView.class, "topicID", "1002", "topicTitle", "長篇討論", "topicPage", "2");
		waitForToast("撈已單");
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		quickAction(view, "分享");
		assertEquals("複製連結", pick(view, 0));
		// The copied link carries the topic id and the page the view was opened at.
		assertEquals("http://hkgalden.com/view/1002/page/2", clipboard.getText().toString());
		quickAction(view, "分享");
		pick(view, 1);
		assertEquals("1002", clipboard.getText().toString());
		quickAction(view, "分享");
		pick(view, 2);
		Intent chooser = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send Intent. Its text starts with the title, a blank line, then
		// the link.
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.startsWith("長篇討論\n\nhttp://hkgalden.com/view/1002/page/2"));
	}

	private static void account(String name, String password) {
		// Only account 1 is written, so each test works with one account at a time.
		prefs().edit().putString("setting_account_1", name).putString("setting_password_1", password).commit();
	}

	private static topicView open(String id) {
		topicView view = start(topicView.class, "topicID", id, "topicTitle", "");
		waitForToast("撈已單");
		return view;
	}

	private static String html(topicView view) {
		// Returns the HTML last passed to loadDataWithBaseURL, which is what the page shows.
		return shadowOf((LIHKWebView) view.findViewById(R.id.ViewWebView)).getLastLoadDataWithBaseURL().data;
	}

	/** Taps row position of the LIHKListActivity that the screen asked for, hands the pick back, and gives the row's text. */
	private static String pick(Activity screen, int position) {
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		LIHKListActivity list = Robolectric.buildActivity(LIHKListActivity.class, request.intent).setup().get();
		// The row's text is read from a new view built by the adapter, so the caller can check
		// which choice was made.
		String row = ((TextView) list.getListAdapter().getView(position, null, list.getListView())).getText().toString();
		list.getListView().performItemClick(null, position, position);
		assertTrue(list.isFinishing());
		// The picker's own result code and Intent are handed back to the screen as if the picker
		// had closed.
		shadowOf(screen).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		return row;
	}
}
