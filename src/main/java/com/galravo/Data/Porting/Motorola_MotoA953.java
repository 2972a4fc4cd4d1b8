/*
 * Motorola subclass with token Motorola_MotoA953 and with RTL text adjustment off.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class Motorola_MotoA953 extends Motorola
{
	public Motorola_MotoA953()
	{
		token = "Motorola_MotoA953";
		isToPerformRtlTextAdjustment = false;
	}
}
