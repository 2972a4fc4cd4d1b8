/*
 * Samsung base configuration with token GT and summer time off.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class Samsung_GT extends DefConfig
{	
	public Samsung_GT() 
	{
		token = "GT";
		isToUseSummerTime = false;
	}
}
