/*
 * Sony Ericsson subclass that only replaces the token with R800a.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class Sony_Ericsson_R800 extends Sony_Ericsson
{	
	public Sony_Ericsson_R800()
	{
		token = "R800a";
	}
}
