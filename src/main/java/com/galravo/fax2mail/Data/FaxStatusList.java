/*
 * Holds one fax status list as read by Gson: a record count, a page count and the records
 * themselves. These default to zero and an empty array when their keys are absent.
 */
package com.galravo.fax2mail.Data;

import com.google.gson.annotations.SerializedName;

public class FaxStatusList {
	@SerializedName("Records") private int mNumOfRecords = 0;
	@SerializedName("Pages") private int mPages = 0;
	@SerializedName("Faxes") private FaxStatusRecord [] mFaxStatusList = new FaxStatusRecord[0];

	public int getNumOfRecords() {
		return mNumOfRecords;
	}

	public int getPages() {
		return mPages;
	}

	public FaxStatusRecord[] getFaxStatusList() {
		return mFaxStatusList;
	}
}
