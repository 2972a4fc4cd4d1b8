/*
 * HTC subclass with token HTC_ISR that keeps RTL text adjustment off.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class HTC_ISR extends HTC
{	
	public HTC_ISR() 
	{
		token = "HTC_ISR";
		isToPerformRtlTextAdjustment = false;
	}
}
