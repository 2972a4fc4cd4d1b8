/*
 * Alcatel configuration: token TCT, RTL text adjustment off, other values from DefConfig.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class Alcatel extends DefConfig{
	
	public Alcatel() {
		token = "TCT";
		isToPerformRtlTextAdjustment = false;
	}	
}
