/*
 * Holds the result of a fax send as read by Gson. Result defaults to "UNKNOWN" when its key is
 * absent.
 */
package com.galravo.fax2mail.Data;

import com.google.gson.annotations.SerializedName;

public class SendFaxResult {
	@SerializedName("Result") private String result = "UNKNOWN";
	@SerializedName("id") private String faxID = null;

	public String getResult() {
		return result;
	}

	public String getFaxID() {
		return faxID;
	}

	public boolean isSucceeded() {
		// Success needs both a Result of "OK", in any letter case, and an id. An "OK" result
		// without an id still counts as a failure.
		return "OK".equalsIgnoreCase(getResult()) && (faxID != null);
	}
}
