package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class LG extends DefConfig
{	
	/**
	 * Registered under LGE, matching the manufacturer part of a token.
	 */
	public LG() 
	{
		token = "LG";
	}
}
