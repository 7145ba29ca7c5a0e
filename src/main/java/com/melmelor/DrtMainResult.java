/*
 * Outcome of a DrtMain call; result's type depends on the method.
 */
package com.melmelor;

public class DrtMainResult {

	public DrtMainResult(){
		this.hasError = false;
	}
	
	public boolean hasError;
	public String errorMessage;
	public Object result;
}
