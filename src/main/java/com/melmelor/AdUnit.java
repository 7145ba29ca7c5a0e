/*
 * One ad unit's id with its on or off state, as the service lists it.
 */
package com.melmelor;

public class AdUnit {
	public int unit_id;
	public boolean unit_state;
}
