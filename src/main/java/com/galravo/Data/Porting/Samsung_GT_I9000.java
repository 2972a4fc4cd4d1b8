/*
 * Samsung_GT subclass whose RTL getter returns true whatever the field holds.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class Samsung_GT_I9000 extends Samsung_GT
{	
	public Samsung_GT_I9000() 
	{
		token = "GT_I9000";
	}

	@Override
	public boolean isToPerformRtlTextAdjustment()
	{
		return true;
	}
}
