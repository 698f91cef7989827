/*
 * A reply-composing screen for a topic. onCreate reads the topic id, title, prefilled content,
 * reply id and page from the "passvalue" bundle, then wires the title bar, the editing buttons and
 * an account spinner filled from saved settings. Unless the trimmed replyID is exactly four
 * characters, it starts getQuote in the background to put quoted text at the top of the editor.
 * Icon codes from the grid, tags wrapped around the selection, and text returned by the
 * uploadImage task are all inserted into the one EditText. Submitting copies the chosen account's
 * credentials and the message into a bundle, starts sendService and closes the screen, and
 * onDestroy cancels any quote load still running.
 */
package com.dorsadex.hkgalden;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsadex.hkgalden.lib.lihk.AccordionAnimation;
import com.dorsadex.hkgalden.lib.lihk.LIHKActivity;
import com.dorsadex.hkgalden.lib.lihk.LIHKDefaultHttpClient;
import com.dorsadex.hkgalden.lib.lihk.LIHKIconImageAdapter;
import com.dorsadex.hkgalden.lib.lihk.LIHKUploadEService;
import com.dorsadex.hkgalden.lib.lihk.LIHKUploadGlowfoto;
import com.dorsadex.hkgalden.lib.lihk.LIHKUploadUpToW;
import com.dorsadex.hkgalden.service.LIHKDirectQuote;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The title bar, the editor and the task classes all share the view fields, topic fields and
 * progressDialog below, so every view must be bound in onCreate before any listener or task reads
 * it.
 */
public class sendReply extends LIHKActivity {

	// View related
	private TextView titlebar_title;
	private ProgressBar titlebar_progress;
	private ImageButton titlebar_back;
	private ImageButton titlebar_uploadpic;
	private EditText postContent;
	private Spinner postAccount;
	private View postSubmit;
	private View postIcon;
	private View postMore;
	private GridView gridview;

	/**
	 * Request codes for startActivityForResult that onActivityResult switches on. A returned
	 * RESULT_HKGICON result must carry an "icon" string inside its passvalue bundle.
	 */
	private static final int RESULT_PIC_UPLOAD = 1;
	private static final int RESULT_HKGICON = 2;

	// Message
	private String topicID;
	private String topicPage;
	private String topicTitle;
	private String topicContent;
	private String replyID;
	/**
	 * Set in uploadImage.onPreExecute and dismissed in its onPostExecute, so only one upload
	 * dialog is tracked at a time.
	 */
	ProgressDialog progressDialog;

	// Account Related
	private ArrayAdapter<String> accAdapter;
	/**
	 * Account names in setting order, so spinner position p matches the setting_account_(p+1) and
	 * setting_password_(p+1) keys that submit reads.
	 */
	private ArrayList<String> accArray;

	/**
	 * Created once per activity. An AsyncTask can only be executed once, so onCreate starts it at
	 * most one time and onDestroy cancels it.
	 */
	private getQuote getQuoteTask = new getQuote();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Takes the window out of fullscreen by clearing FLAG_FULLSCREEN in case it was already
		// set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The setting_titlebarbtm preference picks the alternate reply_filp layout; both layouts
		// must define every id looked up below.
		if(getSetting("setting_titlebarbtm", false)){
			setContentView(R.layout.reply_filp);
		}else{
			setContentView(R.layout.reply);
		}
		
		// Theme is an inherited string; any value containing "bed" shows the darkfilter overlay.
		if(Theme.contains("bed")){
			findViewById(R.id.darkfilter).setVisibility(View.VISIBLE);
		}

		// Get Data from Previous Page
		Bundle bundle = getIntent().getBundleExtra("passvalue");
		topicID = bundle.getString("topicID");
		topicTitle = bundle.getString("topicTitle");
		topicContent = bundle.getString("topicContent");
		replyID = bundle.getString("replyID");
		topicPage = bundle.getString("topicPage");

		// init view objects
		gridview = (GridView) findViewById(R.id.icongridview);
		titlebar_title = (TextView) findViewById(R.id.titlebarTitle);
		titlebar_progress = (ProgressBar) findViewById(R.id.titleProgress);
		titlebar_progress.setSelected(true);
		titlebar_back = (ImageButton) findViewById(R.id.titlebarBack);
		titlebar_uploadpic = (ImageButton) findViewById(R.id.titleUploadPic);
		postContent = (EditText) findViewById(R.id.reply_content);
		postAccount = (Spinner) findViewById(R.id.reply_account);
		postSubmit = findViewById(R.id.reply_submit);
		postIcon = findViewById(R.id.reply_iconbtn);
		postMore = findViewById(R.id.reply_morebtn);

