package com.galravo.Syshelper.Scripts.AlarmHelper;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

/**
 * Picks an alarm helper by Build.MANUFACTURER, falling back to the default helper.
 */
public class AlarmHelperFactory {
	
	private static String DEFAULT_TOKEN;
	
	private final static HashMap<String, IAlarmHelper> helperHashMap = new HashMap<>();
	
	private AlarmHelperFactory () {}

	/**
	 * Gets the appropriate helper according to the brand of the device. 
	 * It won't return <code>null</code>. Returns default alarm helper for general devices.
	 */
	public static IAlarmHelper getHelper(Context context) {
		// DEFAULT_TOKEN is set only in _init, so the map is filled on the first call and every
		// helper keeps that first context.
		if (DEFAULT_TOKEN == null)
			_init(context);
		
		// An exact, case-sensitive match on the manufacturer string.
		IAlarmHelper helper = helperHashMap.get(Build.MANUFACTURER);
		return helper == null ? helperHashMap.get(DEFAULT_TOKEN) :  helper;
	}
	
	private static void _init(Context context) {
		helperHashMap.clear();

		_putHelper(new DefaultAlarmHelper(context));
		_putHelper(new HTC(context));
		_putHelper(new Samusng(context));
		_putHelper(new Sony(context));
		
	}
	
	private static void _putHelper(IAlarmHelper helper) {
		if (helper instanceof DefaultAlarmHelper)
			DEFAULT_TOKEN = helper.getToken();
		
		helperHashMap.put(helper.getToken(), helper);
	}
}
