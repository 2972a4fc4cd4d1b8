/*
 * LG subclass with token LG_P690f and RTL text adjustment off.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class LG_P690f extends LG
{	
	public LG_P690f() 
	{
		token = "LG_P690f";
		isToPerformRtlTextAdjustment = false;
	}
}
