/*
 * Looks up an ad unit's state by id with a linear scan: the first match wins, and an unlisted id
 * or an empty list gives the caller's default.
 */
package com.melmelor;

import java.util.ArrayList;
import java.util.List;

public class AdUnits {

	public List<AdUnit> units;

	public AdUnits(){
		units = new ArrayList<AdUnit>();
	}

	public AdUnits(List<AdUnit> p_units){
		units = p_units;
	}

	public boolean GetUnitState(int p_unit_id, boolean p_default){
		for (AdUnit unit:units){
			if (unit.unit_id == p_unit_id){
				return unit.unit_state;
			}
		}
		return p_default;
	}
}
