/*
 * Phone picker that shows the phone book and the call history as two swipeable pages under a
 * styled tab strip. Both pages are inflated from the same layout, registered with the pager
 * adapter together with their tab titles, and stored in the inherited page fields. prepareContent
 * runs only after both fields are assigned and the adapter is set, so it finds both pages ready.
 */
package com.galravo.fax2mail.UI;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galravo.fax2mail.R;

import java.util.Vector;

public class PickPhoneActivityPaged extends AbstractPickPhoneActivity {
	
	private ViewPager mViewPager = null;
	private PPagerAdapter mPPageAdapter = null;
	private PagerTabStrip mTabStrip = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_phone_pager);
		mHeaderText.setText(R.string.pick_a_phone_title);
		
		mTabStrip = (PagerTabStrip)findViewById(R.id.pp_tab_strip);
		
		mTabStrip.setDrawFullUnderline(true);
		mTabStrip.setBackgroundColor(getResources().getColor(R.color.pager_strip_background));
		mTabStrip.setTabIndicatorColor(getResources().getColor(R.color.pager_strip_tab_indicator));
		mTabStrip.setTextColor(getResources().getColor(R.color.pager_strip_tab_text_color));
		mTabStrip.setNonPrimaryAlpha(0.8f);
		mTabStrip.setTextSpacing(1);
		mTabStrip.setPadding(0, 0, 0, 0);
		mTabStrip.setGravity(Gravity.LEFT);
		// The size is given in density-independent units so the tab text scales with screen
		// density.
		mTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		
		mPPageAdapter = new PPagerAdapter();
		// Adding order sets page and tab order: phone book first, history second.
		mPPageAdapter.addPage(mPhoneBookPage = LayoutInflater.from(this).inflate(R.layout.pick_phone_page, null),
				getResources().getString(R.string.pick_a_phone_phone_book));
		mPPageAdapter.addPage(mLatestPhonePage = LayoutInflater.from(this).inflate(R.layout.pick_phone_page, null),
				getResources().getString(R.string.pick_a_phone_history));
		
		mViewPager = (ViewPager)findViewById(R.id.pp_pager);
		mViewPager.setAdapter(mPPageAdapter);
		
		prepareContent();
	}
	
	private class PPagerAdapter extends PagerAdapter{
		
		/**
		 * pages and mTabNames are filled together in addPage, so index n in one matches index n in
		 * the other.
		 */
		private Vector<View> pages = new Vector<View>();
		private Vector<CharSequence> mTabNames = new Vector<CharSequence>();
		
		private void addPage(View v, CharSequence tabName){
			pages.add(v);
			mTabNames.add(tabName);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page view itself serves as the key object, which isViewFromObject matches by
			// identity.
			container.addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pages.get(position));
			pages.remove(position);
		}
		
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTabNames.get(position);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
