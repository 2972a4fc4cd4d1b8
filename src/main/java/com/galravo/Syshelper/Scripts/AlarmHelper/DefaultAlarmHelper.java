/*
 * Turns a script's alarm fields into a row inserted into an alarm clock content provider.
 * addAlarm(RawScript) takes the "daysofweek" mask, or builds one from the per-day flags, parses
 * hour, minutes, enabled, vibrate and message, and hands them to the private overload, which
 * range-checks and inserts. Subclasses only reassign TOKEN and mAlarmUri in their constructors,
 * and the insert reads the URI through getAlarmUri(), so their values take effect.
 */
package com.galravo.Syshelper.Scripts.AlarmHelper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.galravo.Syshelper.Scripts.RawScript;
import com.galravo.Syshelper.Scripts.ScriptValue;

/**
 * Default implementation for adding alarms through an alarm clock content provider.
 */
class DefaultAlarmHelper implements IAlarmHelper {

	/** Script keys of the recurrence flags and their day-of-week bits */
	protected final static Object[] recurrentDaysTags = new Object[][] {
			{"recurrentSunday", 64}, 
			{"recurrentMonday", 1}, 
			{"recurrentTuesday", 2}, 
			{"recurrentWednesday", 4}, 
			{"recurrentThursday", 8}, 
			{"recurrentFriday", 16}, 
			{"recurrentSaturday", 32}};

	/** Log tag for this helper */
	protected String LOG_TAG = "DefaultAlarmHelper";
	
	/** Alarm URI for this helper */
	protected Uri mAlarmUri = Uri.parse("content://com.android.deskclock/alarm");

	/** Alarm TOKEN for this helper */
	protected String TOKEN = "@DEFAULT@";
	
	/**
	 * Used only to reach the content resolver when an alarm is added.
	 */
	private final Context mContext;
	
	public DefaultAlarmHelper(final Context context) {
		mContext = context;
	}

	@Override
	public String getToken() {
		return TOKEN;
	}
	
	@Override
	public Uri getAlarmUri() {
		return mAlarmUri;
	}
	
	@Override
	public Uri addAlarm(RawScript rawScript) throws Exception {

		ScriptValue value = rawScript.get("daysofweek");
		int daysOfWeek = 0;

		if (value == null)  {
			daysOfWeek = 0;
		} else {
			// ScriptValue.toString() gives String.valueOf(value), so a non-numeric or null value
			// makes parseInt throw NumberFormatException.
			daysOfWeek = Integer.parseInt(value.toString());
		}

		/* Without a days of week mask, build it from the separate day flags */
		if (daysOfWeek < 1) {
			// Each true flag ORs in its bit: Monday and Friday true gives 1 | 16 = 17.
			// Boolean.parseBoolean yields true only for "true", ignoring case, so "null" or "yes"
			// count as false.
			for (int x = 0; x < recurrentDaysTags.length; x++){
				// The table is declared Object[], so each row must be cast back to its {key, bit}
				// pair.
				final Object[] dayTag = (Object[]) recurrentDaysTags[x];
				daysOfWeek |= Boolean.parseBoolean(rawScript.get(dayTag[0]).toString()) ? (int)dayTag[1] : 0;
			}
		}
		return addAlarm(mContext.getContentResolver(),
				Integer.parseInt(rawScript.get("hour").toString()), Integer.parseInt(rawScript.get("minutes").toString()), daysOfWeek,
				Boolean.parseBoolean(rawScript.get("enabled").toString()), Boolean.parseBoolean(rawScript.get("vibrate").toString()), rawScript.get("message").toString());
	}

	private Uri addAlarm(ContentResolver resolver, int hour, int minutes, int daysOfWeek, boolean enabled, boolean vibrate, String message) throws Exception {
		
		if (hour < 0 || hour > 23)
			throw new Exception("Hour must be between 0 and " + 23);
		
		if (minutes < 0 || minutes > 59)
			throw new Exception("Minutes must be between 0 and " + 59);
		
		// 127 is all seven day bits (1 through 64) set, so any mix of days passes.
		if (daysOfWeek < 0 || daysOfWeek > 127)
			throw new Exception("Days of week must be between 0 and " + 6); // 64 Sunday 0-- 1, 2, 4, 8, 16, 32
	
		final ContentValues value = new ContentValues();
		value.put("hour", hour);
		value.put("minutes", minutes);
		value.put("daysofweek", daysOfWeek);
		value.put("enabled", enabled ? 1 : 0);
		value.put("vibrate", vibrate ? 1 : 0);
		value.put("message", message);
		// Every alarm gets this fixed alert URI; the script cannot choose the sound.
		value.put("alert", "content://settings/system/alarm_alert");
		
		// Returns the provider's URI for the new row; a null result is passed back to the caller
		// unchanged.
		final Uri result = resolver.insert(getAlarmUri(), value);
		
		Log.i(LOG_TAG, "Added alarm: " + value.toString() + " resulted with: " + result);
		
		return result;
	}
}
