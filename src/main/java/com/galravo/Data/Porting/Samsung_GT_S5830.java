/*
 * Samsung_GT subclass with token ACE; RTL adjustment off, summer time off.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class Samsung_GT_S5830 extends Samsung_GT
{
	public Samsung_GT_S5830()
	{
		token = "ACE";
		isToPerformRtlTextAdjustment = false;
	}
}
