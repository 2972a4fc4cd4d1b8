/*
 * Lists the states a fax can be in, each tied to the string resource used to show it.
 * FaxStatusRecord maps its numeric status onto these constants by position, so their order
 * matters.
 */
package com.galravo.fax2mail.Data;

import com.galravo.fax2mail.R;

public enum FaxStatus {
	READY(R.string.fax_list_fax_status_ready), 
	SENDING(R.string.fax_list_fax_status_sending), 
	SENT(R.string.fax_list_fax_status_sent),
	FAILED(R.string.fax_list_fax_status_failed),
	CANCELED(R.string.fax_list_fax_status_canceled),
	RECEIVED(R.string.fax_list_fax_status_received),
	PARTIALLY_SENT(R.string.fax_list_fax_status_partially_sent);
	
	public final int resourceID;
	private FaxStatus(int resourceID) {
		this.resourceID = resourceID;
	}
}
