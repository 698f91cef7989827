/*
 * Shows one channel's topic list, fetched page by page by a background task that parses a tagged
 * text response into row maps, and turns taps into a page picker or a topic view. onCreate wires
 * the views, reads the default channel and starts the first load. Scrolling to the bottom loads
 * the next page. Pull, the title buttons, a shake, the menu or a channel change call refresh(),
 * which clears the rows and starts again at page 1. Every load cancels the previous getTopic
 * before replacing the field, so a cancelled task's result never reaches onPostExecute. listItem
 * and topicIDs grow together, row for row.
 */
package com.dorsadex.hkgalden;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dorsadex.hkgalden.connector.API_Topics;
import com.dorsadex.hkgalden.lib.lihk.LIHKActivity;
import com.dorsadex.hkgalden.lib.lihk.LIHKDBExport;
import com.dorsadex.hkgalden.lib.lihk.LIHKListActivity;
import com.dorsadex.hkgalden.lib.lihk.LIHKListAdapter;
import com.dorsadex.hkgalden.lib.lihk.LIHKSettings;
import com.dorsadex.hkgalden.lib.lihk.ShakeListener;
import com.dorsadex.hkgalden.lib.quickaction.ActionItem;
import com.dorsadex.hkgalden.lib.quickaction.QuickAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class topicList extends LIHKActivity {
	/**
	 * Request codes that onActivityResult switches on; channel picker and settings screen.
	 */
	private static final int RESULT_CHANGE_CHANNEL = 1;
	private static final int RESULT_SETTINGS = 2;
	
	private ListView topicListView;
	private PullToRefreshListView topicListViewRefresh;
	private LIHKListAdapter listItemAdapter;
	private QuickAction qa;
	private AdView adView = null;
    /**
     * Saved first visible position and its pixel offset, captured once in onCreate; refresh
     * scrolls back to them.
     */
    private int listView_index, listView_top;
	/**
	 * Row maps shared by reference with listItemAdapter, with keys itemID, itemTitle, itemMember,
	 * itemReplysText, itemReplys and itemHistory; any change needs notifyDataSetChanged to show.
	 */
	private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();;
	/**
	 * IDs of rows already added, used to skip repeated topics across pages; cleared together with
	 * listItem.
	 */
	private ArrayList<String> topicIDs = new ArrayList<String>();
	private TextView titlebar_title, titlebar_notice;
	private ImageButton titlebar_more, titlebar_refresh;
	private ProgressBar titlebar_progress;
	/**
	 * channelList[n] is the display name for channelListVal[n], so both resource arrays must keep
	 * the same order and length.
	 */
	private String channelList[];
	private String channelListVal[];
    /**
     * loading mirrors the progress bar (see showProgressBar) and blocks scroll-triggered loads
     * while a fetch runs.
     */
    private boolean loading = false, expire = false;
	private String ChannelNow;
	/**
	 * Last requested page, 1-based; scroll loading stops after page 16.
	 */
	private int PageNow = 1;
	private ShakeListener mShaker = null;
	private int newest_version = 0;
	/**
	 * Created up front so the cancel calls made before the first execute have an object to act on.
	 */
	private getTopic getTopicTask = new getTopic();
	/**
	 * Time in milliseconds of the last Back press; a second press within 3000 ms exits.
	 */
	long BackBtnTime = 0;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Vibrator vibe = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		if (getSetting("setting_titlebarbtm", false)) {
			setContentView(R.layout.topiclist_filp);
		} else {
			setContentView(R.layout.topiclist);
		}
		// Menu close and double Back start this activity with CLEAR_TOP and this extra; such an
		// instance finishes at once, before any setup or loading.
		if (this.getIntent().getBooleanExtra("Exit me", false)) {
			finish();
		} else {
			if (LIHKActivity.Theme.contains("bed")) {
		    	findViewById(R.id.darkfilter).setVisibility(View.VISIBLE);
		    }
			// CookieSyncManager has to be created before it is used to sync cookies.
			CookieSyncManager.createInstance(this);
			if (adView == null) {
				adView =  (AdView) findViewById(R.id.adView);
			}
			adView.loadAd(new AdRequest());
			// Get All view and Components
			titlebar_title = (TextView) findViewById(R.id.titlebarTitle);
			titlebar_notice = (TextView) findViewById(R.id.titlebarNotice);
			titlebar_more = (ImageButton) findViewById(R.id.titlebarMore);
			titlebar_refresh = (ImageButton) findViewById(R.id.titleRefresh);
			titlebar_progress = (ProgressBar) findViewById(R.id.titleProgress);
			topicListViewRefresh = (PullToRefreshListView) findViewById(R.id.TopicListView);
			topicListViewRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh() {
					vibe.vibrate(25);
					refresh();
				}
			});
			// The inner ListView; topicSelect subtracts one from its positions, so its first
			// position is not a row of listItem.
			topicListView = topicListViewRefresh.getRefreshableView();
			ActionItemInit();
			TitleBarInit();
			
			// Channel names and values, and the default channel
			channelListVal = getResources().getStringArray(R.array.channelValue);
			channelList = getResources().getStringArray(R.array.channelList);
			// Sets the title to the display name whose value matches the saved channel; with no
			// match the title stays unchanged.
			ChannelNow = getSetting("setting_defaultchannel", "BW");
			for(int n = 0; n<channelListVal.length;n++) {
				if (channelListVal[n].equals(ChannelNow)) {
					setTitle(channelList[n]);
				}
			}
			
			// Load List on TopicList 
			listItemAdapter = new LIHKListAdapter(this, listItem, R.layout.topiclist_item,
				new String[] {"itemTitle", "itemMember", "itemReplysText", "itemHistory"},
				new int[] {R.id.itemTitle,R.id.itemMember,R.id.itemReplysText, R.id.colorbar}
			);
			listItemAdapter.setColors(colors);
			topicListView.setAdapter(listItemAdapter);
			
			// Listeners
			listView_index = topicListView.getFirstVisiblePosition();
		    View v = topicListView.getChildAt(0);
		    listView_top = (v == null) ? 0 : v.getTop();
			topicListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
					// Fires when the last visible row is the last item, e.g. first 10 plus 8
					// visible equals a total of 18. Pages 1–15 may advance, so page 16 is the last
					// loaded; the count above 5 stops an empty or short list from chaining page
					// loads.
					if (!loading && (firstVisibleItem + visibleItemCount == totalItemCount)) {
						if (PageNow >= 1 && PageNow <= 15 && topicListView.getCount() > 5) {
							PageNow += 1;
							// An AsyncTask can execute only once, so each load needs a fresh
							// instance after cancelling the old one.
							getTopicTask.cancel(true);
							getTopicTask = new getTopic();
							getTopicTask.execute(LIHKServer, ChannelNow, "" + PageNow, getSetting("setting_server", "R"));
							Log.d("LIHKDebug", "Load Page " + PageNow);
						}
				}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
				}
			});
			topicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The click action comes from settings, defaulting to pagelist; long click
					// defaults to hist_first.
					topicSelect(position, getSetting("setting_clickaction", "pagelist"));
				}
			});
			topicListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					topicSelect(position, getSetting("setting_longclickaction", "hist_first"));
					return true;
				}
			});

			// Shake refresh needs both paidversion and the setting; the listener rechecks the
			// setting so turning it off later takes effect without a restart.
			if (paidversion && getSetting("setting_shake", false)) {
				mShaker = new ShakeListener(this);
				mShaker.setOnShakeListener(new ShakeListener.OnShakeListener() {
					@Override
					public void onShake() {
						if (getSetting("setting_shake", false)) {
							vibe.vibrate(100);
							refresh();
						}
					}
				});	
			}
			
			// loading data! finally
			getTopicTask.cancel(true);
			getTopicTask = new getTopic();
			// Parameters are server, channel, page and server setting; doInBackground passes only
			// the last three on.
			getTopicTask.execute(LIHKServer, ChannelNow, "" + PageNow, getSetting("setting_server", "R"));
		}
		
	}
	
	/**
	 * Builds the six popup items once. The popup itself is rebuilt on every tap of the more
	 * button, and qa holds the latest one for the items to dismiss.
	 */
	private void ActionItemInit() {
		ActionItem ai1 = new ActionItem();
		ai1.setTitle("賣飛佛");
		ai1.setIcon(this.getResources().getDrawable(R.drawable.qa_myfav));
		ai1.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				startActivity(new Intent(getBaseContext(), his_myfav.class));
				qa.dismiss();
			}
		});
		
		ActionItem ai2 = new ActionItem();
		ai2.setTitle("回帶");
		ai2.setIcon(this.getResources().getDrawable(R.drawable.qa_history));
		ai2.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				startActivity(new Intent(getBaseContext(), his_viewed.class));
				qa.dismiss();
			}
		});
		
		ActionItem ai3 = new ActionItem();
		ai3.setTitle("留明回帶");
		ai3.setIcon(this.getResources().getDrawable(R.drawable.qa_replyhis));
		ai3.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				startActivity(new Intent(getBaseContext(), his_lauming.class));
				qa.dismiss();
			}
		});
		
		ActionItem ai4 = new ActionItem();
		ai4.setTitle("個人檔案");
		ai4.setIcon(this.getResources().getDrawable(R.drawable.qa_profile));
		ai4.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				startActivity(new Intent(getBaseContext(), his_profile.class));
				qa.dismiss();
			}
		});
		
		ActionItem ai5 = new ActionItem();
		ai5.setTitle("搜尋");
		ai5.setIcon(this.getResources().getDrawable(R.drawable.qa_search));
		ai5.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				startActivity(new Intent(getBaseContext(), search.class));
				qa.dismiss();
			}
		});
		
		ActionItem ai6 = new ActionItem();
		ai6.setTitle("設定");
		ai6.setIcon(this.getResources().getDrawable(R.drawable.qa_setting));
		ai6.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Coming back from settings with RESULT_OK restarts this activity (see
				// onActivityResult).
				startActivityForResult(new Intent(getBaseContext(), LIHKSettings.class), RESULT_SETTINGS);
				qa.dismiss();
			}
		});
		titlebar_more.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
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
	
	private void TitleBarInit() {
		titlebar_refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		titlebar_title.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeChannel();
			}
		});
	}
	/**
	 * Both lists are cleared before reloading, and the adapter is told at once; the new page
	 * arrives in onPostExecute.
	 */
	private void refresh() {
		topicListView.clearFocus();
		listItem.clear();
		topicIDs.clear();
		listItemAdapter.notifyDataSetChanged();
		
		topicListView.setSelectionFromTop(listView_index, listView_top);
		
		PageNow = 1;
		getTopicTask.cancel(true);
		getTopicTask = new getTopic();
		getTopicTask.execute(LIHKServer, ChannelNow, "" + PageNow, getSetting("setting_server", "R"));
	}
	/**
	 * The picker returns the chosen index as "position", which indexes channelList and
	 * channelListVal.
	 */
	private void changeChannel() {
		Intent intent = new Intent(this, LIHKListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", "轉台");
		bundle.putStringArray("items", channelList);
		bundle.putBoolean("finish", true);
		intent.putExtra("passvalue", bundle);
        startActivityForResult(intent, RESULT_CHANGE_CHANNEL);
	}
	private void topicSelect(int position, String action){
		// Position minus one maps a list position to a listItem index.
		HashMap<String, Object> itemValue = listItem.get(position-1);
		String itemID = (String)itemValue.get("itemID");
		// itemID "1" is the update notice row added by onPostExecute; it opens an external page in
		// the browser instead of a topic.
		if (itemID.equals("1")) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleforum"));
			startActivity(browserIntent);
		} else {
			Bundle bundle = new Bundle();
			String topicPage = "1";
			bundle.putString("topicID", itemID);
			bundle.putString("topicTitle", (String)itemValue.get("itemTitle"));
			// Zero replies count as one so there is at least one page. Pages are the reply count
			// divided by 25, rounded up: 60 gives 2 remainder 10, so 3; 50 gives exactly 2.
			int topicReplys = Integer.parseInt((String)itemValue.get("itemReplys")) == 0 ? 1 : Integer.parseInt((String)itemValue.get("itemReplys"));
			int pages = topicReplys / 25; 
			if (topicReplys % 25 != 0) pages += 1;
			// A single-page topic always opens page 1, whatever the action.
			if (pages == 1) {
				topicPage="1";
			} else {	
				// Matching uses indexOf, so hist_first and hist_last must be tested before first
				// and last, which they contain.
				if (action.indexOf("pagelist") >= 0) {
					bundle.putString("topicReplys", "" + topicReplys);
					Intent intent = new Intent(this, page.class);
					intent.putExtra("passvalue", bundle);
					this.startActivity(intent);
					// pagelist hands the reply count to the page picker and returns without
					// opening topicView.
					return;
				} else if (action.indexOf("hist_first") >= 0) {
					// The history table's page for this tid decides the page; with no row the
					// fallback is page 1 here and the last page for hist_last.
					Cursor cursor = db.query("history", new String[] {"page"}, "tid=?", new String[] {itemID}, null, null, null);
					topicPage = "1";
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						topicPage = cursor.getString(0);
					}
					cursor.close();
					Toast.makeText(getApplicationContext(), "第 " + topicPage + " 頁", Toast.LENGTH_SHORT).show();
				} else if (action.indexOf("hist_last") >= 0) {
					Cursor cursor = db.query("history", new String[] {"page"}, "tid=?", new String[] {itemID}, null, null, null);
					topicPage = "" + pages;
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						topicPage = cursor.getString(0);
					}
					cursor.close();
					Toast.makeText(getApplicationContext(), "第 " + topicPage + " 頁", Toast.LENGTH_SHORT).show();
				} else if (action.indexOf("first") >= 0) {
					topicPage="1";
				} else if (action.indexOf("last") >= 0) {
					topicPage = "" + pages;
				}
			}
			bundle.putString("topicPage", topicPage);
	    	Intent intent = new Intent(this, topicView.class);
			intent.putExtra("passvalue", bundle);
			startActivity(intent);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored; for the channel picker the missing position defaults to
		// index 0.
		if (resultCode == RESULT_OK) {
         switch (requestCode) {
            case RESULT_CHANGE_CHANNEL:
                int pos = data.getIntExtra("position", 0);
   				setTitle(channelList[pos]);
   				ChannelNow = channelListVal[pos];
   				refresh();
                break;
            case RESULT_SETTINGS:
            	// Restarting re-runs onCreate, so layout, default channel and shake settings are
            	// read again.
            	Intent intent = new Intent(this, topicList.class);
    			this.startActivity(intent);
    			finish();
	            break;
         }
		}
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		if (getSetting("setting_normalicon", false)) {
			menu.findItem(R.id.menu_newpost).setIcon(R.drawable.ic_menu_add);
			menu.findItem(R.id.menu_channel).setIcon(R.drawable.ic_menu_directions);
			menu.findItem(R.id.menu_back).setIcon(R.drawable.ic_menu_more);
			menu.findItem(R.id.menu_reflesh).setIcon(R.drawable.ic_menu_refresh);
			menu.findItem(R.id.menu_favorite).setIcon(R.drawable.ic_menu_favorites);
			menu.findItem(R.id.menu_close).setIcon(R.drawable.ic_menu_close_clear_cancel);
		}
		return true;
    }
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
    		case R.id.menu_newpost:
    			// Account values shorter than 5 characters, including the empty default, count as
    			// not set.
    			if (getSetting("setting_account_1", "").length() < 5) {
    				new AlertDialog.Builder(this)
        			.setTitle("帳戶尚未設定")
        			.setMessage("請先到設定輸入帳戶及密碼")
        			.setPositiveButton("進入設定", 
        					new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        					startActivityForResult(new Intent(topicList.this, LIHKSettings.class), RESULT_SETTINGS);
                        }
                    })
        			.setNegativeButton("取消", 
        					new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
                            
                        }
                    }).show();
		    	} else {
		    		startActivity(new Intent(this, sendPost.class));
		    	}
		    	break;
    		case R.id.menu_channel:
    			changeChannel(); 
    			break;
    		// Export and restore exceptions are caught and no message is shown.
    		case R.id.menu_exportdb:
    			LIHKDBExport exportdb = new LIHKDBExport(db);
    			try {
    				exportdb.export("LIHKDB", "dbbackup");
    			} catch (Exception e) {
    			}
    			break;
    		case R.id.menu_importdb:
    			LIHKDBExport dbimport = new LIHKDBExport(db);
    			try {
    				dbimport.restore("LIHKDB", "dbbackup");
    			} catch (Exception e) {
    			}
    			break;
    		case R.id.menu_history:
    			startActivity(new Intent(this, his_viewed.class)); 
    			break;
    		case R.id.menu_history_reply:
    			startActivity(new Intent(this, his_lauming.class)); 
    			break;
    		case R.id.menu_profile:
    			startActivity(new Intent(this, his_profile.class)); 
    			break;
    		case R.id.menu_search:
    			startActivity(new Intent(this, search.class)); 
    			break;
    		case R.id.menu_setting:
    			startActivityForResult(new Intent(this, LIHKSettings.class), RESULT_SETTINGS); 
    			break;
    		case R.id.menu_reflesh:
    			refresh(); 
    			break;
    		case R.id.menu_favorite:
    			startActivity(new Intent(this, his_myfav.class)); 
    			break;
    		case R.id.menu_close:
    			// Same exit path as a double Back press (see onKeyDown).
    			Intent intent = new Intent(this, topicList.class);
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			intent.putExtra("Exit me", true);
    			this.startActivity(intent);
    			finish();
    			break;
		}
	// Returns true for every item, handled or not.
	return true;
	}

	private void showProgressBar(boolean b) {
		if(b) {
			titlebar_refresh.setVisibility(View.INVISIBLE);
			titlebar_progress.setVisibility(View.VISIBLE);
		} else {
			titlebar_refresh.setVisibility(View.VISIBLE);
			titlebar_progress.setVisibility(View.INVISIBLE);
		}
		// onPreExecute sets this true and onPostExecute sets it false, bracketing each fetch.
		loading = b;
	}
	public void adWhirlGeneric() {
	}
	private void setTitle(String message) {
		titlebar_title.setText(message);
	}
	@Override
	public void onDestroy() {
		getTopicTask.cancel(true);
		super.onDestroy();
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {      
            startActivity(new Intent(this, search.class));
            result = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
	        // The first press stores its time and shows a toast; a second press within 3000 ms
	        // exits. E.g. presses at t and t+2000 exit, while t+4000 only stores a new time.
	        // BackBtnTime starts at 0, so the first press never exits.
	        if ((new Date().getTime() - BackBtnTime) < 3000) {
	        	Intent intent = new Intent(this, topicList.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("Exit me", true);
				this.startActivity(intent);
				finish();
	        } else {
        		BackBtnTime = new Date().getTime();
        		Toast.makeText(getApplicationContext(), "再按一次即可脫毒",Toast.LENGTH_SHORT).show();
	        }
	        result = true;
    	} else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
	@Override
	protected void onPause() {
		super.onPause();
		try {
			// adView is looked up again if null; any exception while hiding it is caught.
			if (adView == null) {
				adView =  (AdView) findViewById(R.id.adView);
			}
			adView.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
		}
		// The shake listener is paused and resumed with the activity lifecycle; it exists only
		// when shake was enabled in onCreate.
		if (mShaker != null) {
			mShaker.pause();
		}
	}
	@Override
	protected void onResume() {
	     super.onResume();
	     try {
			if (adView == null) {
				adView =  (AdView) findViewById(R.id.adView);
			}
			adView.setVisibility(View.VISIBLE);
	     } catch (Exception e){
	    	 
	     }
	     if (mShaker != null) {
	    	 mShaker.resume();
	     }
	}
	@Override
	public int getVersion() {
		int v = 0;
		try {
			v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return v;
		
	}

	private class getTopic extends AsyncTask<String, Integer, String> {
		@Override
	    protected String doInBackground(String... inputValue) {
			API_Topics d_topic  = new API_Topics();
			// inputValue[0], the server, is not passed to API_Topics.run.
			return d_topic.run(topicList.this, inputValue[1], inputValue[2], inputValue[3]);
		}
	    protected void onPreExecute() {
			showProgressBar(true);
	    }
	    protected void onPostExecute(String result) {
			topicListView.clearFocus();
			// "LIHKError" is the failure marker; anything else is parsed as topic data.
			if (!result.trim().equals("LIHKError")) {
				// A notice is set only while the current notice text has at most 5 characters, so
				// later pages don't replace it. The +8 skips the "<notice>" tag; with no closing
				// tag, substring throws and the notice stays as it was.
				if (result.indexOf("<notice>") >= 0 && titlebar_notice.getText().length() <= 5) {
					try {
						titlebar_notice.setClickable(false);
						titlebar_notice.setMovementMethod(LinkMovementMethod.getInstance());
						titlebar_notice.setText(Html.fromHtml(result.substring(result.indexOf("<notice>") + 8, result.indexOf("</notice>"))));
						titlebar_notice.setVisibility(View.VISIBLE);
						titlebar_notice.setSelected(true);
					} catch (Exception e) {
					}
				}
				// The notice row uses itemID "1" and zero replies, which topicSelect recognises.
				if (newest_version > getVersion() && getVersion() > 0) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("itemID", "1");
					map.put("itemTitle", "[LIHK公告]新已更, 請到Google Play更新");
					map.put("itemMember", "連尼住（評分:9999）");
					map.put("itemReplysText", "共1億個回應");
					map.put("itemReplys", "0");
					listItem.add(map);
					topicIDs.add("1");
				}
		    	// Each item holds seven fields separated by <split>; the lazy groups keep one item
		    	// from running into the next. Group 1 is the ID, 2 the title, 3 the member, 6 the
		    	// reply count and 7 is shown after the member.
		    	Pattern pattern = Pattern.compile("<item>(.*?)<split>(.*?)<split>(.*?)<split>(.*?)<split>(.*?)<split>(.*?)<split>(.*?)</item>");
		    	Matcher matcher = pattern.matcher(result);
		    	while (matcher.find()) {
					// With the repeat filter on (the default), an ID already in topicIDs is
					// skipped, so a topic that moves from page 1 to page 2 between loads shows
					// only once.
					if (matcher.groupCount() >= 7 && (!getSetting("setting_filter_repeat", true) || !topicIDs.contains(matcher.group(1)))) {

						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("itemID", matcher.group(1));
						map.put("itemTitle", matcher.group(2));
						map.put("itemMember", matcher.group(3) + "（評分:" + matcher.group(7) + "）");
						map.put("itemReplysText", "共 " + matcher.group(6) + " 個回應");
						map.put("itemReplys", matcher.group(6));
						
						// Colour bar: favourite, then replied, then viewed
						Cursor cursor = db.query("favorite", new String[] {"_id"}, "tid=?", new String[] {matcher.group(1)}, null, null, null, "0,1");
						// The favourite query runs even when colour notes are off; every branch
						// closes the cursor it holds.
						if (getSetting("setting_colornote", true)) {
							if (cursor.getCount() > 0) {
								cursor.close();
								map.put("itemHistory", getSetting("setting_colornote_myfav", -52378));
							} else {
								cursor.close();
								cursor = db.query("reply", new String[] {"_id"}, "tid=?", new String[] {matcher.group(1)}, null, null, null, "0,1");
								if (cursor.getCount() > 0) {
									cursor.close();
									map.put("itemHistory", getSetting("setting_colornote_lauming", -3342541));					
								} else {
			 						cursor.close();
			 						cursor = db.query("history", new String[] {"_id"}, "tid=?", new String[] {matcher.group(1)}, null, null, null, "0,1");
			 						if (cursor.getCount() > 0) {
			 							map.put("itemHistory", getSetting("setting_colornote_viewed", -10079233));
			 						} else {
			 							// An empty itemHistory means no colour for the bar.
			 							map.put("itemHistory", "");
			 						}
			 						cursor.close();
			 					}
							}
						} else {
							cursor.close();
							map.put("itemHistory", "");
						}
						listItem.add(map);
						topicIDs.add(matcher.group(1));
					}
		    	}
				// Notified once after all rows of the page are added.
				listItemAdapter.notifyDataSetChanged();
				Toast.makeText(getApplicationContext(), "撈已單", Toast.LENGTH_SHORT).show();
			} else {
		    	// On failure the page goes back one, so the next scroll to the bottom retries the
		    	// same page; page 1 stays at 1.
		    	if (PageNow > 1) PageNow -= 1;
				Toast.makeText(getApplicationContext(), "線已斷", Toast.LENGTH_SHORT).show();
			}
	    	// Only page 1 loads come from pull, refresh or start, so only they end the
	    	// pull-to-refresh indicator.
	    	if (PageNow == 1) {
	    		topicListViewRefresh.onRefreshComplete();
	    	}
			// Clearing loading here lets scroll-triggered loads run again.
			showProgressBar(false);
	    }
	  }

}
