/*
 * Lists the locally stored reading history from the "reply" table, newest first. Rows are loaded
 * 50 at a time, and the next block is fetched whenever the list is scrolled to its end. A tap
 * either deletes an entry (in delete mode) or opens its topic. The configured click action decides
 * whether that opens a page list, or a topic view at a page taken from the "reply" table or
 * computed from a reply count fetched in the background. topicSelect sets the shared fields
 * topicID, topicTitle, topicPage, topicReplys and current_action, which startPageSelect then
 * reads, so they must be set before it runs.
 */
package com.dorsadex.hkgalden;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsadex.hkgalden.connector.M_Page;
import com.dorsadex.hkgalden.lib.lihk.LIHKActivity;
import com.dorsadex.hkgalden.lib.lihk.LIHKListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class his_lauming extends LIHKActivity{
	/**
	 * Rows backing the adapter, in the same order as list positions; each map holds itemID (the
	 * tid), itemTitle, itemMember (formatted date and page), itemPage and itemReplys.
	 */
	private ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
    private ListView topicListView;
    private LIHKListAdapter listItemAdapter;
    private String topicID,topicTitle,topicReplys,topicPage;
    ProgressDialog progressDialog;
    private ImageButton titlebar_back;
    private TextView titlebar_title;
    private boolean deletemode = false;
    /**
     * Cleared once a query returns no rows; after that getTopicList does nothing and the scroll
     * listener stops requesting pages.
     */
    private boolean havenext = true;
	/**
	 * 1-based history page last requested; page n covers rows (n-1)*50 up to n*50-1 in date order.
	 */
	private int PageNow = 1;
    /**
     * "pagelist" makes startPageSelect open the page-list screen; "direct" opens the topic view at
     * topicPage.
     */
    private String current_action = "pagelist";
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Either layout must contain every view id looked up below.
        if (getSetting("setting_titlebarbtm", false)) {
            setContentView(R.layout.history_filp);
        } else {
            setContentView(R.layout.history);
        }
        
        if(Theme.contains("bed")) {
             findViewById(R.id.darkfilter).setVisibility(View.VISIBLE);
        }
        
        titlebar_title = (TextView)findViewById(R.id.titlebarTitle);
        titlebar_back = (ImageButton)findViewById(R.id.titlebarBack);
        setTitle("留明回帶");
        
        if(Theme.contains("bed"))
    		titlebar_back.setAlpha(50);
        	
        titlebar_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
        
        topicListView = (ListView) findViewById(R.id.HistoryListView);
        
        listItemAdapter = new LIHKListAdapter(
                this,
                listItem,
                R.layout.topiclist_item,
                new String[] { "itemTitle","itemMember","itemReplysText" },
                new int[] { R.id.itemTitle, R.id.itemMember, R.id.itemReplysText}
        );
        
        listItemAdapter.setColors(colors);
        topicListView.setAdapter(listItemAdapter);
        topicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick (AdapterView<?> adapterView, View view, final int position, long id) {
				// In delete mode a tap asks for confirmation and deletes instead of opening the
				// topic.
				if(deletemode) {
			        AlertDialog.Builder adb = new AlertDialog.Builder(his_lauming.this);
			        adb.setTitle("確定刪除?");
			        adb.setMessage("確定刪除記錄'" + listItem.get(position).get("itemTitle") + "'?");
			        adb.setPositiveButton("刪除", new DialogInterface.OnClickListener() {
				        @Override
			        	public void onClick(DialogInterface dialog, int which) {
				            // Deletes by tid, so every history row for that topic goes, but only
				            // the tapped list row is removed from the view.
				            db.execSQL("DELETE FROM reply WHERE tid=?", new Object[] { listItem.get(position).get("itemID") });
				            // The list and adapter are updated in place, so the table is not
				            // queried again.
				            listItem.remove(position);
				            listItemAdapter.notifyDataSetChanged();
				            topicListView.clearFocus();
			        	}
			        });
			        
			        adb.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				        @Override
			        	public void onClick(DialogInterface dialog, int which) {
			        	}
			        });
			        
			        adb.show();

				} else {
					topicSelect(position,getSetting("setting_clickaction", "pagelist"));
				}
			
			}
		});
        
        topicListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(android.widget.AdapterView<?> parent,android.view.View view, int position, long id) {
				// Long clicks use their own setting, defaulting to opening at the saved page.
				topicSelect(position, getSetting("setting_longclickaction", "hist_first"));
				return true;
			}
        });
        // Page 1 is loaded before the scroll listener is attached.
        getTopicList(PageNow);
        topicListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
        
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last row is visible, more pages may exist and the list holds more
				// than 5 rows. For example, with 50 rows loaded, first visible 42 and 8 visible,
				// 42+8 equals 50, so page 2 is requested. Once its rows are added the total grows
				// and the test fails until the user reaches the new end.
				if (havenext && (firstVisibleItem + visibleItemCount == totalItemCount) && (PageNow >= 1) && (topicListView.getCount() > 5)) {
					PageNow += 1;
					getTopicList(PageNow);
					Log.d("LIHKDebug","Load Page " + PageNow);
				}
			}
        });
    }
    
    private void getTopicList(int page) {
    	if(havenext) {
    		// The limit uses the "offset,count" form, so page 3 gives "100,50": skip 100 rows,
    		// take 50. Column indexes are 0 _id, 1 title, 2 tid, 3 page, 4 date.
    		Cursor c = db.query("reply", new String[] {"_id","title","tid","page","date"}, null, null , null, null,"date DESC",(page-1)*50 + ",50");
    		// Only an empty page stops loading, so a final partial page still causes one more
    		// empty query.
    		if(c.getCount()==0) havenext=false;
    		while (c.moveToNext()) {
    			HashMap<String, String> map = new HashMap<String, String>();
            
    			map.put("itemID", c.getString(2));
    			map.put("itemTitle", c.getString(1));
    			// The date column is sliced at characters 0-4, 4-6, 6-8, 8-10 and 10-12 into
    			// "yyyy-MM-dd HH:mm"; a value shorter than 12 characters throws
    			// StringIndexOutOfBoundsException.
    			map.put("itemMember", "於 " + c.getString(4).substring(0, 4).toString() + "-" + c.getString(4).substring(4, 6) + "-" + c.getString(4).substring(6, 8) + " " + c.getString(4).substring(8, 10) + ":" + c.getString(4).substring(10, 12) +" 觀看第 " + c.getString(3) + " 頁");
    			map.put("itemPage", c.getString(3));
    			map.put("itemReplysText", "");
    			// itemReplys holds the same page column as itemPage, not a reply count.
    			map.put("itemReplys", c.getString(3));
    			listItem.add(map);
            }
    		c.close();
    		listItemAdapter.notifyDataSetChanged();
    	}
    }
    
    private void topicSelect(int position,String action) {
    	HashMap<String, String> itemValue = listItem.get(position);
        
        topicID = itemValue.get("itemID");
        topicTitle = itemValue.get("itemTitle");
        // The substring checks must stay in this order: "hist_first" also contains "first" and
        // "hist_last" contains "last", so the plainer branches would otherwise catch them.
        if(action.indexOf("hist_first") >= 0 ) {
        	current_action = "direct";
        	topicPage = "1";
        	// Uses the page saved in "reply" for this tid, or page 1 when there is none.
        	Cursor c = db.query("reply", new String[] {"page"},"tid=?", new String[] {topicID},null,null,null);
        	if (c.getCount() > 0) {
        		c.moveToFirst();
        		topicPage = c.getString(0);
        	}
        	c.close();
        	startPageSelect();
        } else if ( action.indexOf("first") >= 0 ) {
        	current_action = "direct";
        	topicPage = "1";
        	startPageSelect();
        } else if (action.indexOf("hist_last") >= 0 ) {
        	current_action = "direct";
        	topicPage = "1";
        	Cursor c = db.query("reply", new String[] {"page"},"tid=?", new String[] {topicID},null,null,null);
        	if (c.getCount() > 0) {
        		c.moveToFirst();
        		topicPage = c.getString(0);
        		startPageSelect();
        	} else {
        		new getReplyCount().execute();
        	}
        	c.close();
        } else if ( action.indexOf("last") >= 0 ) {
        	current_action = "direct";
        	new getReplyCount().execute();
        } else {
        	current_action = "pagelist";
        	new getReplyCount().execute();
        }
    }
    
    /**
     * Fetches the reply count for the current topicID off the UI thread behind a non-cancelable
     * progress dialog, turns it into the last page number and then calls startPageSelect.
     */
    private class getReplyCount extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... inputValue) {
			M_Page m_page = new M_Page();
			return m_page.run(topicID);
		}
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(his_lauming.this, "",	"載入頁數中，請稍候...", true,false);
		}
	
		@Override
		protected void onPostExecute(Integer result) {
			// The raw count is kept for the page-list bundle.
			topicReplys = result + "";
			int numberOfPages = result;
			// A zero count is treated as 1 so it maps to page 1. Likewise 51 gives 51/25+1 = 3 and
			// 50 gives exactly 2.
			if (numberOfPages == 0) numberOfPages = 1;
			// 25 replies per page, rounded up
			if (numberOfPages % 25 != 0) {
				numberOfPages = numberOfPages/25 + 1;
         		} else {
         			numberOfPages = numberOfPages / 25;
         		}
			topicPage = numberOfPages + "";
			progressDialog.dismiss();
			startPageSelect();
		}
    }
    
    /**
     * Both targets receive the bundle under "passvalue". The page list gets topicReplys, and the
     * topic view gets topicPage.
     */
    private void startPageSelect() {
    	if(current_action.contains("pagelist")) {
    		Bundle bundle = new Bundle();
        
    		bundle.putString("topicID", topicID);
    		bundle.putString("topicTitle", topicTitle);
    		bundle.putString("topicReplys", topicReplys);
		
    		Intent startIntent = new Intent(this,page.class);
    		startIntent.putExtra("passvalue", bundle);
    		startActivity(startIntent);
    	} else {
    		Bundle bundle = new Bundle();
        
    		bundle.putString("topicID", topicID);
    		bundle.putString("topicTitle", topicTitle);
    		bundle.putString("topicPage", topicPage);
		
    		Intent startIntent = new Intent(this,topicView.class);
    		startIntent.putExtra("passvalue", bundle);
    		startActivity(startIntent);
    	}
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	getMenuInflater().inflate(R.menu.history_menu, menu);
    	if(getSetting("setting_normalicon", false)) {
			menu.findItem(R.id.menu_delete).setIcon(R.drawable.ic_menu_delete);
			menu.findItem(R.id.menu_deleteall).setIcon(R.drawable.ic_menu_delete);
		}
    	return true;
    }
    
    /**
     * menu_delete toggles delete mode and relabels its item. menu_deleteall asks for confirmation,
     * then empties the whole reply table and closes the screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
         	case R.id.menu_delete:
         		if(!deletemode) {
         			deletemode = true;
         			item.setTitle("停止刪除");
         		} else {
         			deletemode = false;
         			item.setTitle("刪除模式");
         		}
         		break;
    		
         	case R.id.menu_deleteall:
         		AlertDialog.Builder adb = new AlertDialog.Builder(this);
         		adb.setTitle("確定刪除全部記錄?");
         		adb.setMessage("確定刪除全部瀏覽記錄?");
         		adb.setPositiveButton("刪除", new DialogInterface.OnClickListener() {
        	        @Override
    	        	public void onClick(DialogInterface dialog, int which) {
        	            db.execSQL("DELETE FROM reply");
        	            listItem.clear();
        	            listItemAdapter.notifyDataSetChanged();
        	            // Closing is needed because havenext and PageNow still describe the old
        	            // list.
        	            finish();
    	        	}
        		});
        
        		adb.setNegativeButton("取消", new DialogInterface.OnClickListener() {
      	        	@Override
      	        	public void onClick(DialogInterface dialog, int which) {
      	        	}
         		});
         		adb.show();
         		break;
    	}
    	
    	return true;
    }
    
    /**
     * Selecting the TextView lets a marquee ellipsize scroll long titles, when the layout sets
     * one.
     */
    private void setTitle(String title) {
    	titlebar_title.setText(title);
    	titlebar_title.setSelected(true);
    }
}
