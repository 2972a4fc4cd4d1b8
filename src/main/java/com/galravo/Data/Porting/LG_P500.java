/*
 * Configuration for the LG-P500 token, extending DefConfig directly rather than LG.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class LG_P500 extends DefConfig
{	
	public LG_P500() 
	{
		token = "LG-P500";
	}
}
