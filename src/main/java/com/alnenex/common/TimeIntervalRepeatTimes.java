/*
 * Holds the repeat count, 0 until set, that TimeInterval and its elements share.
 */
package com.alnenex.common;

public class TimeIntervalRepeatTimes {
	private int repeatTimes;
	
	public int getRepeatTimes() {
		return repeatTimes;
	}
	
	public void setRepeatTimes(int repeatTimes) {
		this.repeatTimes = repeatTimes;
	}
	
	
}
