/*
 * Connects a remote service proxy to the local database. The constructor syncs local state once:
 * it reads or creates the installation id and data version, and reloads records when the server
 * version is newer or the table is empty. It then fetches listings for stored data keys that have
 * none and loads the cached ad units. Any failure during that sync sets hasError and skips the
 * remaining steps. The other public methods each open their own DrtDataSource and return a
 * DrtMainResult whose result type depends on the method.
 */
package com.melmelor;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

import org.json.JSONObject;

public class DrtMain {

	public Context context;
	public DrtServiceProxy drtProxy;
	public boolean hasError = false;
	/**
	 * Read once per instance and handed to the proxy in the constructor, so changing this field
	 * later does not affect drtProxy.
	 */
	public String serviceUrl = System.getProperty("drt.service.url", "http://api.service.example");
	public int appId = 1;
	public int appDataVersion = 0;
	public String installationId = "";
	public String app_version;
	/**
	 * Starts empty and is replaced only if the local ad unit table has rows at construction;
	 * GetAdUnits refreshes the table but not this field.
	 */
	public AdUnits adUnits;
	
	public DrtMain(Context p_context){
		this.context = p_context;
		
		DrtDataSource db = new DrtDataSource(context);

		// get Installation ID
		installationId = db.getAppInstallationId();
		
		// get App Data version
		appDataVersion = db.getDataVersion();
		
		String versionName;
		
		adUnits = new AdUnits();
		
		try {
		    PackageInfo packageInfo = p_context.getPackageManager().getPackageInfo(p_context.getPackageName(), 0);
		    versionName = packageInfo.versionName;
		} catch (Exception e) {
			// Fallback when the package lookup throws.
			versionName = "0.0";
		}
		
		this.app_version = versionName;
		
		drtProxy = new DrtServiceProxy(serviceUrl, appId, installationId, app_version);

		try {
			int serviceDataVersion = drtProxy.VersionDataGet();

			
			int records_count = db.getRecordsCount();

			// Example: local version 3 and server version 5 triggers a reload, and server version
			// 3 with an empty table also does. If the server returns an empty list, nothing is
			// flushed and the version is not saved, so the next start tries again.
			if ((serviceDataVersion > appDataVersion) || (records_count == 0)) { // get new records
				List<DrtRecord> records = drtProxy.RecordListGet();
				if (records.size() > 0) {
					db.flushRecords();
					db.addRecords(records);
					db.setDataVersion(serviceDataVersion);
					
					appDataVersion = serviceDataVersion;
				}
			}

			// Stored keys without listings are joined with commas, for example ["a","b"] becomes
			// "a,b". The hidden listings are fetched only when at least one key was appended.
			List <String> hiddenKeys = db.getHiddenRecords();
			String keysString ="";
			if (hiddenKeys != null){
				if (hiddenKeys.size() > 0){
					Boolean first = true;
					for (String key:hiddenKeys){
						if (first == false){
							keysString += ",";
						}
						keysString += key;
						first = false;
					}
				}
			}
			if (keysString != ""){
				List<DrtRecord> hidden_records = drtProxy.RecordListHiddenGet(keysString);
				if (hidden_records.size() > 0){
					// Added on top of the existing rows without a flush.
					db.addRecords(hidden_records);
				}
			}
			
			// Ad Units
			List <AdUnit> units = db.getAdUnits();
			if (units != null){
				adUnits = new AdUnits(units);
			}

		} catch (Exception e) {
			hasError = true;
		} finally {
			// Runs on success and on failure.
			db.close();
		}
	
	}
	
