/*
 * Plain holder of purchase and record fields with no behaviour.
 */
package com.melmelor;

public class DrtPurchase {
	public String purchase_id;
	public String race_type;
	public int result_level;
	public String record_key;
	public int car_id;
	public String car_name;
	public int record_time;
	public String record_data;
}
