/*
 * Parses one record's JSON data into tuning fields and a list of timed events. The no-argument
 * constructor gives an empty object. The string constructor reads each key with getString, getInt
 * or getJSONArray, which throw on a missing key or a wrong type. Any such exception sets hasErrors
 * and leaves the fields read before the failure set, with the rest at their defaults.
 */
package com.melmelor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrtRecordData {
	public String result_key;
	public int result_level;
	public String result_race_type;
	public int result_start_rpm;
	public int result_time;
	public int result_tune_fd;
	public int result_tune_g1;
	public int result_tune_g2;
	public int result_tune_g3;
	public int result_tune_g4;
	public int result_tune_g5;
	public int result_tune_g6;
	public int result_tune_g7;
	public int result_tune_n2o;
	public int result_tune_nt;
	public String result_upgrades;
	/**
	 * Both constructors leave this as a list, never null.
	 */
	public List<DrtRecordDataEvent> events;
	public boolean hasErrors = false;
	
	public DrtRecordData(){
		hasErrors = false;
		events = new ArrayList<DrtRecordDataEvent>();
	}
	
	public DrtRecordData(String p_json){
		hasErrors = false;
		events = new ArrayList<DrtRecordDataEvent>();
		// An empty string skips parsing, leaving hasErrors false and all fields at their defaults.
		// A null argument throws NullPointerException out of the constructor, because length()
		// runs before the try.
		if (p_json.length() > 0){
			try {
				JSONObject json= new JSONObject(p_json);
				result_key = json.getString("result_key");
				result_level = json.getInt("result_level");
				result_race_type = json.getString("result_race_type");
				result_start_rpm = json.getInt("result_start_rpm");
				result_time = json.getInt("result_time");
				result_tune_fd = json.getInt("result_tune_fd");
				result_tune_g1 = json.getInt("result_tune_g1");
				result_tune_g2 = json.getInt("result_tune_g2");
				result_tune_g3 = json.getInt("result_tune_g3");
				result_tune_g4 = json.getInt("result_tune_g4");
				result_tune_g5 = json.getInt("result_tune_g5");
				result_tune_g6 = json.getInt("result_tune_g6");
				result_tune_g7 = json.getInt("result_tune_g7");
				result_tune_n2o = json.getInt("result_tune_n2o");
				result_tune_nt = json.getInt("result_tune_nt");
				result_upgrades = json.getString("result_upgrades");
				
				// The array key is "event", singular. Each element needs an int event_time and a
				// string event_type, and a bad element ends the loop, keeping the events already
				// added.
				JSONArray events_json = json.getJSONArray("event");
				for (int i = 0; i < events_json.length(); i ++){
					JSONObject event_json= events_json.getJSONObject(i);
					DrtRecordDataEvent event = new DrtRecordDataEvent();
					event.event_time = event_json.getInt("event_time");
					event.event_type = event_json.getString("event_type");
					events.add(event);
				}

			} catch (Exception ex) {
				hasErrors = true;
			}
		}
	}
}
