/*
 * Tests topicGallery and the image context menus. The gallery lists a topic's image links from one
 * page or from all pages and shows the tapped one in its WebView. Long-pressing an image in
 * topicView or in the gallery gives a menu that saves, copies or opens it. Image lists and
 * thumbnails come from background tasks through the main looper, so each screen waits for its
 * toast before anything is checked. shown() reads the HTML last loaded into the gallery's WebView,
 * and images() builds a gallery directly from a passvalue bundle holding the topic, the current
 * page and the page count.
 */
package com.dorsadex.hkgalden;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.Gallery;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class GalleryTest extends AppTest {
	/**
	 * Base of the image links the servers' topics carry. File names under it are checked in the
	 * shown HTML, the clipboard and intents.
	 */
	private static final String IMG = "http://hkgalden.com/img/";

	@Test
	public void showsTheTopicImages() {
		topicView topic = openTopic();
		// The menu item starts topicGallery. Robolectric only records the intent, so the activity
		// is built from it here.
		topic.onOptionsItemSelected(new RoboMenuItem(R.id.menu_gallery));
		topicGallery gallery = Robolectric.buildActivity(topicGallery.class, shadowOf(topic).getNextStartedActivity()).setup().get();
		waitForToast("圖已掂");
		Gallery strip = (Gallery) gallery.findViewById(R.id.GalleryScroll);
		// Page 1 of topic 1001 holds two images, and the first one is shown before any tap.
		assertEquals(2, strip.getAdapter().getCount());
		assertTrue(shown(gallery).contains(IMG + "1.png"));
		// the proxy's 150 px thumbnails, decoded at a quarter
		waitFor(() -> thumbnail(strip, 0) == 37 && thumbnail(strip, 1) == 37);
		// A tap on position 1 replaces the WebView's HTML with that image.
		strip.performItemClick(null, 1, 1);
		assertTrue(shown(gallery).contains(IMG + "2.png"));
	}

	@Test
	public void readsAllPagesOrTheCurrentOne() {
		prefs().edit().putString("setting_gallerytype", "this_page").commit();
		// this_page reads only PageNow. Page 1 of topic 1002 has no images, so the strip is empty.
		assertEquals(0, images("1002", 1, 2).getCount());
		prefs().edit().putString("setting_gallerytype", "all_page").commit();
		// all_page reads pages 1 to TotalPages, which brings in the single image on page 2.
		Gallery strip = images("1002", 1, 2);
		assertEquals(1, strip.getAdapter().getCount());
		strip.performItemClick(null, 0, 0);
		// The strip's context is the gallery activity, whose WebView shows the tapped image.
		assertTrue(shown((Activity) strip.getContext()).contains(IMG + "3.png"));
	}

	@Test
	public void imageMenuSavesCopiesAndOpens() throws Exception {
		topicView topic = openTopic();
		// An image-type hit result makes the view build its image menu for this link.
		ContextMenuBuilder menu = longPress(topic, R.id.ViewWebView, IMG + "1.png");
		assertArrayEquals(new String[] { "下載圖片", "複製連結", "在相片模式中開啟", "在瀏覽器中開啟" }, titles(menu));
		menu.performItemAction(menu.getItem(0), 0);
		// The file goes in the download path string under external storage and is named after the
		// link's last segment.
		File saved = new File(new File(Environment.getExternalStorageDirectory(), topic.getString(R.string.downloadpath)), "1.png");
		waitForToast("圖片已儲存\n" + saved.getPath());
		// Bytes 1 to 3 of a PNG file spell PNG, which shows that real image data was written, not
		// an error page.
		assertEquals("PNG", new String(Files.readAllBytes(saved.toPath()), 1, 3, "US-ASCII"));
		menu.performItemAction(menu.getItem(1), 0);
		ClipboardManager clipboard = (ClipboardManager) topic.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(IMG + "1.png", clipboard.getText().toString());
		menu.performItemAction(menu.getItem(2), 0);
		menu.performItemAction(menu.getItem(3), 0);
		// Robolectric hands back started intents newest first, so the browser intent from item 3
		// comes before the gallery intent from item 2.
		Intent browser = shadowOf(topic).getNextStartedActivity();
		Intent galleryIntent = shadowOf(topic).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + IMG + "1.png", browser.getAction() + " " + browser.getDataString());
		assertEquals(IMG + "1.png", galleryIntent.getBundleExtra("passvalue").getString("currentImage"));
		// a passed image other than the first stays shown once the list has loaded
		galleryIntent.getBundleExtra("passvalue").putString("currentImage", IMG + "2.png");
		topicGallery gallery = Robolectric.buildActivity(topicGallery.class, galleryIntent).setup().get();
		waitForToast("圖已掂");
		assertTrue(shown(gallery).contains(IMG + "2.png"));
	}

	@Test
	public void imageMenuOfTheGalleryAndItsFailures() {
		topicView topic = openTopic();
		// A bundled asset face gets no menu at all.
		assertEquals(0, longPress(topic, R.id.ViewWebView, "file:///android_asset/faces/smile.gif").size());
		ContextMenuBuilder menu = longPress(topic, R.id.ViewWebView, IMG + "none.png");
		// A link the server lacks makes the download fail with its toast.
		menu.performItemAction(menu.getItem(0), 0);
		waitForToast("下載失敗");
		Activity gallery = (Activity) images("1001", 1, 1).getContext();
		menu = longPress(gallery, R.id.GalleryView, IMG + "1.png");
		// The gallery's own menu has no gallery item, so the browser item moves to index 2.
		assertArrayEquals(new String[] { "下載圖片", "複製連結", "在瀏覽器中開啟" }, titles(menu));
		menu.performItemAction(menu.getItem(2), 0);
		assertEquals(IMG + "1.png", shadowOf(gallery).getNextStartedActivity().getDataString());
	}

	private static topicView openTopic() {
		topicView topic = start(topicView.class, "topicID", "1001", "topicTitle", "歡迎來到吹水台", "topicPage", "1");
		waitForToast("撈已單");
		return topic;
	}

	/** The gallery of a topic's pages, once its image list is loaded. */
	private static Gallery images(String topicID, int page, int pages) {
		Bundle bundle = new Bundle();
		bundle.putString("topicID", topicID);
		bundle.putInt("PageNow", page);
		bundle.putInt("TotalPages", pages);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), topicGallery.class).putExtra("passvalue", bundle);
		// Resets the toasts so the wait below matches this gallery's toast, not a like one left by
		// an earlier screen.
		ShadowToast.reset();
		topicGallery gallery = Robolectric.buildActivity(topicGallery.class, intent).setup().get();
		waitForToast("圖已掂");
		return (Gallery) gallery.findViewById(R.id.GalleryScroll);
	}

	private static String shown(Activity gallery) {
		// The HTML given to loadDataWithBaseURL, which holds the link of the image shown.
		return shadowOf((WebView) gallery.findViewById(R.id.GalleryView)).getLastLoadDataWithBaseURL().data;
	}

	private static int thumbnail(Gallery strip, int position) {
		// Each item is a BitmapDrawable, and its height is the decoded size polled above.
		return ((BitmapDrawable) strip.getAdapter().getItem(position)).getBitmap().getHeight();
	}

	/** Long-presses an image in the screen's WebView: the context menu the screen builds. */
	private static ContextMenuBuilder longPress(Activity screen, int webView, String link) {
		WebView view = (WebView) screen.findViewById(webView);
		// The hit test result is what the WebView reports for a long press, so setting it chooses
		// both the link and the image type.
		shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, link));
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// createContextMenu has the view fill this builder as a real long press would, so the
		// items and their actions are the screen's own.
		view.createContextMenu(menu);
		return menu;
	}

	private static String[] titles(ContextMenuBuilder menu) {
		String[] titles = new String[menu.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = menu.getItem(i).getTitle().toString();
		}
		return titles;
	}
}
