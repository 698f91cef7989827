/*
 * Runs the screen for writing a forum post. The user picks a channel and, when two or more
 * accounts are saved, an account, then fills in a title and body. The body can receive icon codes
 * from a grid or another activity, bracket formatting tags from nested dialogs, and the text
 * returned after a gallery image is uploaded on a background task. Submitting starts
 * sendPostAction, which hands the chosen account's saved credentials and the form to
 * LIHKDirectPost. Both tasks share the progressDialog field, so it always refers to the dialog
 * shown most recently.
 */
package com.dorsadex.hkgalden;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.dorsadex.hkgalden.lib.lihk.AccordionAnimation;
import com.dorsadex.hkgalden.lib.lihk.LIHKActivity;
import com.dorsadex.hkgalden.lib.lihk.LIHKIconImageAdapter;
import com.dorsadex.hkgalden.lib.lihk.LIHKUploadEService;
import com.dorsadex.hkgalden.lib.lihk.LIHKUploadGlowfoto;
import com.dorsadex.hkgalden.lib.lihk.LIHKUploadUpToW;
import com.dorsadex.hkgalden.service.LIHKDirectPost;

import java.util.ArrayList;

public class sendPost extends LIHKActivity {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int RESULT_PIC_UPLOAD = 1;
	private final int RESULT_HKGICON = 2;
	private ImageButton titlebar_uploadpic;
	private Spinner postChannel;
	private Spinner postAccount;
	private EditText postTitle;
	private EditText postContent;
	private View postSubmit;
	private View postIcon;
	private View postMore;
	private GridView gridview;
	private ProgressBar titlebar_progress;
	private ImageButton titlebar_back;
	/**
	 * Channel values indexed by postChannel's position, so the R.array.channelValue array must
	 * line up with the spinner's entries.
	 */
	private String channelListVal[];
	/**
	 * This first instance is never executed; the first submit cancels it while it is still
	 * unstarted and replaces it.
	 */
	private sendPostAction sendPostTask = new sendPostAction();
	private ArrayAdapter<String> accAdapter;
	private ArrayList<String> accArray;
	ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Keeps the status bar visible on this screen even when other screens run full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The setting_titlebarbtm option picks a different layout; both layouts must define every
		// view id looked up below.
		if (getSetting("setting_titlebarbtm",false)) {
			setContentView(R.layout.post_filp);
		} else {
			setContentView(R.layout.post);
		}
		if (Theme.contains("bed")){findViewById(R.id.darkfilter).setVisibility(View.VISIBLE);}
		
		titlebar_progress = (ProgressBar)findViewById(R.id.titleProgress);
		titlebar_progress.setSelected(true);
		
		titlebar_back = (ImageButton)findViewById(R.id.titlebarBack);
		titlebar_uploadpic = (ImageButton)findViewById(R.id.titleUploadPic);
		postChannel = (Spinner) findViewById(R.id.post_channel);
		postTitle = (EditText) findViewById(R.id.post_title);
		postContent = (EditText) findViewById(R.id.post_content);
		postAccount = (Spinner) findViewById(R.id.post_account);
		postSubmit = findViewById(R.id.post_submit);
		postIcon = findViewById(R.id.post_iconbtn);
		postMore = findViewById(R.id.post_morebtn);
		gridview = (GridView) findViewById(R.id.icongridview);
		
		// TitleBarInit also loads channelListVal, which sendPostAction reads when a post is
		// submitted.
		TitleBarInit();
		ButtonInit();
		
