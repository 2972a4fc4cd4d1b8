/*
 * Huawei configuration: token Huawei, RTL adjustment off, other values from DefConfig.
 */
package com.galravo.Data.Porting;

/**
 * Platform specific configuration.
 */
public class Huawei extends DefConfig
{	
	public Huawei() 
	{
		token = "Huawei";
		isToPerformRtlTextAdjustment = false;
	}
}
