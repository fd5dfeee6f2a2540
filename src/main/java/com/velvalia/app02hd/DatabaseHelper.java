/*
 * Stores cameras in SQLite through one shared helper: addCamera writes a row with the password
 * Base64-encoded, getCameras reads every row back in _id order, decodes the password and builds a
 * P2PDev for each, and update changes one row by its _id. All three public calls reach the
 * database through getDb.
 */
package com.velvalia.app02hd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The app's camera list: table TabCameras (_id, dev_id1, view_pwd, cam_name). The view password
 * is stored through encodeString.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "cameras.db";
	public static final String TABLE_CAMERAS = "TabCameras";
	private static DatabaseHelper ms_helper = null;

	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column names here must match the ContentValues keys in addCamera and the projection
		// in getCameras; _id autoincrements, so sorting by it gives the order in which cameras
		// were added.
		db.execSQL("CREATE TABLE " + TABLE_CAMERAS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_id1 TEXT, view_pwd TEXT, cam_name TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Created on first use with the application context, so the static helper holds no Activity;
	 * synchronized so two threads cannot create two helpers. Each public method gets the writable
	 * database from here.
	 */
	private static synchronized SQLiteDatabase getDb(Context context) {
		if (ms_helper == null)
			ms_helper = new DatabaseHelper(context.getApplicationContext());
		return ms_helper.getWritableDatabase();
	}

	/**
	 * Base64 of the UTF-8 bytes with no line breaks, so "abc" is stored as "YWJj"; decodeString
	 * turns it back.
	 */
	public static String encodeString(String s) {
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	private static String decodeString(String s) {
		return new String(Base64.decode(s, Base64.NO_WRAP), StandardCharsets.UTF_8);
	}

	/** Updates row rowId of table; returns the number of rows changed. */
	public static int update(Context context, String table, ContentValues values, int rowId) {
		// rowId goes in as a bound argument, so only the row whose _id equals it changes; an id
		// with no row changes nothing and 0 comes back.
		return getDb(context).update(table, values, "_id=?", new String[] { String.valueOf(rowId) });
	}

	/** Adds a camera; returns its _id (-1 on failure). */
	public static long addCamera(Context context, String did, String viewPwd, String name) {
		ContentValues values = new ContentValues();
		values.put("dev_id1", did);
		values.put("view_pwd", encodeString(viewPwd));
		values.put("cam_name", name);
		return getDb(context).insert(TABLE_CAMERAS, null, values);
	}

	/** All cameras in the order they were added, ready to connect. */
	public static ArrayList<P2PDev> getCameras(Context context) {
		ArrayList<P2PDev> list = new ArrayList<P2PDev>();
		// The projection order fixes the indices 0 to 3 read below.
		Cursor c = getDb(context).query(TABLE_CAMERAS, new String[] { "_id", "dev_id1", "view_pwd", "cam_name" }, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				P2PDev dev = new P2PDev();
				dev.set_id(c.getLong(0));
				dev.setDev_id1(c.getString(1));
				dev.setView_pwd(decodeString(c.getString(2)));
				dev.setCam_name(c.getString(3));
				dev.assembleUID();
				list.add(dev);
			}
		} finally {
			// Closed in finally, so an exception while reading a row still releases the cursor.
			c.close();
		}
		return list;
	}
}
