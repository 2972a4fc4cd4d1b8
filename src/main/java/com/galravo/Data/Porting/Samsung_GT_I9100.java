/*
 * The field set here is not read, because the inherited I9000 getter returns true.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class Samsung_GT_I9100 extends Samsung_GT_I9000
{	
	public Samsung_GT_I9100() 
	{
		token = "GT_I9100";
		isToPerformRtlTextAdjustment = false;
	}
}
