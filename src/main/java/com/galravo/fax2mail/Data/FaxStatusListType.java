/*
 * Tells the incoming fax list from the outgoing one, giving each a short name string and the
 * resource id of its title.
 */
package com.galravo.fax2mail.Data;

import com.galravo.fax2mail.R;

public enum FaxStatusListType {
	IN("in", R.string.fax_list_title_fax_in), 
	OUT("out", R.string.fax_list_title_fax_out);
	
	public final String name;
	public final int titleResourceID;
	
	private FaxStatusListType(String name, int titleResourceID) {
		this.name = name;
		this.titleResourceID = titleResourceID;
	}
}
