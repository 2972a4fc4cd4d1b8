/*
 * Motorola subclass with token Motorola_MB860 and RTL text adjustment off.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class Motorola_MB860 extends Motorola
{
	public Motorola_MB860()
	{
		token = "Motorola_MB860";
		isToPerformRtlTextAdjustment = false;
	}
}
