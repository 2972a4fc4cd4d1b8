/*
 * Device profile that builds on the Sony Ericsson one, appending "_X8" to its token and turning on
 * right-to-left text adjustment.
 */
package com.galravo.Data.Porting;

public class Sony_Ericsson_X8 extends Sony_Ericsson
{
	public Sony_Ericsson_X8()
	{
		super();
		
		token += "_X8";
		isToPerformRtlTextAdjustment = true;
	}
}
