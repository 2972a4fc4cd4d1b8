package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class HTC extends DefConfig
{	
	/**
	 * Keeps DefConfig values apart from the token; registered under O2_DE.
	 */
	public HTC() 
	{
		token = "HTC";
	}
}
