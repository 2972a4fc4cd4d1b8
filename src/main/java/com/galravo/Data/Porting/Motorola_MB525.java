/*
 * Motorola subclass with token MOTO_DEFY and RTL text adjustment off.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class Motorola_MB525 extends Motorola
{
	public Motorola_MB525()
	{
		token = "MOTO_DEFY";
		isToPerformRtlTextAdjustment = false;
	}
}
