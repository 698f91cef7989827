/*
 * Shows the topics saved in the local favorite table as a paged list, reading 50 rows at a time as
 * the user scrolls to the end. A tap or long press passes an action setting to topicSelect, which
 * fills the shared topic fields. It then opens topicView or page directly, or first fetches a
 * reply count in getReplyCount to work out the page. The options menu toggles a delete mode, in
 * which taps delete single rows, or wipes the whole table. Refresh posts every stored topic id to
 * the server, writes back new reply counts and restarts the screen to show them.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsadex.hkgalden.connector.M_Page;
import com.dorsadex.hkgalden.lib.lihk.LIHKActivity;
import com.dorsadex.hkgalden.lib.lihk.LIHKDefaultHttpClient;
import com.dorsadex.hkgalden.lib.lihk.LIHKListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class his_myfav extends LIHKActivity{

    /**
     * Rows behind the adapter, each keyed itemID, itemTitle, itemMember, newReply, itemPage,
     * itemReplysText and itemReplys; only getTopicList appends to it, so pages pile up in query
     * order.
     */
    private ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
    private LIHKListAdapter listItemAdapter;//适配器

    private ImageButton titlebar_back;
    private ImageButton titlebar_refresh;
    private ProgressBar titlebar_progress;
    private ListView topicListView;
    private TextView titlebar_title;

    /**
     * When true, a tap asks to delete the row instead of opening it; the options menu toggles it.
     */
    private boolean deletemode = false;
    /**
     * Cleared once a page query returns no rows; after that the scroll listener stops loading and
     * getTopicList does nothing.
     */
    private boolean havenext=true;
    /**
     * 1-based page of the favorite table last requested; the scroll listener raises it before each
     * load.
     */
    private int PageNow = 1;
    ProgressDialog progressDialog;

    /**
     * Read by startPageSelect: any value containing pagelist opens page, anything else opens
     * topicView at topicPage.
     */
    private String current_action = "pagelist";

    /**
     * Set by topicSelect and getReplyCount for the row being opened, then read by startPageSelect;
     * each new selection overwrites them.
     */
    private String topicID;
    private String topicTitle;
    private String topicReplys;
    private String topicPage;

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The setting only picks between two layouts, so both must provide every view id looked up
        // below.
        boolean useclassic= getSetting("setting_titlebarbtm",false);
        if (useclassic){
            this.setContentView(R.layout.history_filp);
        } else {
            this.setContentView(R.layout.history);
        }

        if(Theme.contains("bed")){
            findViewById(R.id.darkfilter).setVisibility(View.VISIBLE);
        }

        titlebar_title = (TextView) this.findViewById(R.id.titlebarTitle);
        titlebar_back = (ImageButton) this.findViewById(R.id.titlebarBack);
        titlebar_progress = (ProgressBar) this.findViewById(R.id.titleProgress);
        titlebar_refresh = (ImageButton) this.findViewById(R.id.titleRefresh);
        titlebar_refresh.setVisibility(View.VISIBLE);
        setTitle("賣飛佛");

        if (Theme.contains("bed")){
            titlebar_back.setAlpha(50);
        }

        titlebar_back.setOnClickListener(new IB_titlebar_back());
        titlebar_refresh.setOnClickListener(new IB_titlebar_refresh());


        topicListView = (ListView) this.findViewById(R.id.HistoryListView);
        // Only title, member and reply text are bound to views; the other map keys travel with the
        // row for click handling.
        listItemAdapter = new LIHKListAdapter(this,listItem,R.layout.topiclist_item,new String[] {"itemTitle", "itemMember", "itemReplysText"},new int[] {R.id.itemTitle,R.id.itemMember,R.id.itemReplysText} );
        listItemAdapter.setColors(colors);
        topicListView.setAdapter(listItemAdapter);

        topicListView.setOnItemClickListener(new LV_topicListView_Click());
        topicListView.setOnItemLongClickListener(new LV_topicListView_LongClick());

        // The first page is read synchronously here, before the scroll listener is attached.
        getTopicList(PageNow);

        topicListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // check first if allow to load next page and end of list reached or not
                if(havenext && (firstVisibleItem + visibleItemCount==totalItemCount) && PageNow >=1 && topicListView.getCount()>5){

                    PageNow++;
                    getTopicList(PageNow);
                    Log.d("LIHKDebug", "Load Page "+PageNow);
                }
            }
        });

    }

    /**
     * Appends one page of favorites, newest date first, to listItem and refreshes the adapter. The
     * limit string is offset,count, so page 3 gives "100,50", which is rows 101 to 150. An empty
     * page clears havenext, so later calls return at once.
     */
    private void getTopicList(int page){
        if (havenext) {
            Cursor c = db.query("favorite",new String[] {"_id","title","tid","page","date","reply","reply_new"},null,null,null,null,"date DESC",(page-1)*50+",50");
            if (c.getCount()==0){
                havenext=false;
            }
            while (c.moveToNext()) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("itemID", c.getString(2));
                map.put("itemTitle", c.getString(1));
                // Unread
                int replynum = 0;
                // The unread count is reply_new minus reply, so 40 and 35 give 5; a null or
                // non-numeric column falls back to 0, which adds no new-reply tag.
                try {
                    replynum = Integer.parseInt(c.getString(6)) - Integer.parseInt(c.getString(5));
                } catch (Exception e){
                    replynum = 0;
                }
                // The date column must hold at least 12 characters, read as year(4), month, day,
                // hour and minute and shown as YYYY-MM-DD HH:MM; a positive count appends it and
                // sets newReply to 1.
                if (replynum >0){
                    map.put("itemMember", "於 "+c.getString(4).substring(0,4)+ "-"+ c.getString(4).substring(4,6)+"-"+ c.getString(4).substring(6,8)+" "+c.getString(4).substring(8,10)+":"+c.getString(4).substring(10,12)+" (新回應: "+ replynum+" )");
                    map.put("newReply","1");
                } else {
                    map.put("itemMember", "於 "+c.getString(4).substring(0,4)+ "-"+ c.getString(4).substring(4,6)+"-"+ c.getString(4).substring(6,8)+" "+c.getString(4).substring(8,10)+":"+c.getString(4).substring(10,12));
                    map.put("newReply","0");
                }
                map.put("itemPage", c.getString(3));
                map.put("itemReplysText", "");
                map.put("itemReplys", c.getString(3));
                listItem.add(map);
            }
            c.close();
            listItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Turns an action string into the page to open for row idx. The checks use indexOf, so
     * hist_first and hist_last must be tested before first and last, which they contain. The hist_
     * actions reuse the page stored in favorite. The last action, and hist_last with no stored
     * row, fetch the reply count. Any other action fetches the count and opens the page list.
     */
    private void topicSelect(int idx, String action){
        HashMap<String, String> itemValue = listItem.get(idx);
        topicID = itemValue.get("itemID");
        topicTitle = itemValue.get("itemTitle");
        if (action.indexOf("hist_first")>=0){
            current_action = "direct";
            topicPage = "1";
            // Page 1 stays in place if the topic has no favorite row.
            Cursor c = db.query("favorite", new String[] {"page"}, "tid=?",new String[] {topicID}, null, null, null);
            if (c.getCount()>0) {
                c.moveToFirst();
                topicPage=c.getString(0);
            }
            c.close();
            startPageSelect();
        } else if (action.indexOf("first")>=0){
            current_action = "direct";
            topicPage = "1";
            startPageSelect();
        } else if (action.indexOf("hist_last")>=0){
            current_action = "direct";
            topicPage = "1";
            Cursor c = db.query("favorite", new String[] {"page"}, "tid=?",new String[] {topicID}, null, null, null);
            if (c.getCount()>0) {
                c.moveToFirst();
                topicPage=c.getString(0);
                startPageSelect();
            } else {
                // No stored page, so getReplyCount works out the last page and calls
                // startPageSelect itself.
                new getReplyCount().execute();
            }
            c.close();
        } else if (action.indexOf("last")>=0){
            current_action = "direct";
            new getReplyCount().execute();
        } else {
            current_action = "pagelist";
            new getReplyCount().execute();
        }
    }

    /**
     * Both targets get a Bundle under passvalue: page receives the reply count, topicView the page
     * number.
     */
    private void startPageSelect(){
        if (current_action.contains("pagelist")){
            Bundle bundle = new Bundle();
            bundle.putString("topicID", topicID);
            bundle.putString("topicTitle", topicTitle);
            bundle.putString("topicReplys", topicReplys);
            Intent intent = new Intent(his_myfav.this, page.class);
            intent.putExtra("passvalue", bundle);
            startActivity(intent);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("topicID", topicID);
            bundle.putString("topicTitle", topicTitle);
            bundle.putString("topicPage", topicPage);
            Intent intent = new Intent(his_myfav.this, topicView.class);
            intent.putExtra("passvalue", bundle);
            startActivity(intent);
        }
    }


    /* ************************
     *
     * Titlebar Menu
     *
     * ************************ */



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.history_menu, menu);
        // Swaps both delete items to the plain delete icon when the setting is on.
        boolean normalicon = getSetting("setting_normalicon", false);
        if (normalicon){
            menu.findItem(R.id.menu_delete).setIcon(R.drawable.ic_menu_delete);
            menu.findItem(R.id.menu_deleteall).setIcon(R.drawable.ic_menu_delete);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()){
            case R.id.menu_delete:
                // Toggles delete mode and relabels the item to show how to leave the mode.
                if (!deletemode) {
                    deletemode = true;
                    item.setTitle("停止刪除");
                } else {
                    deletemode = false;
                    item.setTitle("刪除模式");
                }
                break;
            case R.id.menu_deleteall:
                new AlertDialog.Builder(his_myfav.this)
                        .setTitle("確定刪除全部記錄?")
                        .setMessage("確定刪除全部瀏覽記錄?")
                        .setPositiveButton("刪除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Removes every favorite, then closes the screen instead of
                                // showing an empty list.
                                db.execSQL("DELETE FROM favorite");
                                listItem.clear();
                                listItemAdapter.notifyDataSetChanged();
                                finish();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //doNothing
                            }
                        })
                        .show();

                break;
            default:
                break;
        }
        return true;
    }


    /* ************************
     *
     * Progress Display
     *
     * ************************ */
    private void showProgressBar(boolean starting){
        // The refresh button and the spinner share a spot, so exactly one of them is visible.
        if (starting){
            titlebar_refresh.setVisibility(View.INVISIBLE);
            titlebar_progress.setVisibility(View.VISIBLE);
        } else {
            titlebar_refresh.setVisibility(View.VISIBLE);
            titlebar_progress.setVisibility(View.INVISIBLE);
        }
    }


    /* ************************
     *
     * Titlebar Function
     *
     * ************************ */
    private void setTitle(String title){
        titlebar_title.setText(title);
        titlebar_title.setSelected(true);
    }

    private class IB_titlebar_refresh implements ImageButton.OnClickListener{
        @Override
        public void onClick(View view) {
            // Runs the server check; the task restarts this screen when it finishes.
            new newReplyNotify().execute();
        }
    }

    private class IB_titlebar_back implements ImageButton.OnClickListener{
        @Override
        public void onClick(View view) {
            finish();
        }
    }


    /* *****************************
     *
     * List View Actions
     *
     * ***************************** */
    private class LV_topicListView_Click implements ListView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int idx, long l) {
            // idx is captured as final so the confirm callback deletes the row that was tapped:
            // the database row by tid, the list entry by position.
            if (deletemode) {
                new AlertDialog.Builder(his_myfav.this)
                        .setTitle("確定刪除?")
                        .setMessage("確定刪除記錄'"+listItem.get(idx).get("itemTitle")+"'?")
                        .setPositiveButton("刪除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                db.execSQL("DELETE FROM favorite WHERE tid=?", new Object[]{listItem.get(idx).get("itemID")});
                                listItem.remove(idx);
                                listItemAdapter.notifyDataSetChanged();
                                topicListView.clearFocus();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //doNothing
                            }
                        })
                        .show();
            } else {
                // A tap defaults to pagelist when the setting is unset; a long press defaults to
                // hist_first.
                topicSelect(idx, getSetting("setting_clickaction", "pagelist"));
            }
        }
    }

    private class LV_topicListView_LongClick implements ListView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int idx, long l) {
            topicSelect(idx,getSetting("setting_longclickaction","hist_first"));
            return true;
        }
    }


    /* ***********************
     *
     * Async Task
     *
     ************************ */
    private class getReplyCount extends AsyncTask<String, Integer, Integer> {
        /**
         * The dialog is indeterminate and cannot be cancelled, so it stays up until onPostExecute
         * dismisses it.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(his_myfav.this, "", "載入頁數中，請稍候...", true, false);
        }

        @Override
        protected void onPostExecute(Integer result) {
            topicReplys = result+"";

            // 25 replies per page, rounded up, at least 1: 0 gives 1, 50 gives 2, 51 gives 3.
            int NumPages = 1;
            if (result==0){
                NumPages = 1;
            } else if ((result % 25)==0){
                NumPages = result / 25;
            } else {
                NumPages = (result / 25) +1;
            }

            topicPage = NumPages+"";
            progressDialog.dismiss();
            // topicReplys and topicPage are set above before startPageSelect reads them.
            startPageSelect();
        }

        @Override
        protected Integer doInBackground(String... inputValue) {
            // Runs M_Page for the selected topicID off the UI thread; the result is used as the
            // topic's reply count.
            M_Page m_page = new M_Page();
            return m_page.run(topicID);
        }
    }

    private class newReplyNotify extends AsyncTask<String, Void, Void>{

        @Override
        protected void onPreExecute() {
            showProgressBar(true);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showProgressBar(false);
            Toast.makeText(his_myfav.this.getApplicationContext(), "飛已更",Toast.LENGTH_SHORT).show();
            // Restarting this activity re-reads the list with the new reply_new values.
            startActivity(new Intent(his_myfav.this, his_myfav.class));
            finish();
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Builds a comma-terminated list of every favorite's tid, e.g. "12,34,".
            String checkpost = "";
            Cursor c = db.query("favorite", new String[]{"_id", "title", "tid", "page", "date"}, null, null, null, null, "date DESC");
            while (c.moveToNext() && c.getCount() >0) {
                checkpost += c.getString(2)+",";
            }
            c.close();

            /**
             * RUN NETWORK
             */
            LIHKDefaultHttpClient httpClient = new LIHKDefaultHttpClient();
            httpClient._setURL(LIHKServer+"/app/hkgolden/getNewReply2.php?v="+LIHKVersion);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("checkpost",checkpost));
            httpClient._setPostData(nameValuePairs);

            // The response is read as comma-separated tid-count pairs, so "12-40" sets reply_new
            // to 40 for tid 12; pieces without exactly one dash, or with a count of 0, are skipped
            // and keep their old value.
            String[] newpost = httpClient.run().split(",");
            for (int i=0;i<newpost.length; i++){
                String[] lineitem = newpost[i].split("-");
                if ((lineitem.length==2) && (!lineitem[1].equals("0"))){
                    db.execSQL("UPDATE favorite SET reply_new=? WHERE tid=?", new Object[]{lineitem[1], lineitem[0]});
                }
            }

            return null;
        }
    }
}
