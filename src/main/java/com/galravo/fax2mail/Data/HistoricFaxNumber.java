/*
 * Pairs a fax number with the time it was last used. Ordering and equality both depend only on
 * that time.
 */
package com.galravo.fax2mail.Data;

import com.google.gson.annotations.SerializedName;

public class HistoricFaxNumber implements Comparable<HistoricFaxNumber>{
	@SerializedName("number") public final String number; 
	@SerializedName("timeStamp") private long timeStamp;
	
	public HistoricFaxNumber(String number) {
		this.number = number;
		this.timeStamp = System.currentTimeMillis();
	}
	
	void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	@Override
	public boolean equals(Object o) {
		try {
			// Only the timestamps are compared, so two different numbers saved in the same
			// millisecond count as equal. An object of any other type makes the cast throw, and
			// false is returned.
			return compareTo((HistoricFaxNumber) o) == 0;
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public int compareTo(HistoricFaxNumber fn) {
		// A newer time sorts first: a timestamp of 200 compared with 100 returns -1.
		if (timeStamp == fn.timeStamp)
			return 0;
		else if (timeStamp > fn.timeStamp)
			return -1;
		else
			return 1; 
	}
	
	@Override
	public String toString() {
		return number;
	}
}
