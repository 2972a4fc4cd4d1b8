/*
 * Configuration extending DefConfig directly, with its token set and RTL adjustment off.
 */
package com.galravo.Data.Porting;

public class Motorola_XT910 extends DefConfig
{
	public Motorola_XT910()
	{
		token = "MOTOTOLA_XT910";
		isToPerformRtlTextAdjustment = false;
	}
}
