/*
 * Phone picker that shows the phone book and call history as two tabs of a TabHost. This activity
 * is the content factory for both tabs: it maps each tab tag to one of the two inherited page
 * views. Both views are inflated from the same layout before the tabs are added, and
 * prepareContent runs once both exist.
 */
package com.galravo.fax2mail.UI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.galravo.fax2mail.R;

public class PickPhoneActivityTabbed extends AbstractPickPhoneActivity implements TabHost.TabContentFactory {

	private TabHost mTabHost = null;
	private String TAB_TAG_CONTACTS = "contacts";
	private TabHost.TabSpec mContactsSpec = null;
	private String TAB_TAG_HISTORY = "history";
	private TabHost.TabSpec mHistorySpec = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.pick_a_phone_description);
		setContentView(R.layout.pick_phone_tabs);
		
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		// A TabHost found through findViewById needs setup before tabs are added to it.
		mTabHost.setup();

		mContactsSpec = mTabHost.newTabSpec(TAB_TAG_CONTACTS);
		TextView tv = (TextView)LayoutInflater.from(this).inflate(R.layout.tab_indicatior, null);
		tv.setText(getResources().getString(R.string.pick_a_phone_phone_book));
		mContactsSpec.setIndicator(tv);
		mContactsSpec.setContent(this);

		mHistorySpec = mTabHost.newTabSpec(TAB_TAG_HISTORY);
		tv = (TextView)LayoutInflater.from(this).inflate(R.layout.tab_indicatior, null);
		tv.setText(getResources().getString(R.string.pick_a_phone_history));
		mHistorySpec.setIndicator(tv);
		mHistorySpec.setContent(this);
		
		// The pages are inflated before addTab, since TabHost may ask createTabContent for content
		// as soon as a tab is added.
		mPhoneBookPage = LayoutInflater.from(this).inflate(R.layout.pick_phone_page, null);
		mLatestPhonePage = LayoutInflater.from(this).inflate(R.layout.pick_phone_page, null);
		
		mTabHost.addTab(mContactsSpec);
		mTabHost.addTab(mHistorySpec);
		
		prepareContent();
	}

	@Override
	public View createTabContent(String tag) {
		// An unknown tag gets null, so only the two tags above have content.
		if(TAB_TAG_CONTACTS.equals(tag))
			return mPhoneBookPage;
		else if(TAB_TAG_HISTORY.equals(tag))
			return mLatestPhonePage;
		else
			return null;
	}
	
}
