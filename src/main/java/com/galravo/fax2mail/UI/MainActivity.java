/*
 * Home screen that shows five navigation entries in a drawer list and starts the matching screen
 * when one is tapped. Each row's label comes from a string array and its icon from
 * drawableResources at the same position, so the two must stay in step. The language entry is
 * started for a result, and a successful result restarts this activity so the new language takes
 * effect. The back key opens an exit dialog instead of leaving directly.
 */
package com.galravo.fax2mail.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galravo.fax2mail.Data.FaxStatusListType;
import com.galravo.fax2mail.R;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class MainActivity extends DecoratorActivity implements AdapterView.OnItemClickListener{

    /**
     * Request code that ties the language screen's result back to onActivityResult.
     */
    private static final int ACTIVITY_REQUEST_CHANGE_LANGUAGE = 8;
    private ListView mListView = null;
    /**
     * Icons in drawer order: index n must match item n of the home settings string array and case
     * n in onItemClick.
     */
    private final static int[] drawableResources = new int[] {
    	R.drawable.ico_home_new_fax,
    	R.drawable.ico_drawer_fax_in,
    	R.drawable.ico_drawer_fax_out,
    	R.drawable.ico_drawer_settings,
    	R.drawable.ico_drawer_language
    };
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		
		mListView = (ListView)findViewById(R.id.home_list_drawer);
		mListView.setAdapter(new DrawerAdapter());
		mListView.setOnItemClickListener(this);
		
		mHeaderButton0.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here, so the activity is left only through the exit dialog; other keys
		// get the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class DrawerAdapter extends ArrayAdapter<String>{
		
		private DrawerAdapter() {
			// Rows are the entries of the home settings string array, bound to views in getView
			// below.
			super(MainActivity.this, R.layout.home_drawer_record, getResources().getStringArray(R.array.home_settings_list));
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.home_drawer_record, null);
			
			// Icon for the drawer row, taken from drawableResources by position
			try {
				((ImageView) convertView.findViewById(R.id.dr_ico_content_icon)).setImageResource(drawableResources[position]);
			} catch(Exception e) {
				// A position past the five icons throws on the array index; the exception is
				// caught and logged, so the row still gets its text.
				VayoLog.log(Level.WARNING, "Ico resource for position "+position+" is not available");
			}

			try {
				((TextView)convertView.findViewById(R.id.dr_tv_text)).setText(getItem(position));
			} catch(Exception e) {
				VayoLog.log(Level.WARNING, "Text resource for position "+position+" is not available");
			}

			return convertView;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Positions follow the drawer order; a position outside 0 to 4 starts nothing.
		switch(position){
		case 0:
			// New Fax
			startActivity(new Intent(this, NewFaxActivity.class));
			break;
		case 1:
			// Incoming Fax
            Intent faxListActivity4in = new Intent(this, FaxListActivity.class);
            faxListActivity4in.putExtra(FaxListActivity.EXTRA_FAX_STATUS_LIST_TYPE, FaxStatusListType.IN);
            startActivity(faxListActivity4in);
			break;
		case 2:
			// Outgoing Fax
            Intent faxListActivity4out = new Intent(this, FaxListActivity.class);
            faxListActivity4out.putExtra(FaxListActivity.EXTRA_FAX_STATUS_LIST_TYPE, FaxStatusListType.OUT);
            startActivity(faxListActivity4out);
			break;
		case 3:	
			startActivity(new Intent(this, SettingsActivity.class));
			break;
        case 4:
            startActivityForResult(new Intent(this, SetLanguageActivity.class), ACTIVITY_REQUEST_CHANGE_LANGUAGE);
            break;
		}
		
		// Position 0, New Fax, leaves the drawer open; every other position closes it.
		if(position > 0)
			mDrawerLayout.closeDrawer(mDrawerList);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the language screen restarts; a cancelled one keeps the
        // current language.
        if(requestCode == ACTIVITY_REQUEST_CHANGE_LANGUAGE && resultCode == RESULT_OK) {
            restart();
        }
    }
}
