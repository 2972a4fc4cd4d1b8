/*
 * Sony Ericsson base configuration with token SEMC; other values come from DefConfig.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class Sony_Ericsson extends DefConfig
{	
	public Sony_Ericsson()
	{
		token = "SEMC";
	}
}
