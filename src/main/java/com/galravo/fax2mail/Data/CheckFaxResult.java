/*
 * Gson fills the private fields from the JSON names given in SerializedName, and the getters only
 * read them back.
 */
package com.galravo.fax2mail.Data;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of faxstatus.asp's answer: the fax's status, whether it was sent for a preview and
 * whether that preview is ready, and the code and page count its pages are fetched with.
 */
public class CheckFaxResult {
	public enum Status {
		READY,
		SENDING,
		SENT,
		FAILED,
		CANCELED,
		/** Held for a preview until it is approved or canceled. */
		PREVIEW
	}

	/**
	 * Stays null when the answer has no Status key; other absent keys keep their initializers, so
	 * a missing Pages reads as 0.
	 */
	@SerializedName("Status") private Status mStatus = null;
	@SerializedName("Preview") private Integer mPreview = 0;
	@SerializedName("PreviewReady") private boolean mPreviewReady = false;
	@SerializedName("Code") private String mCode = "";
	@SerializedName("Pages") private int mPageCount = 0;

	public Status getStatus() {
		return mStatus;
	}

	public Integer getPreview() {
		return mPreview;
	}

	public boolean isPreviewReady() {
		return mPreviewReady;
	}

	public String getCode() {
		return mCode;
	}

	public int getPageCount() {
		return mPageCount;
	}
}
