/*
 * Alarm helper with token "SEMC" that inserts through the com.android.alarmclock provider instead
 * of deskclock.
 */
package com.galravo.Syshelper.Scripts.AlarmHelper;

import android.content.Context;
import android.net.Uri;

class Sony extends DefaultAlarmHelper {
	
	public Sony(Context context) {
		super(context);
		
		TOKEN = "SEMC";
		mAlarmUri = Uri.parse("content://com.android.alarmclock/alarm");
	}
}
