/*
 * Holds one fax entry as read by Gson: the date, fax number, list value, pages sent, total pages
 * and a numeric status. getStatus turns that status into a FaxStatus constant.
 */
package com.galravo.fax2mail.Data;

import com.google.gson.annotations.SerializedName;
import com.galravo.utils.VayoLog;

import java.util.Date;
import java.util.logging.Level;

public class FaxStatusRecord {
	/**
	 * A date pattern giving day, month, year, hour and minute, for example "05/03/2021 14:07".
	 */
	public static final String DATE_FORMAT = "dd/MM/yyyy HH:mm";
	@SerializedName("Date") private Date mDate = null;
	@SerializedName("Fax") private String mFaxNumber = "";
	@SerializedName("list") private int list = 0;
	@SerializedName("PgSent") private int mPagesSent = 0;
	@SerializedName("Status") private int mStatus = 0;
	@SerializedName("Pages") private int mPagesTotal = 0;

	public Date getDate() {
		return mDate;
	}

	public String getFaxNumber() {
		return mFaxNumber;
	}

	public int getList() {
		return list;
	}

	public int getPagesSent() {
		return mPagesSent;
	}

	public FaxStatus getStatus() {
		try {
			// The number is an index into FaxStatus, so 2 gives SENT. A negative value, or a value
			// of 7 or more, is logged and reported as FAILED.
			return FaxStatus.values()[mStatus];
		} catch (Exception e) {
			VayoLog.log(Level.WARNING, "Unable to figure fax status: " + mStatus);
			return FaxStatus.FAILED;
		}
	}

	public int getPagesTotal() {
		return mPagesTotal;
	}
}
