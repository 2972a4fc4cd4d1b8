/*
 * Deprecated X10i subclass with token X10A that turns RTL text adjustment back on.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
@Deprecated
public class Sony_Ericsson_X10a extends Sony_Ericsson_X10i
{	
	public Sony_Ericsson_X10a()
	{
		token = "X10A";
		isToPerformRtlTextAdjustment = true;
	}
}
