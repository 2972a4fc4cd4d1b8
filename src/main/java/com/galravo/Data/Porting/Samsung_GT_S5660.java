/*
 * Samsung_GT subclass with token Samsung GIO; RTL adjustment off, summer time off.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class Samsung_GT_S5660 extends Samsung_GT
{	
	public Samsung_GT_S5660() 
	{
		token = "Samsung GIO";
		isToPerformRtlTextAdjustment = false;
	}
}
