/*
 * Same values as Samsung_GT_I9100, including summer time off; only the token differs.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class Samsung_GT_I9300 extends Samsung_GT_I9100
{	
	public Samsung_GT_I9300() 
	{
		token = "GT_I9300";
	}
}
