/*
 * Requests the list of faxes of one type between two dates from mobileapp/faxeslist.asp. The dates
 * are widened to whole days and sent as "yyyy-MM-dd HH:mm:ss" query values. The reply is parsed
 * with Gson, using the record date format, into a FaxStatusList that stays readable afterwards.
 */
package com.galravo.fax2mail.Protocol;

import com.google.gson.GsonBuilder;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.ProtocolException;
import com.galravo.fax2mail.Data.FaxStatusList;
import com.galravo.fax2mail.Data.FaxStatusListType;
import com.galravo.fax2mail.Data.FaxStatusRecord;
import com.galravo.utils.VayoLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;

public class GetFaxListTransaction extends AbstractTransaction {
	private FaxStatusList mFaxStatusList;
	private FaxStatusListType mType;
	private int mPage;
	private Calendar mStartDate;
	private Calendar mEndDate;

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * The fields get defaults first. A null faxType is then rejected before setDates runs.
	 */
	public GetFaxListTransaction(final FaxStatusListType faxType, final Calendar startDate,  final Calendar endDate, final IConnection connection) {
		super("mobileapp", "faxeslist.asp", connection);
		mFaxStatusList = new FaxStatusList();
		mPage = 1;
		mStartDate = new GregorianCalendar();
		mEndDate = new GregorianCalendar();
		
		if(faxType == null) {
			throw new RuntimeException("null faxType is not supported");
		} else {
			mType = faxType;
		}
		setDates(startDate, endDate);
	}
	
	/**
	 * The caller's Calendar objects are kept and changed in place, not copied. Example: with both
	 * dates null, start is now minus 7 days and end is a clone of start. The range is therefore
	 * 00:00:00 to 23:59:59 of that one day.
	 */
	private void setDates(Calendar start, Calendar end) {
		if (start == null) {
		    start = new GregorianCalendar();
		    start.add(Calendar.DAY_OF_MONTH, -7);
		} 
		mStartDate = start;
		// a missing end date means the same day as the start date
		end = end != null ? end : (Calendar) start.clone();
		mStartDate.set(Calendar.HOUR_OF_DAY, 0);
		mStartDate.set(Calendar.MINUTE, 0);
		mStartDate.set(Calendar.SECOND, 0);
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		mEndDate = end;
	}

	@Override
	public boolean onProcessResponse(HttpUrlConnectionWrapper conMang) throws ProtocolException {
		try {
			final String data = new String(conMang.getInputBuffer());
			// If parsing throws, the previous list (empty on first use) is kept and an error is
			// raised, as for a null parse result below.
			mFaxStatusList = new GsonBuilder().setDateFormat(FaxStatusRecord.DATE_FORMAT).create().fromJson(data, FaxStatusList.class);
		} catch (Exception e) {
		    VayoLog.log(Level.SEVERE, "Unable to parse fax list", e);
		    throw new ProtocolException("Unable to parse fax status list", e);
		}
		// Gson returns null for an empty body, which is reported here as an error.
		if(mFaxStatusList == null) {
			throw new ProtocolException("Unable to parse fax status list");
		}
		return true;
	}

	@Override
	public void onPrepareHeaders(HttpUrlConnectionWrapper conMan) {
	    // These values are set from the header hook. The type is sent by its name field, and the
	    // dates use DATE_FORMAT.
	    conMan.setQueryProperty("type", mType.name);
        conMan.setQueryProperty("from", DATE_FORMAT.format(mStartDate.getTime()));
        conMan.setQueryProperty("to", DATE_FORMAT.format(mEndDate.getTime()));
	}
	
	@Override
	public void onPrepareConnection(HttpUrlConnectionWrapper conMang) {
	}

	public FaxStatusList getFaxStatusList() {
		return mFaxStatusList;
	}

	public FaxStatusListType getType() {
		return mType;
	}

	public int getListPage() {
		// Always 1, and it is not sent with the request.
		return mPage;
	}

	public Date getStartDate() {
		return mStartDate.getTime();
	}

	public Date getEndDate() {
		return mEndDate.getTime();
	}
}
