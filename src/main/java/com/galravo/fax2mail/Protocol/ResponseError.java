/*
 * Holds the Error and Result fields of a server JSON reply; a zero error code means success.
 */
package com.galravo.fax2mail.Protocol;

import com.google.gson.annotations.SerializedName;

public class ResponseError implements ProtocolErrorCodes {
	/**
	 * An absent Error key keeps the default zero, so the reply reads as no error.
	 */
	@SerializedName("Error") private int mErrorCode = 0;
	@SerializedName("Result") private String mResult = "NOT_OK";
	
	public ResponseError(){
		this.mErrorCode = 0; // no errors
	}
	
	public ResponseError(final int mErrorCode){
		this.mErrorCode = mErrorCode; 
	}

	public boolean isAnError(){
		return (this.mErrorCode != 0);
	}
	
	/**
	 * @return the error code if it is positive, otherwise
	 * <code>LOCAL_ERROR_CODE_PARSING_ERROR</code>
	 */
	public int getErrorCode(){
		// Example: a code of 7 is returned as is, while 0 or -3 both come back as -1.
		return (this.mErrorCode > 0) ? this.mErrorCode : ProtocolErrorCodes.LOCAL_ERROR_CODE_PARSING_ERROR;
	}
	

	public String getResult() {
		return mResult;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "mErrorCode=" + this.mErrorCode + " mResult=" + this.mResult;
	}
	

}
