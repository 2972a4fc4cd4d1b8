/*
 * Holds the request fields for finalizing a fax send, named to match their JSON keys. The
 * constructor sets the session id, recipient, message and preview flag. URL and ErrURL both
 * default to the same relative path, html_enable defaults to 0, and the file ids and session key
 * stay null until they are assigned directly.
 */
package com.galravo.fax2mail.Data;

import com.google.gson.annotations.SerializedName;

public class SendFaxFinalize {
	@SerializedName("ssid") public String mSid = null;
	@SerializedName("URL") public String mUrl = "/mobileapp/mobileres.asp";
	@SerializedName("ErrURL") public String mErrorURL = "/mobileapp/mobileres.asp";
	@SerializedName("to") public String mRecipient = null;
	@SerializedName("html_enable") public Integer mHtmlEnabled = 0;
	@SerializedName("textMessage") public String mMessage = null;
	@SerializedName("fileids") public String mItemIds = null;
	@SerializedName("preview") public Integer mPreview = 0;
	@SerializedName("SessKey") public String mSessionKey = null;
	
	public SendFaxFinalize(String sid, String recipient, String message, int preview) {
		mSid = sid;
		mRecipient = recipient;
		mMessage = message;
		mPreview = preview;
	}
}
