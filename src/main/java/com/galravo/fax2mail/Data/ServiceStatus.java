/*
 * Holds the service status returned as JSON: the result text, whether fax in and fax out are
 * available, a URL, an outgoing provider, and a session id and key. Every field has a non-null
 * default, so getters return "UNKNOWN", "" or a status object with both flags false when their
 * keys are absent.
 */
package com.galravo.fax2mail.Data;

import com.google.gson.annotations.SerializedName;

public class ServiceStatus {
	@SerializedName("Result") private String result = "UNKNOWN";
	@SerializedName("Services") private FaxServiceStatus faxServiceStatus = new FaxServiceStatus();
	@SerializedName("URL") private String mUrl = "";
	@SerializedName("Pvd_FaxOut") private String mProvider = "";
	@SerializedName("SID") private String mSid = "";
	@SerializedName("SessKey") private String mSessionKey = "";
	
	public String getResult() {
		return result;
	}
	
	public FaxServiceStatus getFaxServiceStatus() {
		return faxServiceStatus;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public String getProvider() {
		return mProvider;
	}
	
	public String getSid() {
		return mSid;
	}
	
	public String getSessionKey() {
		return mSessionKey;
	}

	/**
	 * An inner class holding the two availability flags, read from the "Services" object. Both
	 * flags are false unless the JSON sets them.
	 */
	public class FaxServiceStatus {
		@SerializedName("FaxIn") private boolean in = false;
		@SerializedName("FaxOut") private boolean out = false;
		
		public boolean isIn() {
			return in;
		}
		
		public boolean isOut() {
			return out;
		}
	}
}
