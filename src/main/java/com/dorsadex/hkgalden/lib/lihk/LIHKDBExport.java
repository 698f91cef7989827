/*
 * Backs the database up to external storage and restores it. export copies the database file to
 * <external storage>/<backupName>/<dbName>; restore reads that copy back into the open database,
 * table by table in one transaction, so the open connection sees the restored rows at once.
 */
package com.dorsadex.hkgalden.lib.lihk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class LIHKDBExport {
	private static final String[] TABLES = { "history", "favorite", "reply", "blockuser" };
	private SQLiteDatabase db;

	public LIHKDBExport(SQLiteDatabase db) {
		this.db = db;
	}

	public void export(String dbName, String backupName) throws Exception {
		// Moves rows still in a write-ahead log into the database file before it is copied.
		Cursor cursor = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
		cursor.moveToFirst();
		cursor.close();
		File backup = backupFile(dbName, backupName);
		backup.getParentFile().mkdirs();
		InputStream in = new FileInputStream(db.getPath());
		OutputStream out = new FileOutputStream(backup);
		try {
			in.transferTo(out);
		} finally {
			in.close();
			out.close();
		}
	}

	public void restore(String dbName, String backupName) throws Exception {
		File backup = backupFile(dbName, backupName);
		if (!backup.exists()) {
			throw new FileNotFoundException(backup.getPath());
		}
		db.execSQL("ATTACH DATABASE ? AS backup", new Object[] { backup.getPath() });
		try {
			db.beginTransaction();
			try {
				for (String table : TABLES) {
					db.execSQL("DELETE FROM " + table);
					db.execSQL("INSERT INTO " + table + " SELECT * FROM backup." + table);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			db.execSQL("DETACH DATABASE backup");
		}
	}

	private File backupFile(String dbName, String backupName) {
		return new File(new File(Environment.getExternalStorageDirectory(), backupName), dbName);
	}
}
