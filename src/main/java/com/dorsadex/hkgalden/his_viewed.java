/*
 * Shows the locally stored viewing history as a paged list and opens a chosen topic from it.
 * onCreate builds the list and loads the newest 50 rows of the history table through getTopicList,
 * and the scroll listener then appends further 50-row blocks until a query comes back empty.
 * Clicks and long clicks go through topicSelect, which fills topicID, topicTitle, topicPage and
 * current_action, either at once or after getReplyCount fetches the reply count in the background.
 * startPageSelect then reads those fields to launch either the page list or the topic view, while
 * the menu toggles a per-row delete mode or clears the whole table.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsadex.hkgalden.connector.M_Page;
import com.dorsadex.hkgalden.lib.lihk.LIHKActivity;
import com.dorsadex.hkgalden.lib.lihk.LIHKListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class his_viewed extends LIHKActivity { 	
	private TextView titlebar_title;
	private ImageButton titlebar_back;
	private ListView topicListView;
	private String topicID;
	private String topicPage;
	private String topicReplys;
	private String topicTitle;
	/**
	 * Backing rows for the adapter; each map carries itemID (the tid), itemTitle, itemMember,
	 * itemPage, itemReplysText and itemReplys, and its list index equals the ListView position
	 * used by the click handlers.
	 */
	private ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
	private LIHKListAdapter listItemAdapter;
    /**
     * When true, a row click asks to delete that record instead of opening it; only the delete
     * menu item flips it.
     */
    private boolean deletemode = false;
    /**
     * Cleared once a history query returns no rows, after which neither the scroll listener nor
     * getTopicList loads anything more.
     */
    private boolean havenext = true;
	/**
	 * 1-based number of the last 50-row block requested from the history table.
	 */
	private int PageNow = 1;	
	/**
	 * Read by startPageSelect: a value containing pagelist opens the page list, anything else
	 * opens the topic view at topicPage.
	 */
	private String current_action = "pagelist";
    /**
     * Shown in getReplyCount.onPreExecute and dismissed in its onPostExecute, so it holds the
     * dialog of the task in progress.
     */
    ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState){ 
		super.onCreate(savedInstanceState);
		
		// Picks between two layout variants; both must supply the view ids looked up below.
		if (getSetting("setting_titlebarbtm", false)) { 
	    	setContentView(R.layout.history_filp);		    
		} 
		else {
			setContentView(R.layout.history);
		}
		
		if(Theme.contains("bed")) {
    		findViewById(R.id.darkfilter).setVisibility(View.VISIBLE);
    	}                
	          
	    titlebar_title =(TextView)findViewById(R.id.titlebarTitle);
	    titlebar_back = (ImageButton)findViewById(R.id.titlebarBack);
	    
	    setTitle("回帶");
	    
	    if(Theme.contains("bed")) {
	    	titlebar_back.setAlpha(50);
	    }
	    
	    titlebar_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				his_viewed.this.finish();
			}	    	
	    });	    
	    
		topicListView = (ListView)findViewById(R.id.HistoryListView);
		// The three keys bind in order to the three views, so itemReplysText, always empty here,
		// fills the reply view.
		listItemAdapter = new LIHKListAdapter(his_viewed.this, listItem,
                R.layout.topiclist_item,
                new String[] {"itemTitle", "itemMember", "itemReplysText"},
                new int[] {R.id.itemTitle, R.id.itemMember, R.id.itemReplysText}
        	);
		listItemAdapter.setColors(colors);
		topicListView.setAdapter(listItemAdapter);

		topicListView.setOnItemClickListener(new OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view,
	                                int position, long id) {
	        	
	        	if(deletemode) {
	        		new AlertDialog.Builder(his_viewed.this)
			    	.setTitle("確定刪除?")
			    	.setMessage("確定刪除記錄'" + listItem.get(position).get("itemTitle") +"'?")
			    	.setPositiveButton("刪除", new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {
			    			// Deletes every history row with this tid, then removes the entry at
			    			// the same position so the list and the table stay in step.
			    			db.execSQL("DELETE FROM history WHERE tid=?", new Object[]{listItem.get(position).get("itemID")});
    						listItem.remove(position);
			    			listItemAdapter.notifyDataSetChanged();
		                	topicListView.clearFocus();
			    		 }
			    	})
			        .setNegativeButton("取消",new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int which) {}
			        })
			        .show();  
	        	} else {
	        		// The default click action is pagelist, which reaches the last branch of
	        		// topicSelect.
	        		topicSelect(position, getSetting("setting_clickaction", "pagelist"));
	        	}
	        		    
	        }
	    });
		
		topicListView.setOnItemLongClickListener(new OnItemLongClickListener() {
	        public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
	        	// Returning true consumes the long click so the normal click handler does not also
	        	// run.
	        	topicSelect(pos, getSetting("setting_longclickaction", "hist_first"));
		        return true;
		    }
	    });
		
		getTopicList(PageNow);
		
		topicListView.setOnScrollListener(new OnScrollListener() {	        	
	        public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        	if (havenext) { 
		        	// True when the last row is on screen; the check for more than 5 rows keeps a
		        	// short list from requesting the next block.
		        	if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
		        		if(PageNow >= 1 && topicListView.getCount() > 5 ){
		        			PageNow++;
			        		getTopicList(PageNow);
			        		Log.d("LIHKDebug","Load Page "+PageNow);
		        		}
		        	}
	        	}
	        }
	        
	        public void onScrollStateChanged(AbsListView view, int scrollState) {}
	   });
	}
	
	private void getTopicList(int page) {
		if (havenext) {
			// The limit is written as offset,count: page 3 gives "100,50", skipping the 100 newest
			// rows and returning the next 50, newest first by date.
			Cursor cursor=db.query("history",new String[]{"_id", "title", "tid", "page", "date"},null,null,null,null,"date DESC",(page-1)*50+",50");
			// An empty block marks the end; the loop below then adds nothing.
			if(cursor.getCount()==0) {
				havenext = false;
			}

	    	while (cursor.moveToNext()){
	    		HashMap<String, String> map = new HashMap<String, String>();
				map.put("itemID", cursor.getString(2));
				map.put("itemTitle", cursor.getString(1));	
				// The date column is cut by position, characters 0-3, 4-5 and 6-7 as
				// year-month-day and 8-9, 10-11 as hour:minute, so it must hold at least 12
				// characters.
				map.put("itemMember", "於 "+
						cursor.getString(4).substring(0,4)+"-"+cursor.getString(4).substring(4,6)+"-"+cursor.getString(4).substring(6,8)+" "+
						cursor.getString(4).substring(8,10)+":"+cursor.getString(4).substring(10,12)+" 觀看第 "+cursor.getString(3)+" 頁");
				map.put("itemPage", cursor.getString(3));
				map.put("itemReplysText", "");	
				// itemReplys receives the stored page column, not a reply count.
				map.put("itemReplys", cursor.getString(3));
				listItem.add(map);		    		
	    	}
	    	
	    	cursor.close();
	    	listItemAdapter.notifyDataSetChanged();		 
		}    		    	
	}
	
	/**
	 * Maps an action setting to a destination by substring match. The hist_ checks must come
	 * before the plain ones, because "hist_first" also contains "first" and "hist_last" contains
	 * "last". Branches that already know the page call startPageSelect at once; the others start
	 * getReplyCount, whose onPostExecute sets topicPage to the last page and then calls
	 * startPageSelect.
	 */
	private void topicSelect(int position, String action ) {				
		HashMap<String, String> itemValue = listItem.get(position);
		topicID = itemValue.get("itemID");
		topicTitle = itemValue.get("itemTitle");					
			
		if (action.indexOf("hist_first") >= 0) {
			current_action = "direct";
			topicPage = "1";
			
			// Uses the page saved for this tid in the history table when a row exists; otherwise
			// it stays on page 1.
			Cursor cursor=db.query("history",new String[]{"page"},"tid=?",new String[]{topicID},null,null,null);
	    	if(cursor.getCount()>0) {
	    		cursor.moveToFirst();
	    		topicPage = cursor.getString(0);
	    	}
			cursor.close();
			
			startPageSelect();
		} else if (action.indexOf("first") >= 0) {
			current_action = "direct";
			topicPage = "1";
			startPageSelect();
		} else if (action.indexOf("hist_last") >= 0) {
			current_action = "direct";
			topicPage = "1";
			
			// Without a saved page it falls back to fetching the reply count, so the last page can
			// be computed.
			Cursor cursor=db.query("history",new String[]{"page"},"tid=?",new String[]{topicID},null,null,null);
			if(cursor.getCount()>0) {
				cursor.moveToFirst();
				topicPage = cursor.getString(0);
				startPageSelect();
	    	} else {
	    		new getReplyCount().execute();
	    	}
			cursor.close();
		} else if (action.indexOf("last") >= 0) {
			current_action = "direct";
			new getReplyCount().execute();
		} else {
			// Any unmatched action, including the default pagelist, fetches the reply count so the
			// page list receives topicReplys.
			current_action = "pagelist";
			new getReplyCount().execute();
		}
	}
	
	/**
	 * Both branches pass the extras in a Bundle under passvalue; the page list needs topicReplys
	 * as an integer string, while the topic view takes topicPage.
	 */
	private void startPageSelect() {
		if (current_action.contains("pagelist")) {
			Bundle bundle = new Bundle();
		    bundle.putString("topicID", topicID);
		    bundle.putString("topicTitle", topicTitle);
		    bundle.putString("topicReplys", topicReplys);
		    Intent intent = new Intent(his_viewed.this, page.class);
		    intent.putExtra("passvalue", bundle);
		    startActivity(intent); 
		} else {
			Bundle bundle = new Bundle();
		    bundle.putString("topicID", topicID);
		    bundle.putString("topicTitle", topicTitle);
		    bundle.putString("topicPage", topicPage);
		    Intent intent = new Intent(his_viewed.this, topicView.class);
		    intent.putExtra("passvalue", bundle);
		    startActivity(intent);
		}		
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.history_menu, menu);
        
        if (getSetting("setting_normalicon", false)) {
	        menu.findItem(R.id.menu_delete).setIcon(R.drawable.ic_menu_delete);
	        menu.findItem(R.id.menu_deleteall).setIcon(R.drawable.ic_menu_delete);
        }

        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        	case R.id.menu_delete:
        	// Each press toggles delete mode and relabels the item, so the next press shows the
        	// opposite action.
        	if (deletemode == false) {
        		deletemode = true;
			    item.setTitle("停止刪除");
        	} else {
        		deletemode = false;
			    item.setTitle("刪除模式");
        	}
        	break;
        	case R.id.menu_deleteall:
        		new AlertDialog.Builder(his_viewed.this)
		    	.setTitle("確定刪除全部記錄?")
		    	.setMessage("確定刪除全部瀏覽記錄?")
		    	.setPositiveButton("刪除", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			// Clears the whole history table, then closes the screen since nothing is
		    			// left to show.
		    			db.execSQL("DELETE FROM history");
		                listItem.clear();
		    			listItemAdapter.notifyDataSetChanged();
		                finish();
		    		 }
		    	})
		        .setNegativeButton("取消",new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {}
		        })
		        .show();  
        	break;
        }

        return true;
    }
		
    /**
     * Writes to the custom title bar view instead of the window title.
     */
    private void setTitle(String title) {
    	titlebar_title.setText(title);
    	titlebar_title.setSelected(true);
    }
    
    /**
     * Asks M_Page for the topic's reply count off the main thread, with a non-cancelable dialog
     * shown while it runs.
     */
    private class getReplyCount extends AsyncTask<String, Integer, Integer> {		
    	@Override
        protected Integer doInBackground(String... inputValue) {
			M_Page m_page = new M_Page();
			return m_page.run(topicID);				
        }
		
        protected void onPreExecute() {			
        	progressDialog = ProgressDialog.show(his_viewed.this, "", "載入頁數中，請稍候...", true, false);
        }
              
        protected void onPostExecute(Integer result) {
        	// topicReplys keeps the raw count for the page list, while topicPage gets the page
        	// count at 25 replies per page.
        	topicReplys =  result+"";
        	int mTopicReplys = result;
        	if(mTopicReplys==0) {
        		mTopicReplys = 1;
			}
			// Ceiling division: 51 replies gives 2 with remainder 1, so 3 pages; 0 replies is
			// treated as 1, so the result is at least page 1.
			int totalPages = mTopicReplys / 25;

			if (mTopicReplys % 25 != 0) 
			{
				totalPages++;				
			}
			topicPage = totalPages+"";
        	progressDialog.dismiss();
        	startPageSelect();
        }   
    }
}
