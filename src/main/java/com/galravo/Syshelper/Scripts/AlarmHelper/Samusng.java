/*
 * Alarm helper with token "Samsung"; its URI equals the default one, so only the token differs.
 */
package com.galravo.Syshelper.Scripts.AlarmHelper;

import android.content.Context;
import android.net.Uri;

class Samusng extends DefaultAlarmHelper {
	
	public Samusng(Context context) {
		super(context);
		
		TOKEN = "Samsung";
		mAlarmUri = Uri.parse("content://com.android.deskclock/alarm");
	}
}