		accArray = new ArrayList<String>();
		// Accounts are added only in order: account 2 is checked only when account 1 is set, and
		// account 3 only when account 2 is set. A value of four characters or fewer counts as
		// unset. This keeps spinner position i matched to setting_account_(i+1). The account
		// spinner is made visible only once a second account exists.
		if(getSetting("setting_account_1", "").length() > 4){
			accArray.add(getSetting("setting_account_1",""));
			
			if(getSetting("setting_account_2", "").length() > 4){
				accArray.add(getSetting("setting_account_2",""));
				postAccount.setVisibility(View.VISIBLE);
				
				if(getSetting("setting_account_3", "").length() > 4){
					accArray.add(getSetting("setting_account_3",""));
				}
			}
		}
		accAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accArray);
		accAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		postAccount.setAdapter(accAdapter);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == RESULT_HKGICON) {
				// The icon picker activity returns its code in the "icon" string of the
				// "passvalue" bundle, inserted at the cursor.
				Bundle extras = data.getBundleExtra("passvalue");
				postContent.getText().insert(postContent.getSelectionStart(), extras.getString("icon"));
			} else if (requestCode == RESULT_PIC_UPLOAD) {
				Uri selectedImage = data.getData();
				// The picked content Uri is resolved to a file path through the MediaStore DATA
				// column, and that path is given to uploadImage.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
	
				Cursor upcursor = getContentResolver().query(selectedImage, filePathColumn, null, null,null);
				upcursor.moveToFirst();
	
				int columnIndex = upcursor.getColumnIndex(filePathColumn[0]);
				String filePath = upcursor.getString(columnIndex);
				upcursor.close();
				new uploadImage().execute(filePath);
			}
		}
	}
	
	private void TitleBarInit() {
		titlebar_back
		.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
				}
			});
		
		titlebar_uploadpic
		.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI), RESULT_PIC_UPLOAD);
				}
			});
		channelListVal = getResources().getStringArray(R.array.channelValue);
	}

	private void ButtonInit() {
		postSubmit.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// An AsyncTask can execute only once, so each submit cancels any earlier post task
				// and runs a fresh one.
				sendPostTask.cancel(true);
				sendPostTask = new sendPostAction();
				sendPostTask.execute();
			}
		});
		
		// Tapping icon n inserts icon_dock.icon_output[n] at the cursor, so the adapter's order
		// must match that array.
		gridview.setAdapter(new LIHKIconImageAdapter(this));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
                postContent.getText().insert(postContent.getSelectionStart(), icon_dock.icon_output[position]);
				// The dock closes after each pick unless setting_icondockclose is turned off; it
				// defaults to true.
				if (getSetting("setting_icondockclose",true)) {
					gridview.setAnimation(AccordionAnimation.outToBottomAnimation());
					gridview.setVisibility(View.GONE);
				}
			}
		});
		
		postIcon.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden first so it does not cover the grid as it slides in.
				imm.hideSoftInputFromWindow(gridview.getWindowToken(), 0);
				if (findViewById(R.id.icongridview).getVisibility() == View.VISIBLE) {
					gridview.setAnimation(AccordionAnimation.outToBottomAnimation());
					gridview.setVisibility(View.GONE);
				} else{ 
					gridview.setAnimation(AccordionAnimation.inFromBottomAnimation());
					gridview.setVisibility(View.VISIBLE);
				}		
			}
		});
		
		// These three arrays run in parallel by the index of the chosen item: a menu label, the
		// placeholder text used when nothing is selected, and the tag name. Indexes 2 and 3 are
		// empty because those entries open the colour and size sub-menus instead.
		CharSequence items[] = new CharSequence[] {"插入圖片", "插入連結", "字型顏色", "字型大小","粗體文字", "斜體文字", "文字低線", "文字刪除線", "插入引文", "靠左對齊", "置中對齊", "靠右對齊", "隱藏內容"};
		CharSequence itemTagNull[] = new CharSequence[] {"圖片網址", "網址", "", "","粗體", "斜體", "底線", "刪除線", "引文", "靠左", "置中", "靠右", "隱藏內容"};
		CharSequence itemTagSelect[] = new CharSequence[] {"img", "url", "", "","b", "i", "u", "s", "quote", "left", "center", "right","hide"};
		
		CharSequence colorItems[] = new CharSequence[] {"紅色", "綠色", "藍色", "紫色", "紫紅", "棕色", "黑色", "粉紅", "橙色", "金色", "深紅","淺藍", "深藍", "淺綠"};
		// Full snippets inserted when there is no selection; each colour label is two characters,
		// which the selection code depends on.
		CharSequence colorItemNull[] = new CharSequence[] {"[red]紅色[/red]", "[green]綠色[/green]", "[blue]藍色[/blue]", "[purple]紫色[/purple]", "[violet]紫紅[/violet]", "[brown]棕色[/brown]", "[black]黑色[/black]", "[pink]粉紅[/pink]", "[orange]橙色[/orange]", "[gold]金色[/gold]", "[maroon]深紅[/maroon]","[teal]淺藍[/teal]", "[navy]深藍[/navy]", "[limegreen]淺綠[/limegreen]"};
		CharSequence colorItemSelect[] = new CharSequence[] {"red", "green", "blue", "purple", "violet", "brown", "black", "pink", "orange", "gold", "maroon","teal", "navy", "limegreen"}; 

		CharSequence sizeItems[] = new CharSequence[] {"超大", "特大", "大", "一般","小", "特小"};
		CharSequence sizeItemNull[] = new CharSequence[] {"[size=6]超大[/size=6]", "[size=5]特大[/size=5]", "[size=4]大[/size=4]", "[size=3]一般[/size=3]", "[size=2]小[/size=2]", "[size=1]特小[/size=1]"};
		CharSequence sizeItemSelect[] = new CharSequence[] {"size=6", "size=5", "size=4", "size=3","size=2", "size=1"}; 
		
		postMore.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				int start,end;
				// The selection can run backwards, so start and end are put in order before any
				// tag is inserted.
				if (postContent.getSelectionStart() <= postContent.getSelectionEnd()) {
					start = postContent.getSelectionStart();
					end = postContent.getSelectionEnd();
				} else {
					start = postContent.getSelectionEnd();
					end = postContent.getSelectionStart();
				}

				// The selection is captured when the menu opens, and the nested dialog listeners
				// use these final copies.
				final int selectstart = start;
				final int selectend = end;
				
				new AlertDialog.Builder(sendPost.this)
	                .setTitle("其他格式")
	                .setItems(items, new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int which) {
	                		if (which == 2) {
				                new AlertDialog.Builder(sendPost.this)
					            .setTitle("字型顏色")
					            .setItems(colorItems, new DialogInterface.OnClickListener() {
					            	public void onClick(DialogInterface dialog, int which) {
					            		// The closing tag goes in at the end first so that the
					            		// start offset stays valid. For "hello" selected at 0–5
					            		// with red, "[/red]" goes in at 5, then "[red]" at 0,
					            		// giving "[red]hello[/red]". The new selection is 5–10,
					            		// which still covers "hello".
					            		if (selectstart != selectend) {
											postContent.getText().insert(selectend,	"[/" + String.valueOf(colorItemSelect[which])+ "]");
											postContent.getText().insert(selectstart, "["+ String.valueOf(colorItemSelect[which])+ "]");
											postContent.setSelection(selectstart + ("["+ String.valueOf(colorItemSelect[which]) + "]").length(), selectend+ ("["+ String.valueOf(colorItemSelect[which])+ "]").length());
										} else {
											postContent.getText().insert(selectstart,colorItemNull[which]);
											// With no selection, the text selected after the
											// opening tag is two characters long, which is exactly
											// the colour label.
											postContent.setSelection(selectstart + ("["+ String.valueOf(colorItemSelect[which])+ "]").length(),selectstart + ("["+ String.valueOf(colorItemSelect[which])+ "]").length() + 2);
										}
					            	}
					            }).show();	
					        } else if(which == 3) {
					            new AlertDialog.Builder(sendPost.this)
					            .setTitle("字型大小")
					            .setItems(sizeItems, new DialogInterface.OnClickListener() {
					            	public void onClick(DialogInterface dialog,	int which) {
					            		if (selectstart != selectend) {
											postContent.getText().insert(selectend,	"[/" + String.valueOf(sizeItemSelect[which])+ "]");
											postContent.getText().insert(selectstart, "["+ String.valueOf(sizeItemSelect[which])+ "]");
											postContent.setSelection(selectstart + ("["+ String.valueOf(sizeItemSelect[which]) + "]").length(), selectend+ ("["+ String.valueOf(sizeItemSelect[which])+ "]").length());
										} else {
											postContent.getText().insert(selectstart,sizeItemNull[which]);
											// The label's length comes from ("[" + label +
											// "]").length()/2, which works for these labels:
											// "[超大]" is 4, giving 2, and "[大]" is 3, giving 1.
											// This selects only the placeholder label.
											postContent.setSelection(selectstart + ("["+ String.valueOf(sizeItemSelect[which])+ "]").length(),selectstart + ("["+ String.valueOf(sizeItemSelect[which])+ "]").length() + ("["+ String.valueOf(sizeItems[which])+ "]").length()/2);
										}
					            	}
					            }).show();
	                		} else {
	                			if (selectstart != selectend) {
												postContent.getText().insert(selectend,	"[/" + String.valueOf(itemTagSelect[which])+ "]");
												postContent.getText().insert(selectstart, "["+ String.valueOf(itemTagSelect[which])+ "]");
												postContent.setSelection(selectstart + ("["+ String.valueOf(itemTagSelect[which]) + "]").length(), selectend	+ ("["	+ String.valueOf(itemTagSelect[which]) + "]").length());
										} else {
											// With no selection, tag, placeholder and closing tag
											// are built and inserted together, then the
											// placeholder is selected. For "b", "[b]" has length
											// 3, so the selection runs from start+3 to start+3
											// plus the placeholder's length.
											postContent.getText().insert(selectstart,"[" + String.valueOf(itemTagSelect[which]) + "]"+ String.valueOf(itemTagNull[which])+ "[/"+ String.valueOf(itemTagSelect[which])+ "]");
											postContent.setSelection(selectstart + ("["	+ String.valueOf(itemTagSelect[which]) + "]").length(), selectstart+ ("["	+ String.valueOf(itemTagSelect[which])+ "]").length()	+ itemTagNull[which].length());
										}
	                		}
	                	}
	                }).show();
	            }
	        });
	}

	/**
	 * The back key first closes an open icon dock; otherwise it asks before leaving. Returning
	 * true marks back as handled, and other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		boolean bAllKeyProcessed = true; 
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			if (gridview.getVisibility() == View.VISIBLE) { 
				gridview.setAnimation(AccordionAnimation.outToBottomAnimation());
				gridview.setVisibility(View.GONE);
			}else{
				new AlertDialog.Builder(this)	   
				.setTitle("確定離開?")
				   .setMessage("確定離開本頁面?")
			           .setPositiveButton("離開", new DialogInterface.OnClickListener()  {
			        	   public void onClick(DialogInterface dialog, int which)  {
			        		   finish();
			        		   }  
			           }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			        	   public void onClick(DialogInterface dialog, int which)  {
			        		   return; 
			        		   }	 
			           }).show();
			}

    	} else { 
                bAllKeyProcessed = super.onKeyDown(keyCode, event); 
                }            
        return bAllKeyProcessed; 
	}
	
	/**
	 * Posts the form on a background thread and reports the outcome on the UI thread.
	 */
	private class sendPostAction extends AsyncTask<String, Integer, String> {
			@Override
	        protected String doInBackground(final String... param) {
				Log.d("LIHKDebug","sendPostAction Start");
				LIHKDirectPost postdirect = new LIHKDirectPost(getApplicationContext());
				// Spinner position p reads setting_account_(p+1) and setting_password_(p+1), which
				// matches the order accounts were added in onCreate. The channel value is taken
				// from channelListVal at the channel spinner's position.
				postdirect.setVar(
						getSetting("setting_account_" + (postAccount.getSelectedItemPosition()+1),""), 
						getSetting("setting_password_" + (postAccount.getSelectedItemPosition()+1),""), 
						postTitle.getText().toString(), 
						postContent.getText().toString(), 
						channelListVal[postChannel.getSelectedItemPosition()]
				);
				return postdirect.run();
			}
	        protected void onPreExecute() {
	        	 // A modal, indeterminate, non-cancelable dialog blocks input until onPostExecute
	        	 // dismisses it.
	        	 progressDialog = ProgressDialog.show(sendPost.this, "", "傳送中，請稍候...", true, false);
	        }
	        protected void onPostExecute(String result) {
	        	progressDialog.dismiss();
	        	// The post counts as successful if "LIHKOK" appears anywhere in the reply, and the
	        	// screen then closes. Otherwise a reply containing "LIHKError" is replaced by a
	        	// fixed message, and any other reply is shown trimmed.
	        	if (result.lastIndexOf("LIHKOK") >= 0) {
					Toast.makeText(getApplicationContext(),"文已發",Toast.LENGTH_SHORT).show();
					finish();	
				} else {
					if(result.indexOf("LIHKError") >= 0)result = "敗已失";
					Toast.makeText(getApplicationContext(),result.trim(),Toast.LENGTH_SHORT).show();
				}
	        }
	}
	
	/**
	 * Uploads the picked image file and inserts the text the uploader returns at the cursor.
	 */
	private class uploadImage extends AsyncTask<String, Integer, String> {
			@Override
	        protected String doInBackground(final String... param) {
				String returnVal = "";
				// The setting_imgupload value picks the uploader by substring: one containing
				// "Glowfoto" wins, then "UpTow", and anything else, including the "eService"
				// default, uses LIHKUploadEService. Each uploader receives the path through
				// _uploadFile, and its uploadFile() result is returned.
				if(getSetting("setting_imgupload", "eService").contains("Glowfoto")){
					LIHKUploadGlowfoto Uploader = new LIHKUploadGlowfoto();
					Uploader._uploadFile(param[0]);
					returnVal = Uploader.uploadFile();
				}else if(getSetting("setting_imgupload", "eService").contains("UpTow")){
					LIHKUploadUpToW Uploader = new LIHKUploadUpToW();
					Uploader._uploadFile(param[0]);
					returnVal = Uploader.uploadFile();
				}else{
					LIHKUploadEService Uploader = new LIHKUploadEService();
					Uploader._uploadFile(param[0]);
					returnVal = Uploader.uploadFile();
				}
				return returnVal;
			}
	        protected void onPreExecute() {
	        	 progressDialog = ProgressDialog.show(sendPost.this, "", "上傳中，請稍候...", true, false);
	        }
	        protected void onPostExecute(String result) {
	        	// Only a reply that trims to exactly "LIHKError" is treated as failure. Any other
	        	// reply is inserted into the body followed by a newline, and the progress dialog
	        	// is dismissed in both cases.
	        	if("LIHKError".equals(result.trim()))
	        		Toast.makeText(getApplicationContext(),"上傳失敗",Toast.LENGTH_SHORT).show();
	        	else
	        		postContent.getText().insert(postContent.getSelectionStart(), result+"\n");
				progressDialog.dismiss();
	        }
	}
}
