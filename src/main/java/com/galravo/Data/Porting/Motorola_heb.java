/*
 * Motorola subclass with token MOTO_HEBR and RTL text adjustment off.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class Motorola_heb extends Motorola
{
	public Motorola_heb()
	{
		token = "MOTO_HEBR";
		isToPerformRtlTextAdjustment = false;
	}
}
