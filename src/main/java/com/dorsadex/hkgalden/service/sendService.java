/*
 * Sends one forum reply per intent on the IntentService worker thread, driven by a "passvalue"
 * bundle holding credentials, topic id, title, message and page. It shows a foreground
 * notification, then hands the fields to the LIHKDirectReply singleton and classifies the returned
 * text. The final notification either reopens the topic in topicView or resends the same bundle to
 * this service as a retry. On success it also records the topic in the local "reply" table.
 * Boolean settings decide whether the raw server text is shown and whether a success notification
 * is dropped.
 */
package com.dorsadex.hkgalden.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.dorsadex.hkgalden.R;
import com.dorsadex.hkgalden.lib.lihk.DatabaseOpenHelper;
import com.dorsadex.hkgalden.lib.lihk.LIHKSettings;
import com.dorsadex.hkgalden.topicView;

import java.text.DecimalFormat;
import java.util.Calendar;

public class sendService extends IntentService {
	private static final String TAG = "LIHKSendService";

	public sendService() {
		super(TAG);
		Log.d(TAG, "sendService()");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent()");
		// A missing "passvalue" extra makes bundle null, so the getString calls below throw.
		Bundle bundle = intent.getBundleExtra("passvalue");

		String username = bundle.getString("username");
		String password = bundle.getString("password");
		String formid = bundle.getString("formid");
		String title = bundle.getString("title");
		String message = bundle.getString("message");
		String page = bundle.getString("page");
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification mNotification = new Notification();
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		mNotification.icon = android.R.drawable.stat_notify_sync;
		mNotification.tickerText = "回覆發送中 - " + title;
		mNotification.when = System.currentTimeMillis();

		Bundle mBundle = new Bundle();
		mBundle.putString("topicID", formid);
		mBundle.putString("topicTitle", title);
		mBundle.putString("topicPage", page);

		Intent mIntent = new Intent(this, topicView.class);
		mIntent.putExtra("passvalue", mBundle);
		// formid must parse as an int or this throws NumberFormatException; it serves as the
		// request code so each topic keeps its own PendingIntent, and FLAG_UPDATE_CURRENT
		// refreshes the extras of an existing one.
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, Integer.parseInt(formid), mIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mNotification.setLatestEventInfo(this, title, "回覆背景處理中...", mPendingIntent);
		mNotification.flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
		startForeground(111222333, mNotification);

		boolean success = false;

		// The singleton is shared, so setVar must precede run on each call; run is synchronous and
		// its result string is only examined by substring search.
		LIHKDirectReply replydirect = LIHKDirectReply.getInstance(getApplicationContext());
		replydirect.setVar(username, password, formid, title, message, page);
		/* 傳送 */
		String returnMSG = replydirect.run();
		/* 結束傳送 */

		mNotification.icon = R.drawable.send_off;
		// Either success marker counts as success; any other text, including an unexpected one, is
		// treated as a failure.
		if ((returnMSG.indexOf("回覆成功") < 0) && (returnMSG.indexOf("LIHKOK") < 0)) {
			// failed or unknown
			if ((returnMSG.indexOf("帳戶或密碼錯誤") >= 0) || (returnMSG.indexOf("登入失敗") >= 0)) {
				// login failed
				if (getSetting("setting_debug", false))
					mNotification.tickerText = returnMSG + " - " + title;
				else
					mNotification.tickerText = "登入失敗 - " + title;
				mNotification.when = System.currentTimeMillis();
				Intent retryIntent = new Intent("com.dorsadex.hkgalden.service.sendService");
				retryIntent.setPackage(getPackageName());
				// The retry intent carries the untouched original bundle, so tapping it runs this
				// method again with the same credentials and message.
				retryIntent.putExtra("passvalue", bundle);
				mPendingIntent = PendingIntent.getService(this, Integer.parseInt(formid), retryIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				mNotification.setLatestEventInfo(this, title, "登入失敗，請按此重試", mPendingIntent);
			} // login failed
			else {
				// send failed
				if (getSetting("setting_debug", false))
					mNotification.tickerText = returnMSG + " - " + title;
				else
					mNotification.tickerText = "回覆失敗 - " + title;
				mNotification.when = System.currentTimeMillis();
				Intent retryIntent = new Intent("com.dorsadex.hkgalden.service.sendService");
				retryIntent.setPackage(getPackageName());
				retryIntent.putExtra("passvalue", bundle);
				mPendingIntent = PendingIntent.getService(this, Integer.parseInt(formid), retryIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				mNotification.setLatestEventInfo(this, title, "回覆失敗，請按此重試", mPendingIntent);
			} // send failed
		} // failed or unknown
		else {
			// success
			success = true;
			mNotification.tickerText = "回覆成功 - " + title;
			mNotification.icon = R.drawable.send_on;
			mNotification.when = System.currentTimeMillis();
			// mPendingIntent is still the topicView intent built above, so tapping opens the topic
			// at the stored page.
			mNotification.setLatestEventInfo(this, title, "回覆成功，請按此觀看", mPendingIntent);

			/* 更新最新回覆列表 */
			SQLiteDatabase db = new DatabaseOpenHelper(this).getWritableDatabase();

			// The cursor is only used to count rows for this tid, choosing insert or update.
			Cursor cursor = db.query("reply", new String[] { "_id", "title", "tid", "date" }, "tid=?",
					new String[] { formid }, null, null, null);
			Calendar c = Calendar.getInstance();
			DecimalFormat nf = new DecimalFormat("00");
			// Builds a fixed-width yyyyMMddHHmmss stamp; Calendar.MONTH is zero-based, so month 2,
			// hour 9, minute 5, second 7 become "03", "09", "05", "07".
			String date = c.get(Calendar.YEAR) + nf.format(c.get(Calendar.MONTH) + 1) + nf.format(c.get(Calendar.DATE))
					+ nf.format(c.get(Calendar.HOUR_OF_DAY)) + nf.format(c.get(Calendar.MINUTE))
					+ nf.format(c.get(Calendar.SECOND));

			// After inserting a new topic the table is trimmed to the 100 rows with the newest
			// date; the fixed-width stamp makes that ordering follow time.
			if (cursor.getCount() == 0) {
				/* new tid */
				db.execSQL("INSERT INTO reply VALUES(null," + DatabaseUtils.sqlEscapeString(title) + ",'" + formid
						+ "',?," + date + ")", new Object[] { page });
				// keep only the 100 most recent entries
				db.execSQL("DELETE FROM reply WHERE _id NOT IN ( SELECT _id FROM reply ORDER BY date DESC LIMIT 100 )");
			} else {
				/* already exists tid */
				db.execSQL("UPDATE reply SET date='" + date + "' ,page=? WHERE tid='" + formid + "'",
						new Object[] { page });
			}
			cursor.close();
			db.close();
			/* 結束更新最新回覆列表 */
		} // success

		// Both branches use formid as the notification id, so a later result for the same topic
		// replaces the earlier one.
		if (success && getSetting("setting_replyautohide", false))
			mNotificationManager.cancel(Integer.parseInt(formid));
		else
			mNotificationManager.notify(Integer.parseInt(formid), mNotification);
	}

	/**
	 * Boolean lookup through LIHKSettings with the application context, returning defaults when
	 * unset.
	 */
	public boolean getSetting(String value, boolean defaults) {
		return LIHKSettings.getBoolean(getApplicationContext(), value, defaults);
	}

	/**
	 * String counterpart of the boolean lookup; it is not called in this class.
	 */
	public String getSetting(String value, String defaults) {
		return LIHKSettings.getString(getApplicationContext(), value, defaults);
	}

	/**
	 * This and the lifecycle overrides below only log and then delegate to IntentService, keeping
	 * its queueing behaviour.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind()");
		return super.onBind(intent);
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate()");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "onStart()");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand()");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void setIntentRedelivery(boolean enabled) {
		Log.d(TAG, "setIntentRedelivery()");
		super.setIntentRedelivery(enabled);
	}

}
