/*
 * Runs a forum topic search and shows the matching topics in a list. A search (button or keyboard
 * search key) resets to page 1 and starts a fresh getTopic task, and the load-more menu item
 * requests the next page. The task fetches the results page in the background, then parses its
 * HTML with a regex into maps in listItem, the list the adapter displays. Tapping a row opens page
 * with that topic, and a long press opens topicView at the row's page.
 */
package com.dorsadex.hkgalden;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsadex.hkgalden.lib.lihk.LIHKActivity;
import com.dorsadex.hkgalden.lib.lihk.LIHKHttpURLConnection;
import com.dorsadex.hkgalden.lib.lihk.LIHKListAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class search extends LIHKActivity {
    
    //list view area
    private ListView topicListView; //listview name
    private LIHKListAdapter listItemAdapter; // listview adapter
    /**
     * Shared by the adapter and getTopic. Each row map uses the keys itemID, itemTitle,
     * itemMember, itemReplysText, itemReplys and itemPage, and the click handlers read them back
     * by row position.
     */
    private ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>(); //ArrayList list to display
    
    //search area
    private EditText searchText;
    private Button searchBtn;
    private Spinner searchType;
    /**
     * The labels and the values are parallel arrays: the spinner shows searchTypeArr, and its
     * selected position picks the same index in searchTypeVal, so both arrays must keep the same
     * order and length.
     */
    private static final String[] searchTypeArr = {"題目", "作者"};
    private static final String[] searchTypeVal = {"topic", "author"};

    //title bar area
    private ImageButton titlebar_back;
    private ProgressBar titlebar_progress;
    
    //general var
    private int PageNow = 1;
    /**
     * Starts as an unexecuted instance, so the first cancel call has a task object to act on. An
     * AsyncTask runs only once, so every new request builds a new one.
     */
    private getTopic getTopicTask = new getTopic();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //setContentView based on setting of button positioning
        if(this.getSetting("setting_titlebarbtm", false)) {
            setContentView(R.layout.search_filp);
        }else{
            setContentView(R.layout.search);
        }
        
        //bed Theme dark filter
        if (Theme.contains("bed"))
        	findViewById(R.id.darkfilter).setVisibility(View.VISIBLE);
        
        //titlebar_progress var handler
        titlebar_progress = (ProgressBar) findViewById(R.id.titleProgress);
        
        //topBarBack var handler + onclick
        titlebar_back = (ImageButton) findViewById(R.id.titlebarBack);
        topicListView = (ListView) findViewById(R.id.SearchListView);

        searchText = (EditText) findViewById(R.id.searchText);
        searchType = (Spinner) findViewById(R.id.searchType);
        searchBtn = (Button) findViewById(R.id.searchBtn);
        
        titlebar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // The spinner lists searchTypeArr in order, which keeps its positions in line with
        // searchTypeVal.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, searchTypeArr);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchType.setAdapter(adapter);
        
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topicListView.clearFocus();
                // Resetting to page 1 matters because the task clears the old results only when
                // its argument is "1".
                PageNow = 1;
                // Cancels any request still running before the new one starts, so an older page
                // does not keep loading.
                getTopicTask.cancel(true);
                getTopicTask = new getTopic();
                getTopicTask.execute(PageNow +"");
            }
        });
        
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {       
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
                       //判断是否是“搜索”键  
                       if(actionId == EditorInfo.IME_ACTION_SEARCH) { 
                        // Same steps as the search button, so the keyboard search key behaves like
                        // a tap on it.
                        topicListView.clearFocus();
                        PageNow = 1;
                        getTopicTask.cancel(true);
                        getTopicTask = new getTopic();
                        getTopicTask.execute(PageNow +"");
                       }  
                       // Returning false does not consume the action, so the editor keeps its
                       // default handling.
                       return false;  
                      } 
        });   

        // set List Adapter
        listItemAdapter = new LIHKListAdapter(this, // contex
                listItem, // data source
                R.layout.topiclist_item, // ListItem XML, Layout file name
                // Dynamic Data
                new String[] { "itemTitle", "itemMember", "itemReplysText" },
                // ListItem XML ID
                new int[] { R.id.itemTitle, R.id.itemMember, R.id.itemReplysText });
        listItemAdapter.setColors(colors);
        topicListView.setAdapter(listItemAdapter);

        // add onclick/longclick listener
        topicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The tapped row's position is used as an index into listItem because the
                // adapter shows that list in order.
                String itemTitle = listItem.get(position).get("itemTitle");
                String itemID = listItem.get(position).get("itemID");

                Bundle b = new Bundle();
                b.putString("topicID", itemID);
                b.putString("topicTitle", itemTitle);
                // Passes the reply count without thousands separators, as stored by onPostExecute.
                b.putString("topicReplys", listItem.get(position).get("itemReplys"));

                Intent intent = new Intent(search.this, page.class);
                intent.putExtra("passvalue", b);
                startActivity(intent);
            }
        });
        topicListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                    long id) {
                String itemTitle = listItem.get(position).get("itemTitle");
                String itemID = listItem.get(position).get("itemID");
                // Opens topicView at a given page rather than at the start of the topic, and the
                // toast shows that page number.
                String itemPage = listItem.get(position).get("itemPage");
                
                Bundle b = new Bundle();
                b.putString("topicID", itemID);
                b.putString("topicTitle", itemTitle);
                b.putString("topicPage", itemPage);

                Intent intent = new Intent(search.this, topicView.class);
                intent.putExtra("passvalue", b);
                Toast.makeText(getApplicationContext(), "自動跳轉第 "+itemPage+" 頁", Toast.LENGTH_SHORT).show();
                startActivity(intent);
                return true;
            }
        });
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        // Swaps in the plain icon when that setting is on. The menu item must exist in
        // search_menu.
        if(this.getSetting("setting_normalicon", false)){
            menu.findItem(R.id.menu_loadmore).setIcon(R.drawable.ic_menu_next);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.menu_loadmore:
            topicListView.clearFocus();
            // Load more asks for the next page. Since the argument is not "1", new rows are added
            // after the existing ones.
            PageNow = PageNow + 1;
            getTopicTask.cancel(true);
            getTopicTask = new getTopic();
            getTopicTask.execute(PageNow +"");
            break;
        }
        return true;
    }
    
    private class getTopic extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... inputValue) {  

            // Only a fresh search (page "1") empties the list, and later pages keep adding to it.
            // The list is emptied on the UI thread, with the adapter told at once.
            if(inputValue[0].equals("1")) runOnUiThread(new Runnable() {
                public void run() {
                    listItem.clear();
                    listItemAdapter.notifyDataSetChanged();
                }
            });
            
            // The query is URL-encoded so spaces and non-ASCII text fit in a path segment.
            String searchstring = URLEncoder.encode(searchText.getText().toString());
            // The spinner position indexes searchTypeVal, so for example position 1 gives
            // "author".
            String searchtype = searchTypeVal[searchType.getSelectedItemPosition()];
            
            // The URL path is type, then query, then page. A search for "abc" by title on page 2
            // ends in /search/topic/abc/2.
            String uriAPI = "http://hkgalden.com/search/"+ searchtype +"/"+ searchstring + "/" + inputValue[0]; 
            LIHKHttpURLConnection conn = new LIHKHttpURLConnection();
            conn._setURL(uriAPI);
            return conn.run();
            
        }

        @Override
        protected void onPreExecute() {
            showProgressBar(true);
        }

        @Override
        protected void onPostExecute(String result) {
            topicListView.clearFocus();
            
            if (!result.trim().equals("LIHKError")) {
                // Group 1 is the numeric topic ID, group 2 the title attribute, group 3 the author
                // cell and group 4 the reply count cell. Each match becomes one row, and a page
                // with no match adds no rows.
                Pattern pattern = Pattern.compile("<tr><td colspan=\\\"5\\\"><a href=\\\"http:\\/\\/hkgalden.com\\/view\\/(\\d+)\\\" title=\\\"(.*?)\\\">.*?<td colspan=\"2\">(.*?)<\\/td><td>(.*?)<\\/td>");
                Matcher matcher = pattern.matcher(result);
                while (matcher.find()) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("itemID", matcher.group(1));
                    map.put("itemTitle", matcher.group(2));
                    map.put("itemMember", matcher.group(3));
                    // The display text keeps the count as shown on the site, for example "1,234".
                    map.put("itemReplysText", "共 "+matcher.group(4)+" 個回應");
                    // Commas are removed for the value passed on, so "1,234" becomes "1234".
                    map.put("itemReplys", matcher.group(4).replace(",", ""));
                    // The page last read in the viewing history, or page 1 for an unread topic.
                    Cursor cursor = db.query("history", new String[] {"page"}, "tid=?", new String[] {matcher.group(1)}, null, null, null);
                    map.put("itemPage", cursor.moveToFirst() ? cursor.getString(0) : "1");
                    cursor.close();
                    listItem.add(map);
                }
                Toast.makeText(getApplicationContext(), "尋已搜", Toast.LENGTH_SHORT).show();
            } else {//Network Error
                // The page number is set back so the next load-more asks for the same page again.
                // It never goes below 1.
                if(PageNow >1)PageNow = PageNow - 1;
                Toast.makeText(getApplicationContext(), "線已斷", Toast.LENGTH_SHORT).show();
            }

            // Tells the list to redraw only after every row of this page has been added.
            listItemAdapter.notifyDataSetChanged();
            showProgressBar(false);
        }

    }

    /**
     * INVISIBLE hides the spinner but keeps its space, so the title bar layout does not shift.
     */
    private void showProgressBar(boolean show) {
        if(show) {
            titlebar_progress.setVisibility(View.VISIBLE);
        } else {
            titlebar_progress.setVisibility(View.INVISIBLE);
        }
    }

}
