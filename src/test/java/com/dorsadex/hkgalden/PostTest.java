/*
 * Tests posting a new topic from sendPost, its empty-field check and format tools, and picture
 * upload into both the post and reply screens. A posted topic is found again by reloading
 * topicList on the GM channel and matching a title made unique with nanoTime. picture writes a
 * small file that starts with the PNG signature. pick answers the screen's ACTION_PICK request
 * with a content Uri whose cursor returns that path, so the upload code reads the file from disk.
 * Accounts and settings go in through prefs() before the screens that read them are built.
 */
package com.dorsadex.hkgalden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class PostTest extends AppTest {
	@Test
	public void postsANewTopic() {
		// Two accounts are stored so the account spinner has a second entry to pick.
		prefs().edit().putString("setting_account_1", "tester").putString("setting_password_1", "secret123")
				.putString("setting_account_2", "second").putString("setting_password_2", "secret456").commit();
		topicList list = Robolectric.buildActivity(topicList.class).setup().get();
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_newpost));
		// The Intent started by the menu action is replayed to build sendPost as the app would.
		sendPost post = Robolectric.buildActivity(sendPost.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// nanoTime makes the title unique, so the search of the list below cannot match a topic
		// left by another run.
		String title = "新遊戲 " + System.nanoTime();
		((Spinner) post.findViewById(R.id.post_channel)).setSelection(4);
		((Spinner) post.findViewById(R.id.post_account)).setSelection(1);
		((EditText) post.findViewById(R.id.post_title)).setText(title);
		((EditText) post.findViewById(R.id.post_content)).setText("有冇人玩？");
		post.findViewById(R.id.post_submit).performClick();
		waitForToast("文已發");
		// The screen closes itself once the post is sent.
		assertTrue(post.isFinishing());
		// The default channel is set before a new list is built, so that list loads GM, the
		// channel the post is read back from.
		prefs().edit().putString("setting_defaultchannel", "GM").commit();
		list = Robolectric.buildActivity(topicList.class).setup().get();
		waitForToast("撈已單");
		ListAdapter rows = ((PullToRefreshListView) list.findViewById(R.id.TopicListView)).getRefreshableView().getAdapter();
		String member = null;
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows that are not Maps are skipped. The last matching row wins, and member stays
			// null if none match.
			if (rows.getItem(i) instanceof Map && title.equals(((Map<?, ?>) rows.getItem(i)).get("itemTitle"))) member = "" + ((Map<?, ?>) rows.getItem(i)).get("itemMember");
		}
		// itemMember joins the account name with a rating suffix.
		assertEquals("second（評分:0）", member);
	}

	@Test
	public void newTopicNeedsAnAccount() {
		topicList list = Robolectric.buildActivity(topicList.class).setup().get();
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_newpost));
		// With no account set, the menu action shows a dialog and starts nothing.
		assertEquals("帳戶尚未設定", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void refusesAnEmptyTitleFormatsAndAsksBeforeLeaving() {
		prefs().edit().putString("setting_account_1", "tester").putString("setting_password_1", "secret123").commit();
		sendPost post = Robolectric.buildActivity(sendPost.class).setup().get();
		((Spinner) post.findViewById(R.id.post_channel)).setSelection(4);
		EditText content = (EditText) post.findViewById(R.id.post_content);
		content.setText("冇標題");
		// With only the content filled in, submit refuses with a toast and the screen stays open.
		post.findViewById(R.id.post_submit).performClick();
		waitForToast("標題及內容不可空白");
		assertFalse(post.isFinishing());
		// Selecting the three characters of 冇標題 makes the format pick wrap them.
		content.setSelection(0, 3);
		post.findViewById(R.id.post_morebtn).performClick();
		// Item 3 of the more-menu opens a second list, and item 0 of that list gives the [size=6]
		// wrapping asserted below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		post.findViewById(R.id.post_iconbtn).performClick();
		((GridView) post.findViewById(R.id.icongridview)).performItemClick(null, 2, 2);
		assertEquals("[size=6]:) 冇標題[/size=6]", content.getText().toString());
		// With the icon grid open, the first back key only hides it.
		post.findViewById(R.id.post_iconbtn).performClick();
		post.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(View.GONE, post.findViewById(R.id.icongridview).getVisibility());
		// The second back key asks for confirmation. The positive button then finishes the screen,
		// which may happen later, hence waitFor.
		post.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("確定離開?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(post::isFinishing);
	}

	@Test
	public void uploadsAPictureIntoTheReply() throws IOException {
		// replyID none marks a plain reply, not a quote. topicContent is empty, so any text in the
		// box comes from the upload.
		sendReply reply = start(sendReply.class, "topicID", "1004", "topicTitle", "娛樂新聞", "topicContent", "", "replyID", "none", "topicPage", "1");
		pick(reply, R.id.titleUploadPic, picture());
		EditText content = (EditText) reply.findViewById(R.id.reply_content);
		// The upload runs in the background, so the test polls until text appears.
		waitFor(() -> content.length() > 0);
		// The inserted text is an [img] tag for the default upload host followed by a newline; \d+
		// allows any numeric file name.
		assertTrue(content.getText().toString().matches("\\[img\\]http://upload\\.eservice\\.example/images/\\d+\\.png\\[/img\\]\n"));
	}

	@Test
	public void uploadsToTheChosenHost() throws IOException {
		sendPost post = Robolectric.buildActivity(sendPost.class).setup().get();
		EditText content = (EditText) post.findViewById(R.id.post_content);
		// setting_imgupload is read at pick time, so changing it between picks sends each picture
		// to a different host.
		prefs().edit().putString("setting_imgupload", "Glowfoto").commit();
		pick(post, R.id.titleUploadPic, picture());
		waitFor(() -> content.getText().toString().contains("[img]http://upload.glowfoto.example/images/"));
		prefs().edit().putString("setting_imgupload", "UpTow").commit();
		pick(post, R.id.titleUploadPic, picture());
		waitFor(() -> content.getText().toString().contains("[img]http://upload.uptow.example/images/"));
		// A path to a file that does not exist makes the upload fail with a toast.
		pick(post, R.id.titleUploadPic, new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.png").getPath());
		waitForToast("上傳失敗");
	}

	private static String picture() throws IOException {
		// The same cache file is rewritten on each call.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Only the eight-byte PNG signature is written, with no image data after it.
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		}
		return file.getPath();
	}

	/** Taps the upload button and hands back a picked picture whose DATA column is the path. */
	private static void pick(Activity screen, int button, String path) {
		// The button must start ACTION_PICK on the external images URI for a result; the asserts
		// stop the test otherwise.
		screen.findViewById(button).performClick();
		ShadowActivity.IntentForResult pickIntent = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pickIntent.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pickIntent.intent.getData());
		// A fresh Uri per call gives each pick its own cursor registration.
		Uri picked = Uri.parse("content://picked/" + System.nanoTime());
		// The cursor answers every column name with index 0 and every string read with path, so
		// the screen's query for the file path returns this file.
		shadowOf(screen.getContentResolver()).setCursor(picked, new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			public int getColumnIndex(String column) {
				return 0;
			}

			public String getString(int column) {
				return path;
			}

			public void close() {
			}
		});
		// RESULT_OK with the picked Uri is delivered to the screen's result handler, which starts
		// the upload.
		shadowOf(screen).receiveResult(pickIntent.intent, Activity.RESULT_OK, new Intent().setData(picked));
	}
}
