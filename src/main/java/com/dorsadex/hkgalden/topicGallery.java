/*
 * Gathers the image links posted in a forum topic and shows them as a horizontal strip of
 * thumbnails above a WebView that displays the chosen full-size image. onCreate reads the topic
 * ID, page numbers and an optional starting image from the intent's "passvalue" bundle, sets up
 * the views, then starts LoadImageListTask. That task fetches one page or every page and appends
 * each new URL to PhotoURLS, adding a placeholder to the adapter at the same time. Each batch
 * restarts LoadThumbnailTask, which swaps placeholders for downscaled thumbnails. PhotoURLS and
 * the adapter list must stay index-aligned, because a tap and a thumbnail swap both use one
 * position for both lists.
 */
package com.dorsadex.hkgalden;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorsadex.hkgalden.connector.API_Content;
import com.dorsadex.hkgalden.lib.lihk.LIHKActivity;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class topicGallery extends LIHKActivity {
	// Values passed in through the intent
	private String TopicID;
	private int TotalPages;
	/**
	 * Starts as the page passed in; getPage overwrites it with each page it loads.
	 */
	private int PageNow;

	private WebView galleryView;
	private ProgressBar galleryViewProgress;
	private Gallery galleryScroll;
	private ImageAdapter imageAdapter;
	/**
	 * Shared placeholder for thumbnails not yet fetched. LoadThumbnailTask checks by identity (==)
	 * which slots still need fetching, so the same instance must be used for every placeholder.
	 */
	private BitmapDrawable defaultThumbnail;
	
	/**
	 * Index i here matches adapter item i; entries are only appended, never removed.
	 */
	private ArrayList<String> PhotoURLS = new ArrayList<String>();
	private String currentImage = "";

	/**
	 * One sixth of the display height, used as the thumbnail cell height. Width is ViewHeight/3*4
	 * with integer division, so a 1200 px display gives 200 high and 264 wide.
	 */
	private int ViewHeight;
	private String uriAPI;
	/**
	 * Set once any image is shown, so later list updates do not jump back to image 0.
	 */
	private boolean haveShowed = false;
	
	/**
	 * An AsyncTask instance can run only once, so the thumbnail task is replaced with a new
	 * instance each time it restarts.
	 */
	LoadImageListTask loadImageListTask = new LoadImageListTask();
	LoadThumbnailTask loadThumbnailTask = new LoadThumbnailTask();
	
	/**
	 * Overwritten by every thumbnail decode; it holds only the latest bitmap.
	 */
	Bitmap thumbnailBitmap = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);

		if (Theme.contains("bed")){
			findViewById(R.id.darkfilter).setVisibility(View.VISIBLE);
		}
		defaultThumbnail = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_gallery));

		Bundle passedValues = getIntent().getBundleExtra("passvalue");
		TopicID = passedValues.getString("topicID");
		PageNow = passedValues.getInt("PageNow");
		TotalPages = passedValues.getInt("TotalPages");
		if (passedValues.containsKey("currentImage")) {
			currentImage = passedValues.getString("currentImage");
		}

		galleryView = (WebView) findViewById(R.id.GalleryView);
		galleryViewProgress = (ProgressBar) findViewById(R.id.GalleryViewProgress);		
		galleryScroll = (Gallery) findViewById(R.id.GalleryScroll);		
		ViewHeight = getWindowManager().getDefaultDisplay().getHeight();
		ViewHeight = ViewHeight/6;		

		imageAdapter = new ImageAdapter(this);		
		registerForContextMenu(galleryView);
		
		WebSettings webSettings = galleryView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		// Zero leaves the WebView at its default scale.
		galleryView.setInitialScale(0);
		galleryView.setVerticalScrollBarEnabled(false);
		galleryView.setHorizontalScrollBarEnabled(false);
		galleryView.setVerticalFadingEdgeEnabled(true);
		if (Theme.contains("light")){
			galleryView.setBackgroundColor(Color.TRANSPARENT);
		}else {
			galleryView.setBackgroundColor(Color.BLACK);
		}
		galleryView.setWebChromeClient(new WebChromeClient(){
			@Override
			 public void onProgressChanged(WebView view, int progress)
			{
				// The bar is hidden only at 100, so any later load shows it again.
				if (progress == 100){
					galleryViewProgress.setVisibility(View.INVISIBLE);
				}
				else{
					galleryViewProgress.setVisibility(View.VISIBLE);
				}
				galleryViewProgress.setProgress(progress);
			 }
		 });

		galleryScroll.setAdapter(imageAdapter);
		galleryScroll.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				showImage(position);
			}
		});
		
		// An image passed in through the intent is shown once the view is laid out, so its height
		// is known. haveShowed stops the list load from replacing it with image 0.
		if (!"".equals(currentImage)){
			Toast.makeText(getApplicationContext(), currentImage, Toast.LENGTH_SHORT).show();
			haveShowed = true;
			galleryView.post(new Runnable() {
				public void run() {
					galleryView.stopLoading();
					galleryView.loadDataWithBaseURL("fake://not/needed",
							"<html><meta name=\"viewport\" content=\"width=device-width;target-densitydpi=device-dpi\">"+
							"<style type=\"text/css\">" +
							  "html,body{margin:0px; padding:0px;}"+
							  "img{max-height:"+galleryView.getHeight()+"px;}" +
							"</style>" +							
							"<body><center><img src='"+TextUtils.htmlEncode(currentImage.trim())+"'></div></center></html>", "text/html", "utf-8", null);		
				}
			});
		}
		loadImageListTask.execute();
	}

	/**
	 * Wraps the image in a small HTML page whose CSS caps its height at the WebView's current
	 * height, with the URL HTML-escaped. position must be a valid index into PhotoURLS.
	 */
	private void showImage(int position){	
		galleryView.stopLoading();
		
		String viewContent =
				"<html><meta name=\"viewport\" content=\"width=device-width;target-densitydpi=device-dpi\">"+
				"<style type=\"text/css\">" +
				  "html,body{margin:0px; padding:0px;}"+
				  "img{max-height:"+galleryView.getHeight()+"px;}" +
				"</style>" +
				"<body><center><img src='"+TextUtils.htmlEncode(PhotoURLS.get(position))+"'></div></center></html>";
		galleryView.loadDataWithBaseURL("fake://not/needed",viewContent, "text/html", "utf-8", null);
		haveShowed = true;
		
	}

	/**
	 * Runs on the background thread. On any exception it logs and returns null, so callers keep
	 * the placeholder. The whole response is buffered before decoding.
	 */
	private Drawable LoadThumbnailFromURL(String url){
		BitmapDrawable d = null;

		try {

			HttpClient httpclient = new DefaultHttpClient();
			// Prepare a request object
			HttpGet httpget = new HttpGet(url);

			// Execute the request
			HttpResponse response = httpclient.execute(httpget);
			// Get hold of the response entity (-> the data):
			HttpEntity entity = response.getEntity();
			BufferedHttpEntity buffHttpEntity  = new BufferedHttpEntity(entity);
			
			if (buffHttpEntity != null){
				// Get the image in stream
				InputStream stream = buffHttpEntity.getContent();
				// Create a Drawable from Stream
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at a quarter of the width and height, which cuts memory by sixteen.
				options.inSampleSize = 4;
				thumbnailBitmap = BitmapFactory.decodeStream(stream, null, options);
				d = new BitmapDrawable(thumbnailBitmap);
				
			}


		} catch (Exception e) {
			Log.e(e.getClass().getName(), e.getMessage(), e);
		}
		return d;

	}
	/**
	 * Holds one drawable per photo URL. getView builds a new ImageView each time instead of
	 * reusing convertView.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;

			// The GalleryTheme styleable's galleryItemBackground gives the cell background. It falls back to 0
			// if the attribute is missing. The TypedArray must be recycled once read.
			TypedArray attr = obtainStyledAttributes(R.styleable.GalleryTheme);
			mGalleryItemBackground = attr.getResourceId(R.styleable.GalleryTheme_android_galleryItemBackground, 0);
			attr.recycle();
		}
		ArrayList<Drawable> drawablesFromUrl = new ArrayList<Drawable>();
		/**
		 * pos must already exist; only addItem grows the list.
		 */
		public void changeItem(int pos, Drawable item){
			drawablesFromUrl.set(pos, item);			
		}
		public void addItem(Drawable item){
			drawablesFromUrl.add(item);			
		}


		public int getCount() {
			return drawablesFromUrl.size();
		}

		public Drawable getItem(int position) {
			return drawablesFromUrl.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView imageV = new ImageView(mContext);
			imageV.setImageDrawable(drawablesFromUrl.get(position));
			imageV.setLayoutParams(new Gallery.LayoutParams(ViewHeight/3*4, ViewHeight));
			imageV.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageV.setBackgroundResource(mGalleryItemBackground);
			return imageV;
		}
	}
	class LoadThumbnailTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... unused) {

			for (int index=0; index<PhotoURLS.size(); index++){
				String URL = PhotoURLS.get(index);

				// Only placeholder slots are fetched. A failed fetch leaves the placeholder, so
				// the next run of this task tries that slot again.
				if (imageAdapter.getItem(index) == defaultThumbnail){
					// Fetches through a resizing image proxy, passing the URL-encoded source and
					// asking for height 150.
					Drawable thumbnailDrawable = LoadThumbnailFromURL("https://images3-focus-opensocial.googleusercontent.com/gadgets/proxy?url="+URLEncoder.encode(URL)+"&container=focus&gadget=a&no_expand=1&resize_h=150&resize_h=150");
					if (thumbnailDrawable != null){
						imageAdapter.changeItem(index, thumbnailDrawable);
					}
					// Refreshes the strip after each attempted slot, on the UI thread through
					// onProgressUpdate.
					publishProgress();
				}
			}

			return null;
		}

		protected void onProgressUpdate(Void... progress) {
			imageAdapter.notifyDataSetChanged();
		}

		protected void onPostExecute(Void unused) {
		}
	}	

	class LoadImageListTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... unused) {
			// The setting defaults to "all_page". Pages 1 to TotalPages are then loaded with a 5 s
			// pause after each, so 3 pages take about 15 s plus fetch time. Otherwise only PageNow
			// is loaded.
			if (getSetting("setting_gallerytype", "all_page").contains("all_page")){
				for (int i=1; i<=TotalPages; i++){
					Log.d("LIHKDebug", "== Page "+i+" ==");
					getPage(i);
					publishProgress();

					try {
						Thread.sleep(5*1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}			
			}
			else {
				getPage(PageNow);
				publishProgress();
			}
				return null;
		}
		/**
		 * Runs on the UI thread after each page. It cancels any thumbnail run in progress and
		 * starts a fresh one, so newly added placeholders are picked up.
		 */
		protected void onProgressUpdate(Void... unused) {
			imageAdapter.notifyDataSetChanged();

			loadThumbnailTask.cancel(true);
			loadThumbnailTask = new LoadThumbnailTask();
			loadThumbnailTask.execute();

			// Shows the first image only when neither the intent nor a tap has shown one.
			if (!haveShowed) {
				if (imageAdapter.getCount() > 0){
					showImage(0);
				}
			}
		}
		/**
		 * A last thumbnail pass after all pages, so slots from the final page get fetched.
		 */
		protected void onPostExecute(Void unused) {
			loadThumbnailTask.cancel(true);
			loadThumbnailTask = new LoadThumbnailTask();
			loadThumbnailTask.execute();
			Toast.makeText(getApplicationContext(), "圖已掂", Toast.LENGTH_SHORT).show();
		}
		@Override
		protected void onPreExecute() {
			Toast.makeText(getApplicationContext(), "單掂ING...", Toast.LENGTH_SHORT).show();
		}


		public boolean getPage(int loadPage){

			PageNow = loadPage;
			API_Content d_content = new API_Content();
			String d_output = d_content.toGallery(loadPage+"", d_content.getContent(getApplicationContext(), TopicID, loadPage+""));

			String[] d_line = d_output.split("<item>");
			for (int index=1; index<d_line.length; index++){
				if ((!PhotoURLS.contains(d_line[index]))&&(d_line[index].length()>5)){
					PhotoURLS.add(d_line[index]);
					imageAdapter.addItem(defaultThumbnail);
				}
			}
			return true;
		}
	}	
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	
		if (v.getId()==R.id.GalleryView) {
			
			// All three items share this ID; each is told apart by its own click listener.
			final int ID_SAVEIMAGE = 505;
			
			WebView.HitTestResult result = galleryView.getHitTestResult();
			// Offers the menu only when the long press hit an image.
			if (result.getType()==WebView.HitTestResult.IMAGE_TYPE ||
					result.getType()==WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
				reviewImageLink = result.getExtra();
				if (reviewImageLink.indexOf("file:///") != 0) {
					menu.setHeaderTitle("圖片選單");
					
					menu.add(0, ID_SAVEIMAGE, 0, "下載圖片")
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
					        @Override
							public boolean onMenuItemClick(MenuItem item) {
					        	downloadImage();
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
					menu.add(0, ID_SAVEIMAGE, 0, "在瀏覽器中開啟")
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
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


/**
 * Cancels both background tasks when the screen is no longer visible.
 */
@Override
public void onStop(){
	loadImageListTask.cancel(true);
	loadThumbnailTask.cancel(true);
	 super.onStop();
}

/**
 * Cancels both tasks again in case onStop was skipped.
 */
@Override
public void onDestroy(){
	loadImageListTask.cancel(true);
	loadThumbnailTask.cancel(true);
	 super.onDestroy();
}
}
