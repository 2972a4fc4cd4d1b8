/*
 * Keeps a list of recently used fax numbers, capped in length and saved as JSON in an app-private
 * file. The list is loaded in the constructor. add, remove and clear each write the whole list
 * back after changing it. getRawList replaces a null list, for example after a failed or empty
 * load, with an empty one.
 */
package com.galravo.fax2mail.Data;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galravo.utils.VayoLog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Vector;
import java.util.logging.Level;

public class HistoricFaxPhoneList {
	private static final String HISTORICAL_FAX_NUMBER_FILE_NAME = "hfnums.dta";
	
    private final Context mContext;
    private Vector<HistoricFaxNumber> mRawList = new Vector<HistoricFaxNumber>();
    /**
     * The list holds at most this many numbers. Once an add pushes it past the limit, the oldest
     * entry is dropped.
     */
    private final int MAX_DATA_LEN = 30;
    
    public HistoricFaxPhoneList(Context context) {
    	mContext = context;
    	loadHistoricalFaxList();
    }


	public boolean add(HistoricFaxNumber fn) {
    	if (fn == null)
    		return false;
    	
		// Numbers are matched by text. A number already in the list gets a fresh timestamp and the
		// list is saved, but nothing is added, and false is returned.
		for (HistoricFaxNumber item : getRawList()) {
			if (item.number.equals(fn.number)) {
				item.setTimeStamp(System.currentTimeMillis());
				storeHistoricalFaxList();
				return false;
			}
		}
		
		getRawList().add(fn);
		if (getRawList().size() > MAX_DATA_LEN) {
			// Sorting puts the newest entries first, so removing the last element drops the
			// oldest. For example, a 31st number evicts the one used longest ago.
			Collections.sort(getRawList());
			getRawList().remove(getRawList().size() - 1);
		}
		storeHistoricalFaxList();

		return true;
	}
	
	public boolean remove(HistoricFaxNumber hfn) {
		if (getRawList().remove(hfn))
			storeHistoricalFaxList();
		return true;
	}

	public void clear() {
		mRawList.clear();
		storeHistoricalFaxList();
	}
	
	private void loadHistoricalFaxList() {
		InputStreamReader isr = null;
		try {
			Gson gson = new Gson();
			isr = new InputStreamReader(mContext.openFileInput(HISTORICAL_FAX_NUMBER_FILE_NAME));
			// If the file is missing or cannot be read, the error is logged and the list stays as
			// it was. If Gson returns null, getRawList supplies an empty list later.
			mRawList = gson.fromJson(isr, new TypeToken<Vector<HistoricFaxNumber>>(){}.getType()); 
		} catch (Exception e) {
			VayoLog.log(Level.SEVERE, "Unable to load fax history list");
		} finally {
			if (isr != null)
			try {
				isr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void storeHistoricalFaxList() {
		OutputStreamWriter writer = null;
		try {
			// MODE_PRIVATE replaces the whole file each time, so the saved list always matches the
			// in-memory list at the moment of saving.
			writer = new OutputStreamWriter(mContext.openFileOutput(HISTORICAL_FAX_NUMBER_FILE_NAME, Context.MODE_PRIVATE));
			Gson gson = new Gson();
			writer.write(gson.toJson(mRawList, new TypeToken<Vector<HistoricFaxNumber>>(){}.getType())); 
		} catch (Exception e) {
			VayoLog.log(Level.SEVERE, "Error saving fax history list", e);
		} finally {
			if (writer != null)
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}				
		}
	}

	public Vector<HistoricFaxNumber> getRawList() {
		if (mRawList == null)
			mRawList = new Vector<HistoricFaxNumber>();
		return mRawList;
	}

}
