/*
 * Appends to the inherited SEMC token, giving SEMC_X10I, and turns RTL adjustment off.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class Sony_Ericsson_X10i extends Sony_Ericsson
{	
	public Sony_Ericsson_X10i()
	{
		token += "_X10I";
		isToPerformRtlTextAdjustment = false;
	}
}
