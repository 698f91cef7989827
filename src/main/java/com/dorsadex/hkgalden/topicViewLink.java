/*
 * Shows one discussion topic page by page in a WebView. The topic id and page come either from a
 * VIEW link or from a "passvalue" bundle. loadPage then runs a getContent task, which fetches and
 * converts the page off the UI thread, appends a block-list script and font styles, records
 * history and favorite data in db, and renders the HTML. Paging comes from the options menu, fling
 * gestures, shake, double taps and JavaScript calls through the "android" bridge. Choices made in
 * list activities come back through onActivityResult, keyed by request code. topicPage,
 * totalPages, haveNext, haveBack, loading, HTML and WebViewScroll are shared between these paths,
 * and loadPage is the one place that starts a fetch.
 */
package com.dorsadex.hkgalden;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsadex.hkgalden.connector.API_Content;
import com.dorsadex.hkgalden.lib.lihk.LIHKActivity;
import com.dorsadex.hkgalden.lib.lihk.LIHKListActivity;
import com.dorsadex.hkgalden.lib.lihk.LIHKNullActivity;
import com.dorsadex.hkgalden.lib.lihk.LIHKSettings;
import com.dorsadex.hkgalden.lib.lihk.LIHKWebView;
import com.dorsadex.hkgalden.lib.lihk.ShakeListener;
import com.dorsadex.hkgalden.lib.lihk.Utils;
import com.dorsadex.hkgalden.lib.quickaction.ActionItem;
import com.dorsadex.hkgalden.lib.quickaction.QuickAction;
import com.dorsadex.hkgalden.service.LIHKDirectMark;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Layout, theme, settings, db, LIHKServer and the other non-local names used below are reached
 * through LIHKActivity.
 */
public class topicViewLink extends LIHKActivity {
	// Topic Content
	private String topicID;
	private String topicTitle;
	/**
	 * Holds the reply count as text from the page's "reply" meta tag, and is written as-is into
	 * the history and favorite rows.
	 */
	private String replycount;
	// Content Data
	private ShakeListener mShaker = null;
	/**
	 * 1-based page number. onCreate turns 0 into 1, and loadPage overwrites it before each fetch
	 * so the background task sees the page being loaded.
	 */
	private int topicPage = 1;
	/**
	 * Set from the "totalPages" meta tag during a load, or recomputed from a reply count in
	 * pageSelector. It stays 0 until one of those runs.
	 */
	private int totalPages;
	/**
	 * Shared by the options menu and the bridge's blockuser. Each use opens a new query and closes
	 * it before returning.
	 */
	private Cursor cursor;
	/**
	 * Page labels last built by pageSelector, one per page, indexed from 0.
	 */
	private String[] pageSelectText;
	// Content View
    private ImageButton titlebar_close;
    /**
     * The refresh button and the title progress bar are swapped by showProgressBar while a load is
     * running.
     */
    public ImageButton titlebar_refresh;
    public ImageButton titlebar_more;
    public ProgressBar titlebar_progress;
    public ProgressBar webview_progress;
	private TextView titlebar_title;
	/**
	 * Final, so it is built in the constructor, where the inner listener class can already be
	 * created.
	 */
	private final GestureDetector mGestureDetector;
	private LIHKWebView webview;
    private QuickAction qa;
	// Content Loader
	private getContent getContentTask;
	// Content State
	private boolean haveNext;
	/**
	 * Set by the background task: haveBack is true only when topicPage is above 1. Only the fling
	 * handler checks it; backPage tests topicPage directly.
	 */
	private boolean haveBack;
	/**
	 * True between a task's onPreExecute and onPostExecute, through showProgressBar. nextPage and
	 * backPage refuse to move while it is set.
	 */
	private boolean loading = false;
	// Startactivityforesult requestCode
	private final int RESULT_CHANGE_PAGE = 1;
	private final int RESULT_BRIDGE_PAGE = 2;
	private final int RESULT_MARKING = 3;
	private final int RESULT_SHARE = 4;
	// Content Value
	private String HTML = "";
	/**
	 * Scratch value reused by each onActivityResult branch, so it only holds meaning inside one
	 * branch.
	 */
	private int pos;
	
