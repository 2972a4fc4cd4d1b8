/*
 * IdenDefConfig subclass that only replaces the token with I1X.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 *
 */
public class Motorola_i1X extends IdenDefConfig
{	
	public Motorola_i1X()
	{
		token = "I1X";
	}
}
