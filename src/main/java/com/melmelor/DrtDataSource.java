/*
 * Stores record listings, downloaded record data, purchases, app info and ad units in one SQLite
 * database. The constructor opens a writable handle, and every method works through that shared
 * handle, so callers construct the object, make their calls, then call close(). The bulk insert
 * methods wrap the single-row inserts in one transaction each. Reads run raw SQL and map cursor
 * columns by position into DrtRecord, String or AdUnit objects. The app info table is meant to
 * hold one row, which is created by whichever of getDataVersion or getAppInstallationId first
 * finds the table empty.
 */
package com.melmelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DrtDataSource {

  // Database fields
  private SQLiteDatabase database;
  /**
   * Source of the database handle in open(); close() closes it before closing the handle.
   */
  private MySQLiteHelper dbHelper;
  
  /**
   * Table names used in most queries; getRecords, getHiddenRecords and getAdUnits write their
   * table names inline, so renaming a table here also needs those query strings changed.
   */
  private static final String TABLE_RECORDS = "drg_records";
  private static final String TABLE_APP_INFO = "drg_app_info"; 
  private static final String TABLE_RECORDS_DATA = "drg_records_data";
  private static final String TABLE_PURCHASE = "drg_purchase";
  private static final String TABLE_AD_UNITS= "ad_units";
  
  public DrtDataSource(Context context) {
    dbHelper = new MySQLiteHelper(context);
    // At this point database is still null, so close() throws inside its own try after closing the
    // helper and swallows the error; the net effect is that open() leaves a freshly opened handle.
    this.close();
    this.open();
  }

  public void open() throws SQLException {
    database = dbHelper.getWritableDatabase();
  }

  public void close() {
	// Any exception, such as from a null or already closed handle, is ignored.
	try {
		dbHelper.close();
		database.close();
	} catch (Exception e) {

	}
  }

  /**
   * Runs every addRecord inside one transaction. If one throws, setTransactionSuccessful is
   * skipped, the exception is swallowed, and endTransaction rolls back the whole batch.
   * SQLiteDatabase.insert reports a rejected row by returning -1 rather than throwing, so such a
   * row does not undo the batch. An empty list commits an empty transaction.
   */
  public void addRecords(List<DrtRecord> records){
	
	database.beginTransaction();
	try{
		for (DrtRecord rRecord:records) {
			this.addRecord(rRecord);
		}
		database.setTransactionSuccessful();
	}
	catch (Exception ex){
			
	} finally {
		database.endTransaction();
	}
	 
  }

  /**
   * Maps each field to the column of the same name; the two boolean fields are bound as 1 or 0,
   * which getRecords reads back by comparing with 1.
   */
  public void addRecord(DrtRecord record){
	  ContentValues values = new ContentValues();
	  values.put("record_key"			, record.record_key);
	  values.put("record_time"	   		, record.record_time);
	  values.put("record_level"	  		, record.record_level);
	  values.put("car_id"				, record.car_id);
	  values.put("car_name"				, record.car_name);
	  values.put("race_type"			, record.race_type);
	  values.put("record_payment_type"	, record.record_payment_type);
	  values.put("record_new"			, record.record_new);
	  values.put("record_best_seller"	, record.record_best_seller);
	  
	  database.insert(TABLE_RECORDS, null, values);
  }
  
  /**
   * Deletes every record whose key has no row in the purchase table, so purchased records survive
   * a refresh from the server.
   */
  public void flushRecords(){
	  database.execSQL(""
	  		+ "DELETE FROM " + TABLE_RECORDS + " WHERE record_key NOT IN (\n"
	  		+ "              SELECT  rr.record_key\n"
	  		+ "              FROM " + TABLE_RECORDS + " rr\n"
	  		+ "              INNER JOIN " + TABLE_PURCHASE + " p ON p.record_key = rr.record_key\n"
	  		+ "          );");
  }
  
  /**
   * COUNT(*) returns exactly one row even on an empty table, so moveToFirst succeeds and an empty
   * table gives 0.
   */
  public int getRecordsCount(){
	    String query = "SELECT COUNT(*) from "+TABLE_RECORDS;
	    Cursor cursor = database.rawQuery(query, null);
	    cursor.moveToFirst();
	    int cnt = cursor.getInt(0);
	    cursor.close();
	    return cnt;
  }
  
  /**
   * Returns the records of one level and race type, sorted by record_time ascending, or null
   * rather than an empty list when none match. hasData and purchase_id are both computed from
   * whether a record_data row exists for the key. For example, a record with stored data and no
   * purchase row comes back with hasData 1 and purchase_id 1, and a record without stored data
   * gets 0 for both.
   */
  public List<DrtRecord> getRecords(int p_lvl, String p_race_type){
	  List<DrtRecord> list = new ArrayList<DrtRecord>();
	  String query = ""
            + "SELECT \n"
            + "        r.record_key,\n"
            + "        r.record_time,\n"
            + "        r.record_level,\n"
            + "        r.car_id,\n"
            + "        r.car_name,\n"
            + "        r.race_type,\n"
            + "        r.record_payment_type,\n"
            + "        CASE WHEN rd.record_data  IS NULL THEN 0 ELSE 1 END record_data,\n"
            + "        CASE WHEN rd.record_data  IS NULL THEN 0 ELSE 1 END purchase_id,\n"
            + "        r.record_new,\n"
            + "        r.record_best_seller\n"
            + "    FROM drg_records r\n"
            + "    LEFT JOIN drg_records_data rd ON rd.record_key = r.record_key\n"
            + "    LEFT JOIN drg_purchase p ON p.record_key = r.record_key\n"
            + "    WHERE \n"
            + "        r.record_level = " + String.valueOf(p_lvl) + " \n"
            + "        AND r.race_type = ?\n"
            + "    ORDER BY  r.record_time ASC\n";
        // The level is an int and is inlined as text; the race type is the one bound argument,
        // matching the single placeholder.
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(p_race_type)});
 
        if (cursor != null){
	        // Callers must handle null here as the no-match result.
	        if (cursor.getCount()==0){
	        	cursor.close();
	        	return null;
	        }
	        // looping through all rows and adding to list
	        if (cursor.moveToFirst()) {
	            do {
	            	DrtRecord current = new DrtRecord();
	            	// Column indexes follow the SELECT list order from 0 to 10, so any change to
	            	// that list must shift these reads to match.
	            	current.record_key = cursor.getString(0);
	            	current.record_time = cursor.getInt(1);
	            	current.record_level = cursor.getInt(2);
	            	current.car_id = cursor.getInt(3);
	            	current.car_name = cursor.getString(4);
	            	current.race_type = cursor.getString(5);
	            	current.record_payment_type = cursor.getInt(6);
	            	current.hasData = cursor.getInt(7);
	            	current.purchase_id = cursor.getInt(8);
	            	// Only a stored value of 1 maps to true; 0, NULL or any other value maps to
	            	// false.
	            	current.record_new = (cursor.getInt(9) == 1);
	            	current.record_best_seller = (cursor.getInt(10) == 1);
	            	list.add(current);
	            } while (cursor.moveToNext());
	        }
        }
        cursor.close();
      return list;
  }
  
  /**
   * Returns keys that have stored data but no listing. The LEFT JOIN leaves car_id NULL when no
   * record row matches, and a record row whose own car_id is NULL is returned as well. The method
   * returns null when there are no such keys.
   */
  public List<String> getHiddenRecords(){
	  List<String> list = new ArrayList<String>();
	  String query = ""
             + "SELECT rd.record_key\n"
             + "FROM drg_records_data rd\n"
             + "LEFT JOIN drg_records r ON r.record_key = rd.record_key\n"
             + "WHERE r.car_id IS NULL\n";
         Cursor cursor = database.rawQuery(query, null);
 
        if (cursor != null){
	        if (cursor.getCount()==0){
	        	cursor.close();
	        	return null;
	        }
	        // looping through all rows and adding to list
	        if (cursor.moveToFirst()) {
	            do {
	            	String current = cursor.getString(0);
	            	list.add(current);
	            } while (cursor.moveToNext());
	        }
        }
        cursor.close();
      return list;
  }
  
  /**
   * Reads the version from the first app info row. If the table is empty, it inserts a row with
   * version 0 and a new UUID and returns 0. moveToFirst on an empty cursor returns false without
   * throwing, so the count check after it still works.
   */
  public int getDataVersion(){
	    int version = 0;
	    String query = "SELECT app_data_version FROM "+TABLE_APP_INFO;
	    Cursor cursor = database.rawQuery(query, null);
	    cursor.moveToFirst();
	    if (cursor.getCount() == 0){
	    	cursor.close();
		    String insert_q = "INSERT INTO "+TABLE_APP_INFO+"(app_data_version, app_installation_id)"
		    		+ " VALUES ('0', '"
		    		+  DrtMiscellaneous.getUUID()  
		    		+ "') ";
		    database.execSQL(insert_q);
		    return 0;
	    } else {
	    	version = cursor.getInt(0);
	    }
	    cursor.close();
	    return version;
  }
  
  /**
   * Mirrors getDataVersion. On an empty table it creates the row with the UUID it returns, so the
   * stored id and the returned id match.
   */
  public String getAppInstallationId(){
	    String app_uuid;
	    String query = "SELECT app_installation_id FROM "+TABLE_APP_INFO;
	    Cursor cursor = database.rawQuery(query, null);
	    cursor.moveToFirst();
	    if (cursor.getCount() == 0){
	    	cursor.close();
	    	app_uuid = DrtMiscellaneous.getUUID();
		    String insert_q = "INSERT INTO "+TABLE_APP_INFO+"(app_data_version, app_installation_id)"
		    		+ " VALUES ('0', '"
		    		+ app_uuid
		    		+ "') ";
		    database.execSQL(insert_q);
		    return app_uuid;
	    } else {
	    	app_uuid = cursor.getString(0);
	    }
	    cursor.close();
	    return app_uuid;
  }
  
  public void setDataVersion(int p_data_version){
	  // Has no WHERE clause, so every app info row gets the version; if no row exists yet, nothing
	  // is stored.
	  String update_q = "UPDATE  "+TABLE_APP_INFO+" SET app_data_version= '" + p_data_version + "' ";
	  database.execSQL(update_q);
  }

  /**
   * Deleting before inserting replaces any earlier data for the key. String.valueOf turns a null
   * key or null data into the text "null".
   */
  public void addRecordData(String p_record_key, String p_data){
	  String delete_q = "DELETE FROM "+TABLE_RECORDS_DATA+" WHERE record_key=?";
	  database.execSQL(delete_q, new Object[]{String.valueOf(p_record_key)});
	  String insert_q = "INSERT INTO "+TABLE_RECORDS_DATA+"(record_key, record_data)"
	    		+ " VALUES (?, ?) ";
	  database.execSQL(insert_q, new Object[]{String.valueOf(p_record_key), String.valueOf(p_data)});
  }
  
  /**
   * Returns the data of the first matching row, or null when the key has none.
   */
  public String getRecordData(String p_key){
	    String query = "SELECT record_data FROM "+TABLE_RECORDS_DATA+" WHERE record_key=?";
	    Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(p_key)});
	    cursor.moveToFirst();
	    if (cursor.getCount() == 0){
	    	cursor.close();
	    	return null;
	    } else {
	    	String result = cursor.getString(0);
			cursor.close();
			return result; 
	    }
  }
  
  public void AddPurchaseInfo(String p_purchaseId, String p_record_key){
	    String insert_q = "INSERT INTO "+TABLE_PURCHASE+"(purchase_id, record_key)"
	    		+ " VALUES (?, ?) ";
	    
	    // execSQL throws SQLException if the insert is rejected, unlike insert(), so callers see
	    // the failure.
	    database.execSQL(insert_q, new Object[]{String.valueOf(p_purchaseId), String.valueOf(p_record_key)});
  }
  
  /**
   * Returns null rather than an empty list when the table has no rows; unit_state becomes true
   * only for a stored 1.
   */
  public List<AdUnit> getAdUnits(){
	  List<AdUnit> result = new ArrayList<AdUnit>();
	  String query = ""
             + "SELECT \n"
             + "        u.unit_id,\n"
             + "        u.unit_state\n"
             + "    FROM ad_units u\n";
         Cursor cursor = database.rawQuery(query, null);
 
        if (cursor != null){
	        if (cursor.getCount()==0){
	        	cursor.close();
	        	return null;
	        }
	        // looping through all rows and adding to list
	        if (cursor.moveToFirst()) {
	            do {
	            	AdUnit current = new AdUnit();
	            	current.unit_id = cursor.getInt(0);
	            	current.unit_state = (cursor.getInt(1) == 1);
	            	result.add(current);
	            } while (cursor.moveToNext());
	        }
        }
        cursor.close();
      return result;
  }
  
  /**
   * Same all-or-nothing transaction pattern as addRecords.
   */
  public void addUnits(List<AdUnit> list){
		
	database.beginTransaction();
	try{
		for (AdUnit unit:list) {
			this.addUnit(unit);
		}
		database.setTransactionSuccessful();
	}
	catch (Exception ex){
			
	} finally {
		database.endTransaction();
	}
  }
  
  public void addUnit(AdUnit ad_unit){
	  ContentValues values = new ContentValues();
	  values.put("unit_id"			, ad_unit.unit_id);
	  // Stored as 1 or 0 so that getAdUnits can read it back by comparing with 1.
	  values.put("unit_state"	   	, ad_unit.unit_state ? 1 : 0);
	  
	  database.insert(TABLE_AD_UNITS, null, values);
  }
  
  /**
   * Removes every ad unit. GetAdUnits calls this only when the server returned at least one unit,
   * so the table is never emptied by a blank answer.
   */
  public void flushUnits(){
	  database.execSQL(""
	  		+ "DELETE FROM " + TABLE_AD_UNITS 
	  		+ ";");
  }
  

}
