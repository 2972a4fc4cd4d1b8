/*
 * Alarm helper with token "HTC" that inserts through the HTC alarm clock provider URI.
 */
package com.galravo.Syshelper.Scripts.AlarmHelper;

import android.content.Context;
import android.net.Uri;

class HTC extends DefaultAlarmHelper {
	
	public HTC(Context context) {
		super(context);
		
		TOKEN = "HTC";
		mAlarmUri = Uri.parse("content://com.htc.android.alarmclock/alarm");
	}
}
