/*
 * Contract for an alarm inserter: its token, its provider URI, and adding from a script.
 */
package com.galravo.Syshelper.Scripts.AlarmHelper;

import android.net.Uri;

import com.galravo.Syshelper.Scripts.RawScript;

public interface IAlarmHelper {
	Uri addAlarm(RawScript rawScript) throws Exception;
	
	String getToken();
	
	Uri getAlarmUri();
}
