/*
 * Opens the app's database "LIHKDB" and creates its four tables: the viewing history, the
 * favourites, the reply history and the blocked users. reply and reply_new are compared as
 * numbers, so they get INTEGER affinity; dates are yyyyMMddHHmmss text.
 */
package com.dorsadex.hkgalden.lib.lihk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
	static final String DATABASE_NAME = "LIHKDB";
	private static final int DATABASE_VERSION = 1;

	public DatabaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, tid TEXT, page TEXT, date TEXT, reply INTEGER, reply_new INTEGER)");
		db.execSQL("CREATE TABLE favorite (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, tid TEXT, page TEXT, date TEXT, reply INTEGER, reply_new INTEGER)");
		db.execSQL("CREATE TABLE reply (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, tid TEXT, page TEXT, date TEXT)");
		db.execSQL("CREATE TABLE blockuser (userid TEXT, username TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}
}
