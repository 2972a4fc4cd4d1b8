/*
 * Baseline device configuration: no RTL text adjustment, summer time on and portrait orientation,
 * which subclass constructors then override field by field.
 */
package com.galravo.Data.Porting;

import android.content.res.Configuration;

/**
 * Platform specific configuration.
 *
 */
public class DefConfig extends IConfig 
{
	public DefConfig() 
	{
		token = "DEFAULT_CONFIG";
		isToPerformRtlTextAdjustment = false;
		isToUseSummerTime = true;
		orientation = Configuration.ORIENTATION_PORTRAIT;
	}
}
