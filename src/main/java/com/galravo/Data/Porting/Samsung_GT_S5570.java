/*
 * Samsung_GT subclass with token Galaxy Mini; RTL adjustment off, summer time off.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class Samsung_GT_S5570 extends Samsung_GT
{
	public Samsung_GT_S5570() 
	{
		token = "Galaxy Mini";
		isToPerformRtlTextAdjustment = false;
	}
}
