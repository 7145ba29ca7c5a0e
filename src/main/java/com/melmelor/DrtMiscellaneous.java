/*
 * Gives a fresh random version-4 UUID in its 36-character text form.
 */
package com.melmelor;

import java.util.UUID;

public class DrtMiscellaneous {

	public static String getUUID(){
		return UUID.randomUUID().toString();
	}
}
