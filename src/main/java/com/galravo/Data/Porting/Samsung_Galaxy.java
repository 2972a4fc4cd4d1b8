/*
 * Extends DefConfig directly with token Samsung_Galaxy, turning off both RTL adjustment and summer
 * time.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class Samsung_Galaxy extends DefConfig
{
	public Samsung_Galaxy() 
	{
		token = "Samsung_Galaxy";
		isToPerformRtlTextAdjustment = false;
		isToUseSummerTime = false;
	}
}