		// Titlebar Initial
		TitleBarInit();

		// Initial botton action
		ButtonInit();

		// Account related initilize
		accArray = new ArrayList<String>();

		// Each account is only considered when the one before it exists (more than 4 characters).
		// For example, if accounts 1 and 3 are set but 2 is empty, only account 1 is listed. The
		// spinner is made visible only once a second account is added.
		if (getSetting("setting_account_1", "").length() > 4) {
			accArray.add(getSetting("setting_account_1", ""));
			if (getSetting("setting_account_2", "").length() > 4) {
				accArray.add(getSetting("setting_account_2", ""));
				postAccount.setVisibility(View.VISIBLE);
				if (getSetting("setting_account_3", "").length() > 4) {
					accArray.add(getSetting("setting_account_3", ""));
				}
			}
		}

		accAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, accArray);
		accAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		postAccount.setAdapter(accAdapter);

		// The quote is fetched whenever the trimmed replyID length is not 4. For example, "1234"
		// skips the fetch, while "" or "12345" runs getQuote.
		if(replyID.trim().length() != 4){
			getQuoteTask.execute();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so backing out of the picker leaves the text
		// unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RESULT_HKGICON:
				Bundle value = data.getBundleExtra("passvalue");
				// Inserts at the cursor (selection start), so any selected text is kept and not
				// replaced.
				postContent.getText().insert(
						postContent.getSelectionStart(),
						value.getString("icon"));
				break;
			case RESULT_PIC_UPLOAD:
				// Turns the picked content URI into a file path by reading the MediaStore DATA
				// column of the first row; the uploader receives that path, not the URI.
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();

				new uploadImage().execute(picturePath);
				break;
			}
		}
	}

	/**
	 * The back button finishes without asking, unlike the hardware back key. The upload button
	 * opens the gallery picker, whose result comes back to onActivityResult as RESULT_PIC_UPLOAD.
	 */
	private void TitleBarInit() {
		setTitle(topicTitle);
		postContent.setText(topicContent);

		titlebar_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		titlebar_uploadpic.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(photoPickerIntent, RESULT_PIC_UPLOAD);
			}
		});

	}

	private void ButtonInit() {
		// Submit Reply
		postSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Bundle value = new Bundle();
				value.putString("LIHKServer",
						getSetting("setting_reply_server",
								"http://reply-relay.example"));
				value.putString("hkgserver",getSetting("setting_server", "R"));
				value.putString("username", getSetting("setting_account_"
						+ (postAccount.getSelectedItemPosition() + 1), ""));
				value.putString("password", getSetting("setting_password_"
						+ (postAccount.getSelectedItemPosition() + 1), ""));
				value.putString("formid", topicID);
				value.putString("title", topicTitle);
				value.putString("message", postContent.getText().toString());
				value.putString("page", topicPage);

				Intent sendServiceIntent = new Intent(
						"com.dorsadex.hkgalden.service.sendService");
				// Setting the package makes the action-based service intent explicit, which newer
				// Android versions require for startService.
				sendServiceIntent.setPackage(getPackageName());
				sendServiceIntent.putExtra("passvalue", value);
				startService(sendServiceIntent);

				Toast.makeText(getApplicationContext(), "回覆背景處理中",
						Toast.LENGTH_SHORT).show();
				finish();

			}
		});

		// Icon Button
		// Adapter
		gridview.setAdapter(new LIHKIconImageAdapter(this));
		// The click position indexes icon_dock.icon_output, so that array must stay in the same
		// order as the images in LIHKIconImageAdapter.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, // The AdapterView
															// where the click
															// happened.
					View v, // The view within the AdapterView that was
							// clicked (this will be a view provided by the
							// adapter)
					int position, // The position of the view in the adapter.
					long id) // The row id of the item that was clicked.
			{
				// Insert the icon code at the cursor
				postContent.getText().insert(
						postContent.getSelectionStart(),
						icon_dock.icon_output[position]);
				
				// Check preference
				if(getSetting("setting_icondockclose", true)){
					gridview.setAnimation(AccordionAnimation.outToBottomAnimation());
					gridview.setVisibility(View.GONE);
				}
			}

		});

		// Hides the soft keyboard first, so the grid is not covered, then toggles the grid's
		// visibility with a slide animation.
		postIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(gridview.getWindowToken(), 0);

				if (findViewById(R.id.icongridview).getVisibility() == View.VISIBLE) {
					gridview.setAnimation(AccordionAnimation
							.outToBottomAnimation());
					gridview.setVisibility(View.GONE);
				} else {
					gridview.setAnimation(AccordionAnimation
							.inFromBottomAnimation());
					gridview.setVisibility(View.VISIBLE);
				}
			}
		});

		// Other format
		final CharSequence[] items = { "插入圖片", "插入連結", "字型顏色", "字型大小", "粗體文字",
				"斜體文字", "文字低線", "文字刪除線", "插入引文", "靠左對齊", "置中對齊", "靠右對齊",
				"隱藏內容" };

		final CharSequence[] itemTagNull = { "圖片網址", "網址", "", "", "粗體", "斜體",
				"底線", "刪除線", "引文", "靠左", "置中", "靠右", "隱藏內容" };

		final CharSequence[] itemTagSelect = { "img", "url", "", "", "b", "i",
				"u", "s", "quote", "left", "center", "right", "hide" };

		// colorItems are the labels, colorItemNull the full sample snippets used when nothing is
		// selected, and colorItemSelect the tag names; all three share indexes.
		final CharSequence[] colorItems = { "紅色", "綠色", "藍色", "紫色", "紫紅", "棕色",
				"黑色", "粉紅", "橙色", "金色", "深紅", "淺藍", "深藍", "淺綠" };

		final CharSequence[] colorItemNull = { "[#FF0000]紅色[/#FF0000]",
				"[#008000]綠色[/#008000]", "[#0000FF]藍色[/#0000FF]",
				"[#800080]紫色[/#800080]", "[#8D38C9]紫紅[/#8D38C9]",
				"[#A52A2A]棕色[/#A52A2A]", "[#000000]黑色[/#000000]",
				"[#FAAFBE]粉紅[/#FAAFBE]", "[#FFA500]橙色[/#FFA500]",
				"[#D4A017]金色[/#D4A017]", "[#800000]深紅[/#800000]",
				"[#008080]淺藍[/#008080]", "[#000080]深藍[/#000080]",
				"[#00FF00]淺綠[/#00FF00]", };

		final CharSequence[] colorItemSelect = { "#FF0000", "#008000",
				"#0000FF", "#800080", "#8D38C9", "#A52A2A", "#000000",
				"#FAAFBE", "#FFA500", "#D4A017", "#800000", "#008080",
				"#000080", "#00FF00", };

		// The size arrays follow the same parallel layout as the colour ones.
		final CharSequence[] sizeItems = { "超大", "特大", "大", "一般", "小", "特小" };

		final CharSequence[] sizeItemNull = { "[size=6]超大[/size=6]",
				"[size=5]特大[/size=5]", "[size=4]大[/size=4]",
				"[size=3]一般[/size=3]", "[size=2]小[/size=2]",
				"[size=1]特小[/size=1]", };

		final CharSequence[] sizeItemSelect = { "size=6", "size=5", "size=4",
				"size=3", "size=2", "size=1" };

		postMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Puts the selection in order so start <= end, because a selection dragged
				// backwards reports start greater than end.
				final int start, end;
				if (postContent.getSelectionStart() <= postContent
						.getSelectionEnd()) {
					start = postContent.getSelectionStart();
					end = postContent.getSelectionEnd();
				} else {
					start = postContent.getSelectionEnd();
					end = postContent.getSelectionStart();
				}

				new AlertDialog.Builder(sendReply.this)
						.setTitle("其他格式")
						.setItems(items,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										if (which == 2) {
											new AlertDialog.Builder(sendReply.this)
													.setTitle("字型顏色")
													.setItems(
															colorItems,
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	// The closing tag goes in at end first, because
																	// inserting at start first would shift the text and
																	// make end stale. The selection then moves by the
																	// opening tag's length. Example: "hello" selected
																	// 0..5 with #FF0000 gets "[#FF0000]", which is 9
																	// characters, and becomes 9..14.
																	if (start != end) {
																		postContent.getText()
																				.insert(end,
																						"[/"
																								+ (colorItemSelect[which])
																								+ "]");
																		postContent.getText()
																				.insert(start,
																						"["
																								+ (colorItemSelect[which])
																								+ "]");
																		postContent.setSelection(
																				start
																						+ ("["
																								+ (colorItemSelect[which]) + "]")
																								.length(),
																				end
																						+ ("["
																								+ (colorItemSelect[which]) + "]")
																								.length());
																	} else {
																		// With no selection, a sample snippet is inserted
																		// and its two-character colour label is selected.
																		// Example: at 0, "[#FF0000]紅色[/#FF0000]" leaves
																		// 9..11 selected.
																		postContent.getText()
																				.insert(start,
																						(colorItemNull[which]));
																		postContent.setSelection(
																				start
																						+ ("["
																								+ (colorItemSelect[which]) + "]")
																								.length(),
																				start
																						+ ("["
																								+ (colorItemSelect[which]) + "]")
																								.length()
																						+ 2);

																	}
																}
															}).show();
										} else if (which == 3) {
											new AlertDialog.Builder(sendReply.this)
													.setTitle("字型大小")
													.setItems(
															sizeItems,
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	if (start != end) {
																		postContent.getText()
																				.insert(end,
																						"[/"
																								+ (sizeItemSelect[which])
																								+ "]");
																		postContent.getText()
																				.insert(start,
																						"["
																								+ (sizeItemSelect[which])
																								+ "]");
																		postContent.setSelection(
																				start
																						+ ("["
																								+ (sizeItemSelect[which]) + "]")
																								.length(),
																				end
																						+ ("["
																								+ (sizeItemSelect[which]) + "]")
																								.length());
																	} else {
																		// With no selection, the label span is ("[" + label
																		// + "]").length()/2 in integer division. "超大" gives
																		// "[超大]", length 4, so 2 characters; "大" gives
																		// "[大]", length 3, so 1 character. Each covers
																		// exactly the label after "[size=N]".
																		postContent.getText()
																				.insert(start,
																						sizeItemNull[which]);
																		postContent.setSelection(
																				start
																						+ ("["
																								+ (sizeItemSelect[which]) + "]")
																								.length(),
																				start
																						+ ("["
																								+ (sizeItemSelect[which]) + "]")
																								.length()
																						+ ("["
																								+ (sizeItems[which]) + "]")
																								.length()
																						/ 2);

																	}
																}
															}).show();
										} else {
											// Same end-then-start insertion order as the colour
											// and size cases, so the start offset stays valid.
											if (start != end) {
												postContent.getText()
														.insert(end,
																"[/"
																		+ (itemTagSelect[which])
																		+ "]");
												postContent.getText()
														.insert(start,
																"["
																		+ (itemTagSelect[which])
																		+ "]");
												postContent.setSelection(
														start
																+ ("["
																		+ (itemTagSelect[which]) + "]")
																		.length(),
														end
																+ ("["
																		+ (itemTagSelect[which]) + "]")
																		.length());
											} else {
												// With no selection, this inserts
												// [tag]placeholder[/tag] and selects the
												// placeholder. Example: "b" at 0 inserts "[b]粗體[/b]"
												// and selects 3..5.
												postContent
														.getText()
														.insert(start,
																"["
																		+ (itemTagSelect[which])
																		+ "]"
																		+ (itemTagNull[which])
																		+ "[/"
																		+ (itemTagSelect[which]) + "]");
												postContent
														.setSelection(
																start
																		+ ("["
																				+ (itemTagSelect[which]) + "]")
																				.length(),
																start
																		+ ("["
																				+ (itemTagSelect[which]) + "]")
																				.length()
																		+ (itemTagNull[which])
																				.length());
											}
										}
									}
								}).show();
			}

		});
	}

	/**
	 * Private overload taking a String. TitleBarInit calls it with topicTitle.
	 */
	private void setTitle(String title) {
		titlebar_title.setText(title);
		titlebar_title.setSelected(true);
	}

	/**
	 * INVISIBLE keeps the bar's layout space, so the title bar does not reflow when loading ends.
	 */
	private void showProgressBar(boolean show) {
		if (show) {
			titlebar_progress.setVisibility(View.VISIBLE);
		} else {
			titlebar_progress.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The back key first closes an open icon grid, otherwise it asks before leaving. Returning
	 * true stops the default back behaviour, and every other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ReturnValue = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) // catch the back button action
		{
			if (gridview.getVisibility() == View.VISIBLE) // If the icon dock
															// is open, close
															// it
			{
				gridview.setAnimation(AccordionAnimation
						.outToBottomAnimation());
				gridview.setVisibility(View.GONE);
			} else {

				new AlertDialog.Builder(this)
						.setTitle("確定離開?")
						.setMessage("確定離開本頁面?")
						.setPositiveButton("離開",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										finish();

									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();

			}

		} else {
			ReturnValue = super.onKeyDown(keyCode, event);
		}

		return ReturnValue;
	}

	@Override
	public void onDestroy() {
		// Cancelling means onPostExecute does not run for the quote task, so it will not write to
		// this activity's views after they are destroyed.
		getQuoteTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * The upload runs off the UI thread behind a dialog that cannot be cancelled. A result of
	 * "LIHKError" (after trimming) counts as failure; any other text goes in at the cursor
	 * followed by a newline.
	 */
	private class uploadImage extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {

			String uploadResult;

			// The uploader is chosen by substring: "Glowfoto" is checked before "UpTow", and any
			// other value, including the default "eService", falls through to LIHKUploadEService.
			// Each uploader gets the path through _uploadFile before uploadFile runs.
			if (getSetting("setting_imgupload", "eService").contains("Glowfoto")) {
				LIHKUploadGlowfoto Uploader = new LIHKUploadGlowfoto();
				Uploader._uploadFile(params[0]);
				uploadResult = Uploader.uploadFile();

			} else if (getSetting("setting_imgupload","eService").contains("UpTow")) {
				LIHKUploadUpToW Uploader = new LIHKUploadUpToW();
				Uploader._uploadFile(params[0]);
				uploadResult = Uploader.uploadFile();

			} else {
				LIHKUploadEService Uploader = new LIHKUploadEService();
				Uploader._uploadFile(params[0]);
				uploadResult = Uploader.uploadFile();

			}

			return uploadResult;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(sendReply.this, "",
					"上傳中，請稍候...", true, false);
		}

		@Override
		protected void onPostExecute(String result) {

			if ("LIHKError".equals(result.trim())) {
				Toast.makeText(getApplicationContext(), "上傳失敗",
						Toast.LENGTH_SHORT).show();
			} else {
				postContent.getText().insert(
						postContent.getSelectionStart(),
						result + "\n");
			}

			progressDialog.dismiss();
		}
	}

	/**
	 * setting_directreply (default true) picks the quote source: LIHKDirectQuote, or a POST of
	 * form_id and form_rid to the reply server's sendReply_quote.php. Only the server path
	 * replaces a reply containing "LIHKError" with a fixed failure text; the direct result is
	 * returned as is.
	 */
	private class getQuote extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			Log.d("LIHKDebug", "getQuote Start");
			String quote;

			if (getSetting("setting_directreply", true)) {
				Log.d("LIHKDebug", "getQuote HKGolden");
				LIHKDirectQuote quotedirect = new LIHKDirectQuote(
						getApplicationContext());
				quotedirect.setQuote(topicID, replyID);
				quote = quotedirect.run();

			} else {
				Log.d("LIHKDebug", "getQuote LIHK");
				// Go LIHK
				String uriAPI = getSetting("setting_reply_server",
						"http://reply-relay.example")
						+ "/app/hkgolden/sendReply_quote.php";
				List<NameValuePair> postData = new ArrayList<NameValuePair>();
				postData.add(new BasicNameValuePair("form_id", topicID));
				postData.add(new BasicNameValuePair("form_rid", replyID));

				LIHKDefaultHttpClient conn = new LIHKDefaultHttpClient();
				conn._setURL(uriAPI);
				conn._setPostData(postData);
				quote = conn.run();

				if (quote.indexOf("LIHKError") >= 0) {
					quote = "引用失敗";
				}
			}

			return quote;

		}

		@Override
		protected void onPreExecute() {
			// Shows a loading toast and the title-bar spinner while the quote loads; onPostExecute
			// hides the spinner again.
			Toast.makeText(getApplicationContext(), "正載入引用文字",
					Toast.LENGTH_SHORT).show();
			showProgressBar(true);
		}

		@Override
		protected void onPostExecute(String result) {
			// The quote is put at offset 0, above any prefilled topicContent, and the cursor moves
			// to the end of the whole text so typing continues after it.
			postContent.getText().insert(0, result + "\n");
			postContent.setSelection(postContent.getText().toString().length());
			showProgressBar(false);
		}
	}

}