	/**
	 * Creates a first getContent so loadPage can always call cancel on a non-null task, even
	 * before any fetch has started.
	 */
	public topicViewLink() {
		getContentTask = new getContent();
		mGestureDetector = new GestureDetector(new CustomGestureListener());
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // create Activity
    	super.onCreate(savedInstanceState);
    	// Title bar at bottom
    	if (getSetting("setting_titlebarbtm", false)) {
    		// Both layouts must provide every view id looked up below, or findViewById returns
    		// null and the listener setup fails.
    		setContentView(R.layout.topicview_filp);
    	} else {
    		setContentView(R.layout.topicview);
    	}
    	// Dark Mode
    	if(Theme.contains("bed")){
    		// A Theme value containing "bed" shows an overlay view from the layout.
    		findViewById(R.id.darkfilter).setVisibility(View.VISIBLE);
    	}
    	// Titlebar
        titlebar_title=(TextView)findViewById(R.id.titlebarTitle);
        titlebar_more=(ImageButton)findViewById(R.id.titlebarMore);
        titlebar_refresh=(ImageButton)findViewById(R.id.titleRefresh);
        titlebar_progress=(ProgressBar)findViewById(R.id.titleProgress);
        titlebar_close=(ImageButton)findViewById(R.id.titleClose);
        // All views must be found before ActionItemInit and TitleBarInit, since those attach
        // listeners to titlebar_more, titlebar_close and titlebar_refresh.
        webview_progress=(ProgressBar)findViewById(R.id.webview_progress);
        // QuickAction
        ActionItemInit();
        // TitleBar
        TitleBarInit();
		// Load Bundles
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
        	// Load By URL
        	Pattern pattern = Pattern.compile("\\/view\\/(\\d+)");
            // Takes the digits after "/view/" as the topic id. For example, a path
            // "/view/123/page/4" gives topicID "123".
            Matcher matcher = pattern.matcher(getIntent().getData().toString());
			if(matcher.find()) {
				topicID = matcher.group(1);
			} else {
				// A link with no topic id closes the activity. The return skips the rest of
				// onCreate, so webview stays null.
				finish();
				return;
			}
			// The title starts empty here and is filled from the page's title meta tag once the
			// first load finishes.
			topicTitle = "";
			try { 
				// The page part is optional: with no "/page/N" topicPage keeps its default of 1,
				// and a parse failure also falls back to 1.
				pattern = Pattern.compile("\\/page\\/(\\d+)");
	            matcher = pattern.matcher(getIntent().getData().toString());
				if(matcher.find()) {
					topicPage = Utils.parseInt(matcher.group(1));
				}
			} catch (Exception e) {
				topicPage = 1;
			}
        } else {
            // Load By Bundle
    		Bundle bundle = getIntent().getBundleExtra("passvalue");
    		// The bundle carries the page as a string. A missing or non-numeric value makes
    		// parseInt throw, which falls back to page 1.
    		topicID = bundle.getString("topicID");
            topicTitle = bundle.getString("topicTitle");
    		try {
    			topicPage = Integer.parseInt(bundle.getString("topicPage"));
    		} catch (Exception e) {
    			topicPage = 1;
    		}	
        }
		// Check
		if (topicPage == 0) {
			// Page 0 from either source is treated as the first page.
			topicPage = 1;
		}
        // Set Title
        setTitle(topicTitle);
		// WebView init
		webview = (LIHKWebView) findViewById(R.id.ViewWebView);
		// Registering the WebView lets a long press reach onCreateContextMenu, which builds the
		// image menu.
		registerForContextMenu(webview);
		// Page scripts reach the WebViewBridge methods as the global "android" object.
		webview.addJavascriptInterface(new WebViewBridge(), "android");
		// WebView Chrome
		webview.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int progress){
				// When loading completes, the bar is hidden. If battery save is on and a scroll
				// position was saved (anything but -1), the view jumps back to it, because
				// onResume reloads the page from the top.
				if(progress == 100) {
					webview_progress.setVisibility(View.GONE);
					if ((WebViewScroll > -1)&&(getSetting("setting_batterysave", true))) {
						webview.scrollTo(0, WebViewScroll);
					}
				} else {
					webview_progress.setVisibility(View.VISIBLE);
				}
				webview_progress.setProgress(progress);
			}			
		});
		// WebView Content
		webview.setWebViewClient(new WebViewClient(){
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Context context = view.getContext();
			    // Every link the user follows is handed to the system as an ACTION_VIEW intent
			    // instead of loading inside this WebView. Returning true stops the WebView from
			    // navigating itself.
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    context.startActivity(intent);
			    return true;
		    }
		});
		// Shake REFRESH
		if((paidversion)&&(getSetting("setting_shake", false))) {
			final Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	        mShaker = new ShakeListener(this);
	        mShaker.setOnShakeListener(new ShakeListener.OnShakeListener () {
	          @Override
	          public void onShake() {
	        	  if (getSetting("setting_shake", false)) {
		        	  vibe.vibrate(100);
		        	  refresh();
	        	  }
	          }
	        }); 
		}
		// First fetch, using the page resolved above.
		loadPage(topicPage);
    }
    // Actionbar
    private void ActionItemInit() {
    	// Add action item
    	ActionItem ai1 = new ActionItem();
        // The six items are built once here. A new QuickAction is created on each press of the
        // more button and these same items are added to it.
        ai1.setTitle("回覆");
        ai1.setIcon(getResources().getDrawable(R.drawable.qa_reply));
        ai1.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		reply();
        		// qa is only assigned in the more button's click handler, so it exists by the time
        		// any item in its popup can be clicked.
        		qa.dismiss();
        	}
        });
        ActionItem ai2 = new ActionItem();
        ai2.setTitle("一鍵留明");
        ai2.setIcon(getResources().getDrawable(R.drawable.qa_qreply));
        ai2.setOnClickListener(new OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		lauming();
            		qa.dismiss();
            	}
            });
        
        ActionItem ai3 = new ActionItem();
        ai3.setTitle("複製文字");
        ai3.setIcon(getResources().getDrawable(R.drawable.qa_copy));
        ai3.setOnClickListener(new OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		copytext();
            		qa.dismiss();
            	}
            });
        ActionItem ai4 = new ActionItem();
        ai4.setTitle("評分");
        ai4.setIcon(getResources().getDrawable(R.drawable.qa_marking));
        ai4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Returns position 0 or 1. The RESULT_MARKING branch adds 1, so the mark sent is
            	// "1" or "2".
            	Intent intent = new Intent(topicViewLink.this, LIHKListActivity.class);
            	Bundle bundle = new Bundle();
            	bundle.putString("title", "評分");
            	String[] markingList = {"正評", "負評"};
            	bundle.putStringArray("items", markingList);
            	bundle.putBoolean("finish", true);
            	intent.putExtra("passvalue", bundle);
            	startActivityForResult(intent, RESULT_MARKING);
            	qa.dismiss();
            }
        });
        ActionItem ai5 = new ActionItem();
        ai5.setTitle("分享");
        ai5.setIcon(getResources().getDrawable(R.drawable.qa_share));
        ai5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The returned positions 0, 1 and 2 pick, in order, the three branches of the
            	// RESULT_SHARE handler.
            	Intent intent = new Intent(topicViewLink.this, LIHKListActivity.class);
            	Bundle bundle = new Bundle();
            	bundle.putString("title", "分享");
            	String[] shareList = {"複製連結", "文章編號", "分享"};
            	bundle.putStringArray("items", shareList);
            	bundle.putBoolean("finish", true);
            	intent.putExtra("passvalue", bundle);
            	startActivityForResult(intent, RESULT_SHARE);
            	qa.dismiss();
            }
        });
        ActionItem ai6 = new ActionItem();
        ai6.setTitle("設定");
        ai6.setIcon(getResources().getDrawable(R.drawable.qa_setting));
        ai6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(), LIHKSettings.class));
                qa.dismiss();
            }
        });
    	// Add Action
        titlebar_more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap anchors a fresh popup to the pressed button.
                qa = new QuickAction(v);
                qa.addActionItem(ai1);
                qa.addActionItem(ai2);
                qa.addActionItem(ai3);
                qa.addActionItem(ai4);
                qa.addActionItem(ai5);
                qa.addActionItem(ai6);
                qa.show();
            }
        });
    }
    // TitleBar
    private void TitleBarInit () {
    	// Close Button
        if (getSetting("setting_closebtn", false)) {
        	// The close button stays in its layout default state unless the setting turns it
        	// visible. Its click listener is attached either way.
        	titlebar_close.setVisibility(View.VISIBLE);
        }
        titlebar_close.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		finish();
        	}
        });
    	// Refresh
        titlebar_refresh.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		refresh();
        	}
        });
    }
    // onActivityResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any result other than RESULT_OK, such as a cancelled list, is ignored.
    	if (resultCode == Activity.RESULT_OK) {
    		switch (requestCode) {
    		case RESULT_CHANGE_PAGE:
    			// List positions start at 0 and pages at 1. Picking the third label, "第3頁",
    			// returns position 2 and loads page 3.
    			pos = data.getIntExtra("position", 0);
    			loadPage(pos + 1);
    			break;
    		case RESULT_BRIDGE_PAGE:
    			Bundle bundle = data.getBundleExtra("passvalue");
    			// Every non-digit is stripped from the returned text, so " 12 " becomes 12. The
    			// text must contain at least one digit for parseInt to succeed.
    			pos = Integer.parseInt(bundle.getString("page").replaceAll("\\D", ""));
    			loadPage(pos);
    			break;
    		case RESULT_MARKING:
    			// Position 0 or 1 becomes mark 1 or 2, which is passed to sendMarking as a string.
    			pos = data.getIntExtra("position", 0);
    			pos += 1;
    			new sendMarking().execute(pos + "");
    			break;
    		case RESULT_SHARE:
    			pos = data.getIntExtra("position", 0);
    			// Position 0 copies the topic URL including the current page. Position 1 copies
    			// only topicID. Position 2 opens a share chooser with the title, the same URL and
    			// a fixed trailer.
    			if (pos == 0) {
    				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            		clipboard.setText("http://hkgalden.com/view/" + topicID + "/page/" + topicPage);
    				Toast.makeText(getApplicationContext(), "製已複", Toast.LENGTH_SHORT).show();
    			} else if (pos == 1) {
    				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    				clipboard.setText(topicID);
    				Toast.makeText(getApplicationContext(), topicID + " - 製已複", Toast.LENGTH_LONG).show();
    			} else if (pos == 2) {
    				Intent share = new Intent(android.content.Intent.ACTION_SEND);
    				share.setType("text/plain");
    				share.putExtra(Intent.EXTRA_TEXT, topicTitle + "\n\nhttp://hkgalden.com/view/" + topicID + "/page/" + topicPage + "\n\nLIHK HKGalden @ Android");
    				startActivity(Intent.createChooser(share, null));
    			}
    			break;
    		}
    	}		    	
    }
    // LoadPage
    private void loadPage(int page) {
    	// The single entry point for fetching. Every refresh, page change and result handler goes
    	// through here.
    	Log.d("LIHKDebug", "loadPage(" + page + ")");
    	// Set before the task starts, because the background task reads topicPage for haveNext,
    	// haveBack and the history rows.
    	topicPage = page;
		// Stopping the view and cancelling the old task means a slower, earlier fetch is not
		// rendered: a cancelled AsyncTask skips onPostExecute.
		webview.stopLoading();
		getContentTask.cancel(true);
		// An AsyncTask instance can execute only once, so each load needs a new one.
		getContentTask = new getContent();
		// The filter setting is passed as the string "1" or "0", like the other task parameters.
		String filter = "0";
		if (getSetting("setting_filter", false)) {
			filter = "1";
		}
        // Parameter order matters: doInBackground reads index 1 as the topic id and index 2 as the
        // page.
        getContentTask.execute(LIHKServer, topicID, topicPage + "", getSetting("setting_server", "R"), LoadImage, AnimationIcon, filter);
    }
	// Refresh
    private void refresh() {
		// Reloads the current page and leaves WebViewScroll unchanged.
		loadPage(topicPage);
    }
    // Reply
    private void reply() {
    	// "none" as replyID marks a plain reply, while quoteReply passes the id of the post being
    	// quoted.
    	if (checkaccount()) {
    		Intent intent = new Intent(this, sendReply.class);
        	Bundle bundle = new Bundle();
        	bundle.putString("topicID", topicID);
        	bundle.putString("topicTitle", topicTitle.toString());
        	bundle.putString("topicContent", "");
        	bundle.putString("topicPage", topicPage + "");
        	bundle.putString("replyID", "none");
        	intent.putExtra("passvalue", bundle);
        	startActivity(intent);	
    	}
    }
    // Quote Reply
    public void quoteReply(String replyID) {
    	// Shares checkaccount's gate with reply, so an unset account shows the settings dialog
    	// instead of opening the editor.
    	if (checkaccount()) {
    		Intent intent = new Intent(this, sendReply.class);
        	Bundle bundle = new Bundle();
        	bundle.putString("topicID", topicID);
        	bundle.putString("topicTitle", topicTitle.toString());
        	bundle.putString("topicContent", "");
        	bundle.putString("topicPage", topicPage + "");
        	bundle.putString("replyID", replyID);
        	intent.putExtra("passvalue", bundle);
        	startActivity(intent);
    	}
    }
    // lauming
    private void lauming() {
    	// Sends a fixed message to the topic through sendService with the stored credentials. The
    	// message comes from a setting and defaults to "留名", and page is always "1".
    	if (checkaccount()) {
			Bundle bundle = new Bundle();
			bundle.putString("LIHKServer", LIHKServer);
			bundle.putString("hkgserver", getSetting("setting_server", "R"));
			bundle.putString("username", getSetting("setting_account_1", ""));
			bundle.putString("password", getSetting("setting_password_1", ""));
			bundle.putString("formid", topicID);
			bundle.putString("title", topicTitle);
			bundle.putString("message", getSetting("setting_lauming", "留名"));
			bundle.putString("page", "1");
			Intent intent = new Intent("com.dorsadex.hkgalden.service.sendService");
			// Setting the package keeps the action-string intent inside this app.
			intent.setPackage(getPackageName());
			intent.putExtra("passvalue", bundle);
			startService(intent);
			// Unless the setting is turned off, the activity closes right after handing the
			// request to the service.
			if (getSetting("setting_laumingclose", true)) {
				finish();
			}
    	}
		
    }
    // Copy Text
    private void copytext() {
    	// Shift Event
    	KeyEvent shiftPressEvent = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SHIFT_LEFT);
    	// A left-shift key-down sent to the WebView puts it into text-selection mode. The toast
    	// then prompts the user to pick the text.
    	shiftPressEvent.dispatch(webview);
    	Toast.makeText(getApplicationContext(), "請選取文字", Toast.LENGTH_SHORT).show();
    }
    // checkaccount
    private boolean checkaccount() {
    	// An account name shorter than 5 characters counts as unset: the dialog is shown and false
    	// is returned. Callers go on only on true.
    	if (getSetting("setting_account_1", "").length() < 5) {
    		new AlertDialog.Builder(this)
				.setTitle("帳戶尚未設定")
				.setMessage("請先到設定輸入帳戶及密碼")
				.setPositiveButton("進入設定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(topicViewLink.this, LIHKSettings.class));
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
    		return false;
    	} else {
    		return true;
    	}
    }
    // NextPage
    private void nextPage() {
    	// The last-page check comes before the loading check, so on the last page the user sees
    	// the end-of-topic toast even while a load is running.
    	if (!haveNext) {
    		// 在尾頁
    		Toast.makeText(getApplicationContext(), "已在尾頁", Toast.LENGTH_SHORT).show();
    		return;
    	} else if (loading) {
    		Toast.makeText(getApplicationContext(), "載入中...", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	// Resetting to 0 makes the next completed load restore the top of the page, not the old
    	// position.
    	WebViewScroll = 0;
    	loadPage(topicPage + 1);
    }
    // BackPage
    private void backPage() {
    	// The first page is detected from topicPage alone, so this works before any load has set
    	// haveBack.
    	if(topicPage == 1) {
    		Toast.makeText(getApplicationContext(), "已在首頁", Toast.LENGTH_SHORT).show();
    		return;
    	} else if (loading) {
    		Toast.makeText(getApplicationContext(), "載入中...", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	WebViewScroll = 0;
    	loadPage(topicPage - 1);
    }
    // OptionMenu
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	getMenuInflater().inflate(R.menu.view_menu, menu);
    	// The favorite row is looked up once, when the menu is created, to choose the title. Later
    	// toggles update the item title directly.
    	cursor = db.query("favorite", new String[]{"_id", "title", "tid", "date"}, "tid=?", new String[]{topicID}, null, null, null);
    	if (cursor.getCount()!=0) {
    		menu.findItem(R.id.menu_favorite).setTitle("解除賣飛佛");
    	}
    	cursor.close();
    	// Swaps in a second set of icons for the six menu items.
    	if (getSetting("setting_normalicon", false)) {
    		menu.findItem(R.id.menu_backpage).setIcon(R.drawable.ic_menu_back);
			menu.findItem(R.id.menu_gallery).setIcon(R.drawable.ic_menu_gallery);
			menu.findItem(R.id.menu_nextpage).setIcon(R.drawable.ic_menu_next);
			menu.findItem(R.id.menu_reflesh).setIcon(R.drawable.ic_menu_refresh);
    		menu.findItem(R.id.menu_favorite).setIcon(R.drawable.ic_menu_favorites);
    		menu.findItem(R.id.menu_reply).setIcon(R.drawable.ic_menu_edit);
    	}
    	return true;
	}
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case R.id.menu_reflesh:
    		refresh();
    		break;
    	case R.id.menu_favorite:
    		// Toggles the favorite: with no row for this topic, one is added, otherwise every row
    		// for the topic is deleted.
    		cursor = db.query("favorite", new String[]{"_id", "title", "tid", "date", "reply"}, "tid=?", new String[]{topicID}, null, null, null);
    		Calendar c = Calendar.getInstance(); 
    		DecimalFormat nf = new DecimalFormat("00");
			// Builds a 14-digit timestamp: year, then two-digit month, day, hour, minute and
			// second. Calendar.MONTH counts from 0, hence the +1.
			String date = c.get(Calendar.YEAR)+nf.format(c.get(Calendar.MONTH)+1)+nf.format(c.get(Calendar.DAY_OF_MONTH))+nf.format(c.get(Calendar.HOUR_OF_DAY))+nf.format(c.get(Calendar.MINUTE))+nf.format(c.get(Calendar.SECOND));
    		if (cursor.getCount() == 0) {
    			cursor.close();
    			cursor = db.query("history", new String[]{"reply_new"}, "tid=?", new String[]{topicID}, null, null, null);
    			// Adding needs a history row for this topic, which getContent writes on each load.
    			// Without one, the add fails with a toast.
    			if (cursor.getCount() > 0) {
    				cursor.moveToFirst();
    				// The title is escaped into the SQL text. The id and the history's reply_new
    				// value are bound, and that value fills both reply columns.
    				db.execSQL("INSERT INTO favorite VALUES(null," + DatabaseUtils.sqlEscapeString(topicTitle) + ",?,'" + topicPage + "','" + date + "',?,?)", new Object[]{topicID, cursor.getString(0), cursor.getString(0)});
        			item.setTitle("解除賣飛佛");
    			} else {
    				Toast.makeText(getApplicationContext(), "賣飛佛添加失敗", Toast.LENGTH_SHORT).show();
    			}    			
    		} else {
    			db.execSQL("DELETE FROM favorite WHERE tid=?", new Object[]{topicID});
    			item.setTitle("賣飛佛");
    		}
    		cursor.close();
    		break;
    		
    	case R.id.menu_backpage:
    		// WebViewScroll is cleared here and again inside backPage and nextPage.
    		WebViewScroll = 0;
			backPage();
    		break;
    	case R.id.menu_gallery:
    		// The gallery gets the current page and totalPages, which is 0 until a load or
    		// pageSelector has set it.
    		Intent intent = new Intent(this, topicGallery.class);            
        	Bundle bundle = new Bundle(); 
        	bundle.putString("topicID", topicID);
        	bundle.putInt("PageNow", topicPage);
        	bundle.putInt("TotalPages", totalPages);
        	intent.putExtra("passvalue", bundle);
        	startActivity(intent);
    		break;    	
    	case R.id.menu_nextpage:
    		WebViewScroll = 0;
			nextPage();
    		break;
    	case R.id.menu_reply:
    		reply();
    		break;
    	}
    	return true;
	}
    // Context
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, view, menuInfo);    
      // Only long presses on the topic WebView get a menu.
      if (view.getId() == R.id.ViewWebView) {
    	final int ID_SAVEIMAGE = 505;
  		WebView.HitTestResult result = webview.getHitTestResult();
  		// For both image hit types, getExtra returns the image URL, which is kept in
  		// reviewImageLink for the item handlers.
  		if(result.getType()==WebView.HitTestResult.IMAGE_TYPE||result.getType()==WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE){
  			reviewImageLink = result.getExtra();
  			if(reviewImageLink.indexOf("file:///") != 0) {
  				menu.setHeaderTitle("圖片選單");
  				// All four items share one id. Each has its own listener, so the id plays no part
  				// in telling them apart.
  				menu.add(0, ID_SAVEIMAGE, 0, "下載圖片")
  				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
  					@Override
  					public boolean onMenuItemClick(MenuItem item) {
  						downloadImage();
  						// Returning false lets the normal menu handling continue after the
  						// listener.
  						return false;
  					}
  				});
  	    		menu.add(0, ID_SAVEIMAGE, 0, "複製連結")
  	    		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
  					@Override
  					public boolean onMenuItemClick(MenuItem item) {
  			    		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
  			    		clipboard.setText(reviewImageLink);
  						Toast.makeText(getApplicationContext(), "製已複", Toast.LENGTH_SHORT).show();
  						return false;
  					}
  	    		});
  				menu.add(0, ID_SAVEIMAGE, 0, "在相片模式中開啟").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
  					@Override
  					public boolean onMenuItemClick(MenuItem item) {
  						Intent intent = new Intent(topicViewLink.this, topicGallery.class);            
  			        	Bundle bundle = new Bundle(); 
  			        	bundle.putString("topicID", topicID);
  			        	bundle.putInt("PageNow", topicPage);
  			        	bundle.putInt("TotalPages", totalPages);
  			        	bundle.putString("currentImage", reviewImageLink);
  			        	intent.putExtra("passvalue", bundle);
  			        	startActivity(intent);
  						return false;
  					}
  				});
				menu.add(0, ID_SAVEIMAGE, 0, "在瀏覽器中開啟").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(reviewImageLink)));							
						return false;
					}
				});  				
  			}
  		}
      }
      
    }
    // Gesture
	private static final int SWIPE_MIN_DISTANCE = 150;
    /**
     * Pixel and pixels-per-second limits for a horizontal page swipe.
     */
    private static final int SWIPE_MAX_OFF_PATH = 100;
    private static final int SWIPE_THRESHOLD_VELOCITY = 1000;
	private class CustomGestureListener extends GestureDetector.SimpleOnGestureListener{
		
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = true;
            // A fling that drifts more than 100 px vertically is not treated as a swipe. For
            // example, from x=500 to x=300 with 40 px vertical drift at -1200 px/s, it moves to
            // the next page when haveNext is set.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                result=false;
            } else if ((e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)&&haveNext) {
            	final Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            	if (getSetting("setting_page_shake", true)) {
            		vibe.vibrate(25);
            	}
            	nextPage();
            } else if ((e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)&&haveBack) {
            	final Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            	if (getSetting("setting_page_shake", true)) {
            		vibe.vibrate(25);
            	}
            	backPage();
            }
            // Returns true for any fling within the vertical limit, even one that changed no page.
            return result;
        }
        
        @Override
        public boolean onDoubleTap(MotionEvent e) {
        	// Get visible height below the WebView top
        	int visibleHeight=getWindowManager().getDefaultDisplay().getHeight() - webview.getTop();
        	// The top quarter pages up and the bottom quarter pages down. For example, with a
        	// visible height of 800, taps below y=200 page up and above y=600 page down. The
        	// arithmetic is integer, so the fraction is truncated before rounding.
        	if (e.getY() < Math.round(visibleHeight * 25 / 100)) {
        		// Page Up
        		webview.pageUp(true);
        	} else if (e.getY() > Math.round(visibleHeight * 75 / 100)) {
        		// Page Down
        		webview.pageDown(true);
        	}
        	return true;
        }        
    }
	// Dispatch touch event
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
    	// With gestures on, the event still reaches the views first. The detector's answer then
    	// becomes the return value.
    	if (getSetting("setting_gesture", true)) {
            super.dispatchTouchEvent(e);
            return mGestureDetector.onTouchEvent(e);
    	} else {
    		return super.dispatchTouchEvent(e);
    	}
    }
	// Get Content
	private class getContent extends AsyncTask <String, Integer, String> {
		@Override
		protected String doInBackground(String... InputValue) {
			// Get Content
			API_Content d_content = new API_Content();
			// Fetches the raw page for the topic id and page, then converts it to HTML. A null or
			// empty result becomes the "LIHKError" marker.
			String source = d_content.getContent(getApplicationContext(), InputValue[1], InputValue[2]);
			String result = d_content.toHtml(InputValue[2], source);
			// Start Processing result
			if (result == null) {
				return "LIHKError";
			} else if (result.equals("")) {
				return "LIHKError";				
			} 
			// Get Meta Data
			Pattern pattern = Pattern.compile("http-equiv=\"(\\S*)\" content=\"(.*?)\"");
            // Reads meta tags of the form http-equiv="name" content="value". Names containing
            // "title", "totalPages" or "reply" fill the matching fields, and "title" is checked
            // first.
            Matcher matcher = pattern.matcher(result);
			while(matcher.find()) {
				if (matcher.group(1).contains("title")) {
					topicTitle = matcher.group(2);
				} else if (matcher.group(1).contains("totalPages")) {
					totalPages = Integer.parseInt(matcher.group(2));
				} else if (matcher.group(1).contains("reply")) {
					replycount = matcher.group(2);
				}
			}
			// Check Page
			if (totalPages > topicPage) {
				haveNext = true;
			} else {
				haveNext = false;
			}
			if (topicPage > 1) {
				haveBack = true;
			} else {
				haveBack = false;
			}	
			Log.d("LIHKDebug", "== Load Block List Start ==");
			// Builds a function that calls block() for each user id in the blockuser table, run on
			// window.onload. With rows 12 and 34 it becomes "function
			// blockcode(){block(12);block(34);}". block itself must be defined by the page HTML.
			String BlockUserScript = "function blockcode(){";
			// Load Block List
			Cursor cursor = db.query("blockuser", new String[]{"userid"}, null, null, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				BlockUserScript += "block(" + cursor.getString(0) + ");";
				while(cursor.moveToNext()) {
					try {
						// The loop checks that the cursor is still open, and skips rows that throw
						// while being read.
						if (!cursor.isClosed()) {
							BlockUserScript += "block(" + cursor.getString(0) + ");";
						}
					} catch (Exception e){
						continue;
					}
					
				}
			}
			cursor.close();
			BlockUserScript += "}";
			result += "<script>" + BlockUserScript + "window.onload=blockcode;</script>";
			// Footer
			if (ZoomEnable) {
				result += "<div style='height:45px;'></div>";
			}
			// Font Size
			if (getSetting("setting_fontsize", "normal").contains("big")) {
				result += "<style>html,body,table,td,div{font-size:20px;line-height:150%;}blockquote{margin:0px;padding:0px;max-width:100%;overflow-x:hidden;font-size:18px;}blockquote div{work-break:break-all;word-wrap:break-word;padding-left:5px;font-size:18px;}.content{work-break:break-all;word-wrap:break-word;max-width:100%;overflow-x:hidden;padding:10px;font-size:20px;}.quoteReply{text-align:right;font-size:18px;line-height:18px;}</style>";
			} else if (getSetting("setting_fontsize", "normal").contains("small")) {
				result += "<style>html,body,table,td,div{font-size:12px;line-height:150%;}blockquote{margin:0px;padding:0px;max-width:100%;overflow-x:hidden;font-size:10px;}blockquote div{work-break:break-all;word-wrap:break-word;padding-left:5px;font-size:10px;}.content{work-break:break-all;word-wrap:break-word;max-width:100%;overflow-x:hidden;padding:10px;font-size:12px;}.quoteReply{text-align:right;font-size:10px;line-height:10px;}</style>";
			} else {
				result += "<style>html,body,table,td,div{font-size:16px;line-height:150%;}blockquote{margin:0px;padding:0px;max-width:100%;overflow-x:hidden;font-size:14px;}blockquote div{work-break:break-all;word-wrap:break-word;padding-left:5px;font-size:14px;}.content{work-break:break-all;word-wrap:break-word;max-width:100%;overflow-x:hidden;padding:10px;font-size:16px;}.quoteReply{text-align:right;font-size:14px;line-height:14px;}</style>";
			}			
			// History
			try {
				// With no history row, one is inserted. Otherwise page and date are updated only
				// where the stored reply count is not above the new one. Favorite and reply rows
				// get the same date and page, and the favorite reply counts change only when
				// strictly lower. Any exception is swallowed, so a database error does not stop
				// the page from rendering.
				cursor = db.query("history", new String[]{"_id", "title", "tid", "date"}, "tid=?", new String[]{topicID}, null, null, null);
				Calendar c = Calendar.getInstance(); 
				DecimalFormat nf = new DecimalFormat("00");
				String date = c.get(Calendar.YEAR)+nf.format(c.get(Calendar.MONTH)+1)+nf.format(c.get(Calendar.DAY_OF_MONTH))+nf.format(c.get(Calendar.HOUR_OF_DAY))+nf.format(c.get(Calendar.MINUTE))+nf.format(c.get(Calendar.SECOND));
				if (cursor.getCount() == 0) {
					db.execSQL("INSERT INTO history VALUES(null," + DatabaseUtils.sqlEscapeString(topicTitle) + ",?,'" + topicPage + "'," + date + ",?,?)", new Object[]{topicID, replycount, replycount});
				} else {
					db.execSQL("UPDATE history SET date=" + date + " , page='" + topicPage + "', reply=?, reply_new=? WHERE tid=? AND reply <= ?", new Object[]{replycount, replycount, topicID, replycount});
				}
				cursor.close();
				db.execSQL("UPDATE favorite SET date='" + date + "' , page='" + topicPage + "' WHERE tid=?", new Object[]{topicID});
				db.execSQL("UPDATE reply SET date='" + date + "' , page='" + topicPage + "' WHERE tid=?", new Object[]{topicID});
				db.execSQL("UPDATE favorite SET reply=?, reply_new=? WHERE tid=? AND reply < ?", new Object[]{replycount, replycount, topicID, replycount});
			} catch (Exception e) {
				
			}
			Log.d("LIHKDebug", "Ended");
            return result;
		}
		@Override
		protected void onPreExecute() {
			// Shows progress and sets loading, which pauses nextPage and backPage until
			// onPostExecute.
			Log.d("LIHKDebug", "onPreExecute()");
			try {
				showProgressBar(true);
			} catch (Exception e) {}
			
		}
		@Override
		protected void onPostExecute(String result) {			
			// A failed fetch shows only a toast and leaves the previous page and HTML in place.
			if((result == "LIHKError")||(result.trim() == "" )) {
				Toast.makeText(getApplicationContext(), "線已斷", Toast.LENGTH_SHORT).show();		
			} else {
				HTML = result;
				// The asset base URL lets the page refer to files under the app's assets. HTML is
				// kept so onResume can redraw it.
				webview.loadDataWithBaseURL("file:///android_asset/", HTML , "text/html", "utf-8", null);
				webview.scrollTo(0, 0);
				Toast.makeText(getApplicationContext(), "撈已單", Toast.LENGTH_SHORT).show();
				setTitle(topicTitle);
				saveScroll = true;
			}
			// Hidden on both paths, which also clears loading.
			try {
				showProgressBar(false);
			} catch (Exception e) {}				
		}
	}
    // WebViewBridge
    public class WebViewBridge {
    	// Reply
    	@JavascriptInterface
    	public void quoteReply(String replyID) {
    		// Same as the activity's quoteReply, but callable from page script.
    		if (checkaccount()) {
	    		Intent intent = new Intent(topicViewLink.this, sendReply.class);
	        	Bundle bundle = new Bundle();
	        	bundle.putString("topicID", topicID);
	        	bundle.putString("topicTitle", topicTitle.toString());
	        	bundle.putString("topicContent", "");
	        	bundle.putString("topicPage", topicPage + "");
	        	bundle.putString("replyID", replyID);
	        	intent.putExtra("passvalue", bundle);
	        	startActivity(intent);
    		}
        }
    	// Block
    	@JavascriptInterface
    	public void blockuser(String userid, String username) {
			// Toggles the block: an unknown user id is inserted, a known one is deleted. The
			// change affects the blockcode script only from the next load.
			cursor = db.query("blockuser", new String[]{"userid"}, "userid=?", new String[]{userid}, null, null, null);
			if (cursor.getCount() == 0) {
				db.execSQL("INSERT INTO blockuser VALUES(" + DatabaseUtils.sqlEscapeString(userid) + "," + DatabaseUtils.sqlEscapeString(username) + ")");
				Toast.makeText(getApplicationContext(), "已封鎖: " + username, Toast.LENGTH_SHORT).show();
			} else {
				db.execSQL("DELETE FROM blockuser WHERE userid=" + DatabaseUtils.sqlEscapeString(userid));
				Toast.makeText(getApplicationContext(), "解除封鎖: " + username, Toast.LENGTH_SHORT).show();
			}
			cursor.close();
		}
    	// Change Page
    	@JavascriptInterface
    	public void changePage(String page) {
    		// Vibrate
    		final Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    		// The vibration follows the same setting as swipe paging.
    		if (getSetting("setting_page_shake", true)) {
    			vibe.vibrate(25);
    		}
    		// The page text goes through LIHKNullActivity. The RESULT_BRIDGE_PAGE handler expects
    		// a "page" string back in its passvalue bundle.
    		Intent intent = new Intent(topicViewLink.this, LIHKNullActivity.class);
    		Bundle bundle = new Bundle(); 
        	bundle.putString("page", page.trim());
        	intent.putExtra("passvalue", bundle);
        	startActivityForResult(intent, RESULT_BRIDGE_PAGE);    
    	}
    	// Page Selector
    	@JavascriptInterface
    	public void pageSelector(String totalreply) {
    		int topicReplys;
    		try {
    			// Tries a plain parse first, then retries with every non-digit removed.
    			topicReplys = Integer.parseInt(totalreply.trim());
    		} catch (Exception e) {
    			topicReplys = Integer.parseInt(totalreply.replaceAll("\\D", ""));
    		}
    		// A count of 0 is treated as 1, so the list always offers at least one page.
    		if (topicReplys == 0) {
    			topicReplys = 1;
    		}
    		// Ceiling division at 25 replies per page: 50 replies give 2 pages and 51 give 3.
    		totalPages = topicReplys / 25;
			if(topicReplys % 25 != 0) {
				totalPages++;
			}
			ArrayList<String> arrSelectText = new ArrayList<String>();
			for(int page = 1 ; page <= totalPages ; page++) {
				arrSelectText.add("第" + page + "頁");
			}
			pageSelectText = arrSelectText.toArray(new String[arrSelectText.size()]);
			Intent intent = new Intent(topicViewLink.this, LIHKListActivity.class);
        	Bundle bundle = new Bundle();
        	bundle.putString("title", "跳轉頁數");
        	// The current page is passed along with the labels so the list can tell which one is
        	// open.
        	bundle.putInt("topicPage", topicPage);
        	bundle.putStringArray("items", pageSelectText);
        	bundle.putBoolean("finish", true);
        	intent.putExtra("passvalue", bundle);
        	startActivityForResult(intent, RESULT_CHANGE_PAGE);
    	}
    	// Internal Link
    	@JavascriptInterface
    	public void internalLink (String message, String page) {
			// Opens another instance of this activity through the bundle path. An empty page
			// string becomes "1".
			Intent intent = new Intent();
        	intent.setClass(topicViewLink.this, topicViewLink.class);
        	Bundle bundle = new Bundle();
        	bundle.putString("topicID", message);
        	bundle.putString("topicTitle", "");
        	if (page.trim().length() == 0) {
        		bundle.putString("topicPage", "1");
        	} else {
        		bundle.putString("topicPage", page);
        	}
        	intent.putExtra("passvalue", bundle);
        	startActivity(intent);
    	}
    	@JavascriptInterface
    	public void marking (String mark) {
    		// The mark string from the page is sent unchanged, unlike the menu path, which
    		// converts a list position.
    		new sendMarking().execute(mark);
    	}
	}
	// Send Marking 
	private class sendMarking extends AsyncTask <String, Void, String> {
		// Send Marking
		@Override
		protected String doInBackground(String... marks) {
			// Sends the mark with the stored account and password for the current topic. Whatever
			// run returns is shown as the toast in onPostExecute.
			LIHKDirectMark directMark = new LIHKDirectMark(getApplicationContext());
			directMark.setVar(getSetting("setting_account_1", ""), getSetting("setting_password_1", ""), topicID, marks[0]);
			return directMark.run();
		}
		// Start Progress 
		@Override
		protected void onPreExecute() {
			Toast.makeText(getApplicationContext(), "評分傳送中", Toast.LENGTH_SHORT).show();
		}
		// Complete Marking
		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
		}
	}
	// Title
	private void setTitle(String title) {
		titlebar_title.setText(title);
		// A TextView ellipsized as a marquee scrolls only while selected, so long titles can move.
		titlebar_title.setSelected(true);
	}
	// Progress
	private void showProgressBar(boolean show) {
		// loading always mirrors whether the title progress bar is showing.
		loading = show;
		if (show) {
			titlebar_refresh.setVisibility(View.INVISIBLE);
			titlebar_progress.setVisibility(View.VISIBLE);
		} else {
			titlebar_refresh.setVisibility(View.VISIBLE);
			titlebar_progress.setVisibility(View.INVISIBLE);
		}
	}
	// Save Scroll Position
	private int WebViewScroll = -1;
	/**
	 * WebViewScroll of -1 means no saved position. saveScroll is set after each render and cleared
	 * on pause and destroy.
	 */
	private boolean saveScroll = false;
	// Stop loading on destroy
	@Override
	public void onDestroy() {
		// Cancelling keeps a finished fetch from touching the views after destroy.
		getContentTask.cancel(true);
		saveScroll = false;
		// A link without a topic id finishes onCreate before the view is found.
		if (webview != null) webview.loadData("", "text/html", "utf-8");
		super.onDestroy();
	}
	// Battery Save Function
	@Override
	protected void onPause() {
    	// Save Scroll
    	WebViewScroll = webview.getScrollY();
    	// The position is saved before the page may be blanked, so onProgressChanged can restore
    	// it after onResume reloads.
    	saveScroll = false;
		// With battery save on, (the default), the page is cleared while paused and redrawn from
		// HTML in onResume.
		if (getSetting("setting_batterysave", true)) {
        	webview.loadData("", "text/html", "utf-8");
		}
		// mShaker exists only when shake refresh was set up in onCreate.
		if (mShaker != null) {
			mShaker.pause();
		}
		super.onPause();
	}
	@Override
	protected void onResume () {
		super.onResume();
		if (getSetting("setting_batterysave", true)) {
        	// Redraws the cached page with the same base URL as a fresh load. Reaching 100%
        	// progress then restores WebViewScroll.
        	webview.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", null);			
		}
		if (mShaker != null) {
			mShaker.resume();
		}
	}
}
