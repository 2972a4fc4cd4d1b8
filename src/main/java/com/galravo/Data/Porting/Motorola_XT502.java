/*
 * Configuration with token MOTOROLA-XT502, extending DefConfig directly, not Motorola.
 */
package com.galravo.Data.Porting;

public class Motorola_XT502 extends DefConfig
{
	public Motorola_XT502()
	{
		token = "MOTOROLA-XT502";
	}
}
