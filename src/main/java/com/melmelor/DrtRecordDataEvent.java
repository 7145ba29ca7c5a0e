/*
 * One timed event entry from the record data's event array.
 */
package com.melmelor;

public class DrtRecordDataEvent {
	public String event_type;
	public int event_time;
}
