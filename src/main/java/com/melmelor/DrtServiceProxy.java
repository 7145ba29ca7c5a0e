/*
 * Client for the app's web service: each public method sends one named call through Call and turns
 * the answered body into an int, JSON text or a list. Every request also carries the app id,
 * installation id and app version fixed at construction. Calls block the calling thread and throw
 * on a non-200 status, a network failure or a body that does not parse, so callers need a worker
 * thread and a catch.
 */
package com.melmelor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrtServiceProxy {

	private String serviceUrl;
	private int appId;
	private String installationId;
	private String appVersion;

	public DrtServiceProxy(String p_service_url, int p_app_id, String p_installation_id, String p_app_version){
		this.serviceUrl = p_service_url;
		this.appId = p_app_id;
		this.installationId = p_installation_id;
		this.appVersion = p_app_version;
	}

	public int VersionDataGet() throws Exception {
		// The body must be a JSON object with an integer data_version; a missing key throws
		// JSONException.
		return new JSONObject(Call("VersionDataGet")).getInt("data_version");
	}

	public List<DrtRecord> RecordListGet() throws Exception {
		return ParseRecords(Call("RecordListGet"));
	}

	public List<DrtRecord> RecordListHiddenGet(String p_keys) throws Exception {
		return ParseRecords(Call("RecordListHiddenGet", "keys", p_keys));
	}

	// record data as JSON text, null where the service holds none for this caller
	public String RecordDataGet(String p_record_key) throws Exception {
		String json = Call("RecordDataGet", "record_key", p_record_key);
		return json.isEmpty() ? null : json;
	}

	public String PurchaseDataGet(String p_purchase_id) throws Exception {
		String json = Call("PurchaseDataGet", "purchase_id", p_purchase_id);
		return json.isEmpty() ? null : json;
	}

	public void PurchaseAdd(String p_record_id, String p_sku, String p_order_json) throws Exception {
		// The answered body is discarded; only an exception, such as one for a non-200 status,
		// reports failure.
		Call("PurchaseAdd", "record_id", p_record_id, "sku", p_sku, "order_json", p_order_json);
	}

	public List<AdUnit> RecordGetAdUnits() throws Exception {
		// Each item needs an integer unit_id and a boolean unit_state; one bad item throws and no
		// partial list is returned.
		JSONArray json = new JSONArray(Call("RecordGetAdUnits"));
		List<AdUnit> units = new ArrayList<AdUnit>();
		for (int i = 0; i < json.length(); i++){
			JSONObject item = json.getJSONObject(i);
			AdUnit unit = new AdUnit();
			unit.unit_id = item.getInt("unit_id");
			unit.unit_state = item.getBoolean("unit_state");
			units.add(unit);
		}
		return units;
	}

	private List<DrtRecord> ParseRecords(String p_json) throws Exception {
		// Every field below is required, since getString, getInt and getBoolean throw on a missing
		// key, so one bad item fails the whole list.
		JSONArray json = new JSONArray(p_json);
		List<DrtRecord> records = new ArrayList<DrtRecord>();
		for (int i = 0; i < json.length(); i++){
			JSONObject item = json.getJSONObject(i);
			DrtRecord record = new DrtRecord();
			record.record_key = item.getString("record_key");
			record.record_time = item.getInt("record_time");
			record.record_level = item.getInt("record_level");
			record.car_id = item.getInt("car_id");
			record.car_name = item.getString("car_name");
			record.race_type = item.getString("race_type");
			record.record_payment_type = item.getInt("record_payment_type");
			record.record_new = item.getBoolean("record_new");
			record.record_best_seller = item.getBoolean("record_best_seller");
			records.add(record);
		}
		return records;
	}

	// POSTs the call's parameters, with the app's own, to <serviceUrl>/<method>; answers the body
	private String Call(String p_method, String... p_params) throws Exception {
		// app_id is an int and needs no encoding; a null installationId or appVersion makes
		// URLEncoder.encode throw NullPointerException.
		String query = "app_id=" + appId
				+ "&installation_id=" + URLEncoder.encode(installationId, "UTF-8")
				+ "&app_version=" + URLEncoder.encode(appVersion, "UTF-8");
		// p_params alternates name and value, and names go in unencoded; an odd count makes
		// p_params[i + 1] throw. Example: ("record_key", "L1 400") appends &record_key=L1+400.
		for (int i = 0; i < p_params.length; i += 2){
			query += "&" + p_params[i] + "=" + URLEncoder.encode(p_params[i + 1], "UTF-8");
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl + "/" + p_method).openConnection();
		try {
			// Must come before getOutputStream; writing a body this way makes HttpURLConnection
			// send a POST.
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
			// Any status other than 200, including other 2xx codes, throws with the method name
			// and code, and the error body is not read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK){
				throw new Exception(p_method + ": HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)){
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			// Runs on every path, including the throws above, so the connection is released after
			// each call.
			connection.disconnect();
		}
	}
}
