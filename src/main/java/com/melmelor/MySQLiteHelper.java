/*
 * Defines the local SQLite database drt.db, with tables for the record catalogue, the app data
 * version and installation id, each record's data JSON, purchase-to-record links and ad-unit
 * states.
 */
package com.melmelor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "drt.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file, calling onCreate for a
	 * new file and onUpgrade when this number is higher.
	 */
	private static final int DATABASE_VERSION = 1;

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Flags are INTEGER columns, as SQLite has no boolean type; the record_key primary key
		// rejects a second row with the same key.
		database.execSQL("CREATE TABLE drg_records (record_key TEXT PRIMARY KEY, record_time INTEGER, record_level INTEGER, "
				+ "car_id INTEGER, car_name TEXT, race_type TEXT, record_payment_type INTEGER, record_new INTEGER, record_best_seller INTEGER);");
		database.execSQL("CREATE TABLE drg_app_info (app_data_version INTEGER, app_installation_id TEXT);");
		database.execSQL("CREATE TABLE drg_records_data (record_key TEXT PRIMARY KEY, record_data TEXT);");
		database.execSQL("CREATE TABLE drg_purchase (purchase_id TEXT, record_key TEXT);");
		database.execSQL("CREATE TABLE ad_units (unit_id INTEGER, unit_state INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}
}