	/**
	 * Cache first: on a miss it asks the server by purchase id and stores any non-empty answer.
	 * Unlike the one-argument overload, it does not check hasErrors before storing or returning
	 * the parsed data. If the server returns an empty string, json stays non-null, and the result
	 * holds a DrtRecordData with default fields.
	 */
	public DrtMainResult GetRecordData(String p_purchase_id, String p_record_key){
		DrtDataSource db = new DrtDataSource(context);
		DrtMainResult result = new DrtMainResult();
		
		String json = db.getRecordData(p_record_key);
		if ((json == null) || json.isEmpty()){
			try {
				json = drtProxy.PurchaseDataGet(p_purchase_id);
				if ((json != null) && !json.isEmpty()){
					db.addRecordData(p_record_key, json);
				} 
			} catch (Exception e) {
				result.hasError = true;
				result.errorMessage = e.getMessage();
				result.result = null;
				db.close();
				return result;
			}
		} 
		
		if (json != null){
			DrtRecordData data = new DrtRecordData(json);
			result.result = data;
		} else {
			result.hasError = true;
			result.errorMessage = "data found";
			result.result = null;
		}

		db.close();
		
		return result;
	}
	
	/**
	 * Cache first: on a miss it asks the server by record key, parses the answer, and stores it
	 * only if parsing succeeded; otherwise it returns "JSON parse Error". Cached data is parsed
	 * without a hasErrors check.
	 */
	public DrtMainResult GetRecordData(String p_record_key){
		DrtDataSource db = new DrtDataSource(context);
		DrtMainResult result = new DrtMainResult();
		
		String json = db.getRecordData(p_record_key);
		if ((json == null) || json.isEmpty()){
			try {
				json = drtProxy.RecordDataGet(p_record_key);
				if ((json != null) && !json.isEmpty()){
					DrtRecordData data = new DrtRecordData(json);
					if (!data.hasErrors){
						db.addRecordData(p_record_key, json);
						result.result = data;
						db.close();
						return result;
					} else {
						result.hasError = true;
						result.errorMessage = "JSON parse Error";
						result.result = null;
						db.close();
						return result;
					}
				} 
			} catch (Exception e) {
				result.hasError = true;
				result.errorMessage = e.getMessage();
				result.result = null;
				db.close();
				return result;
			}
		} 
		
		if (json != null){
			DrtRecordData data = new DrtRecordData(json);
			result.result = data;
		} else {
			result.hasError = true;
			result.errorMessage = "data found";
			result.result = null;
		}

		db.close();
		
		return result;
	}
	
	
	
	/**
	 * result.result is a List<DrtRecord>, or null when nothing matches the level and race type.
	 */
	public DrtMainResult GetRecords(int p_level, String p_race_type) {
		DrtDataSource db = new DrtDataSource(context);
		DrtMainResult result = new DrtMainResult();
		
		try {
			result.result = db.getRecords(p_level, p_race_type);
		} catch (Exception ex) {
			result.hasError = true;
		} finally {
			db.close();
		}
		
		return result;
	}
	
	/**
	 * The server call comes first; if it throws, the method returns with hasError and nothing is
	 * stored locally. The local save reads orderId from the order JSON, and any failure there
	 * leaves hasError false.
	 */
	public DrtMainResult PurchaseAdd (String p_record_id, String p_sku, String p_order_json) {
		DrtMainResult result = new DrtMainResult();
		

		// Сохраняем информацию о покупке на сервере
		
		try {
			drtProxy.PurchaseAdd(p_record_id, p_sku, p_order_json);
			result.hasError = false;
		} catch (Exception e) {
			result.hasError = true;
			return result;
		}
		
		// Сохраняем информацию о покупке локально
		try {
			DrtDataSource db = new DrtDataSource(context);
			JSONObject json= new JSONObject(p_order_json);
			db.AddPurchaseInfo(json.getString("orderId"), p_record_id);
		} catch (Exception e) {
			// silent
		}
		
		return result;
	}

	/**
	 * Replaces local ad units only when the server returns a non-empty list. On success
	 * result.result is Boolean true.
	 */
	public DrtMainResult GetAdUnits() {
		DrtDataSource db = new DrtDataSource(context);
		DrtMainResult result = new DrtMainResult();
		
		try {
			List<AdUnit> units =  drtProxy.RecordGetAdUnits();
			if (units.size() > 0) {
				db.flushUnits();
				db.addUnits(units);
			}
			result.result = true;
		} catch (Exception ex) {
			result.hasError = true;
		} finally {
			db.close();
		}
		
		return result;
	}

}
