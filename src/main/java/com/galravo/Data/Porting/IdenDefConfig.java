/*
 * DefConfig variant that changes only the token and keeps every other default.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 *
 */
public class IdenDefConfig extends DefConfig
{	
	public IdenDefConfig() 
	{
		token = "IdenDefConfig";
	}
}
