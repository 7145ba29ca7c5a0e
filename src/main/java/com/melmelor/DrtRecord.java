/*
 * One record listing, filled by the service proxy or by getRecords.
 */
package com.melmelor;

public class DrtRecord {
	public String record_key;
	public int record_time;
	public int record_level;
	public int car_id;
	public String car_name;
	public String race_type;
	public int record_payment_type;
	public int hasData;
	public int purchase_id;
	public boolean record_new;
	public boolean record_best_seller;
	
	/**
	 * True for any non-zero purchase_id; getRecords sets it to 1 when stored record data exists.
	 */
	public boolean HasPurchased(){
		return (purchase_id != 0);
	}
}
