/*
 * Base Motorola configuration that only sets the token MOTOROLA.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class Motorola extends DefConfig
{
	public Motorola()
	{
		token = "MOTOROLA";
	}
}
