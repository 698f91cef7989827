/*
 * Lists the pages of one topic and opens the chosen page in the topic view. onCreate applies the
 * theme from settings, reads topicID, topicTitle and topicReplys from the passvalue bundle, and
 * either builds the list at once or, when the count equals 2000, fetches it again with
 * getReplyCount first. buildPageList turns the reply count into 25-reply pages, jumps straight to
 * the topic view when there is only one, and highlights the page last recorded for this tid in the
 * history table. Settings are read through the class's own getSetting helpers.
 */
package com.dorsadex.hkgalden;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsadex.hkgalden.connector.M_Page;
import com.dorsadex.hkgalden.lib.lihk.DatabaseOpenHelper;
import com.dorsadex.hkgalden.lib.lihk.LIHKListAdapter;
import com.dorsadex.hkgalden.lib.lihk.LIHKSettings;

import java.util.ArrayList;
import java.util.HashMap;

public class page extends ListActivity { 
	protected static boolean LightMode = false;
	protected static String LIHKServer ="";
	/**
	 * Static, so all instances share them; every onCreate overwrites Theme and colors.
	 */
	protected static String Theme;
	protected static int[] colors;
	private TextView Selection;
	private String topicID;
	private String topicTitle;
	private int topicReplys;
	
	private getReplyCount getReplyCountTask = new getReplyCount();
	private LIHKListAdapter listItemAdapter;
	private ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LIHKServer = getSetting("setting_lihk_server","http://www.app-server.example");
        Theme = getSetting("setting_display_theme","dark");
        
        if (Theme.contains("light")) {        	
        	setTheme(R.style.LightTheme);    //Set theme
        	getApplication().setTheme(R.style.LightTheme);
        	// Pair of row colours handed to the adapter through setColors; the second value
        	// differs between the light and dark themes.
        	colors = new int[] { 0, 0x10000000 };
        } else {
        	setTheme(R.style.DarkTheme);    //Set theme
        	getApplication().setTheme(R.style.DarkTheme);
        	colors = new int[] { 0, 0x10ffffff }; 
        }
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.listactivity);
    	
        if(Theme.contains("bed")) {
    		findViewById(R.id.darkfilter).setVisibility(View.VISIBLE);
    	}                
        
    	Bundle bundle = getIntent().getBundleExtra("passvalue");
    	topicID = bundle.getString("topicID");
    	topicTitle = bundle.getString("topicTitle");
    	// topicReplys must be an integer string; his_viewed sends the count it got from
    	// getReplyCount.
    	topicReplys = Integer.parseInt(bundle.getString("topicReplys"));
	    			    
	    setTitle(topicTitle);
	    
	    Selection = (TextView)findViewById(R.id.selection);
	    Selection.setText(topicTitle);
	    Selection.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				page.this.finish();
			}	    	
	    });	
	    
	    // A count of exactly 2000 is fetched again through M_Page; any other value builds the list
	    // directly.
	    if(topicReplys==2000) {
	    	getReplyCountTask.cancel(true);	    		    	
	    	getReplyCountTask = new getReplyCount();
	    	getReplyCountTask.execute();
	    } else {
	    	buildPageList(topicReplys);
	    }
	    	                	    	
	}
	
    private void buildPageList(int reply) {
    	// Ceiling division at 25 replies per page: 60 replies gives 2 plus one for the remainder
    	// of 10, so 3 pages; 0 is treated as 1.
    	if(reply==0) {
    		reply = 1;
		}
		int totalPages = reply / 25;

		if (reply % 25 != 0) 
		{
			totalPages++;
		}
		
		// if only 1 page
		if(totalPages==1) {			
			Intent intent = new Intent(this, topicView.class);
		    Bundle bundle = new Bundle();
		    bundle.putString("topicID", topicID);
		    bundle.putString("topicTitle", topicTitle.toString());
		    bundle.putString("topicPage", "1");
		    intent.putExtra("passvalue", bundle);
		    startActivity(intent);
		    this.finish();
		}
		
    	// Row i-1 holds page i, so list position and page number differ by one throughout.
    	for(int i=1;i<=totalPages;i++) {
    		HashMap<String, String> map = new HashMap<String, String>();
    		map.put("itemPage", i+"");
    		map.put("itemPageText", "第 "+i+" 頁");
    		listItem.add(map);    		
    	}    	
    	
    	int pageLayout = R.layout.page_item;
    	
    	if (getSetting("setting_bigpage", false)) { 
    		pageLayout = R.layout.page_item_big;
    	}
    		
		listItemAdapter = new LIHKListAdapter(this,listItem,pageLayout, new String[] {"itemPageText"}, new int[] {R.id.itemPageText});
		listItemAdapter.setColors(colors);
		
		int highLightNum = -1;
		
		// Opens its own DatabaseOpenHelper because this class does not extend LIHKActivity.
		DatabaseOpenHelper helper = new DatabaseOpenHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();		
		Cursor cursor=db.query("history",new String[]{"page"},"tid=?",new String[]{topicID},null,null,null);
    	if(cursor.getCount()>0) {
    		cursor.moveToFirst();
    		// The stored page is 1-based; subtracting 1 gives the row to highlight, so page 4
    		// highlights position 3.
    		highLightNum = Integer.parseInt(cursor.getString(0))-1;
    		listItemAdapter.setHighLight(highLightNum, 0x40ffff00);
    	}
    	cursor.close();
    	db.close();
		
		setListAdapter(listItemAdapter);
    }
    
    @Override
    protected void onListItemClick(ListView l,View v,int position,long id) {     	
    	Intent intent = new Intent(this, topicView.class);
	    Bundle bundle = new Bundle();
	    bundle.putString("topicID", topicID);
	    bundle.putString("topicTitle", topicTitle.toString());
	    // Position is 0-based, so position 0 sends page "1".
	    bundle.putString("topicPage", position+1+"");
	    intent.putExtra("passvalue", bundle);
	    startActivity(intent);
	    // By default the page list closes after the choice, so going back skips it.
	    if (getSetting("setting_backnopage", true)) { 
	    	this.finish();
	    }
    }
    
    private class getReplyCount extends AsyncTask<String, Integer, Integer> {		
    	@Override
        protected Integer doInBackground(String... inputValue) {
			M_Page m_page = new M_Page();
			return m_page.run(topicID);				
        }
              
        protected void onPostExecute(Integer result) {  
        	
        	try {
        	   buildPageList(result);
        	} catch (Exception e) {
        		Toast.makeText(getApplicationContext(),"線已斷", Toast.LENGTH_LONG).show();
        		buildPageList(1);
        	}
        }   
    }
    
    /**
     * Both overloads read through LIHKSettings with the application context, passing defaults
     * along as the fallback value.
     */
    public boolean getSetting(String value, boolean defaults) {
    	return LIHKSettings.getBoolean(getApplicationContext(), value, defaults);
    }
    
    public String getSetting(String value, String defaults) {
    	return LIHKSettings.getString(getApplicationContext(), value, defaults);
    }
}
