/*
 * Samsung_GT subclass with token GT_B7510B and undefined orientation instead of portrait.
 */
package com.galravo.Data.Porting;

import android.content.res.Configuration;

/**
 * Platform specific configuration.
 */
public class Samsung_GT_B7510 extends Samsung_GT
{	
	public Samsung_GT_B7510() 
	{
		token = "GT_B7510B";
		orientation = Configuration.ORIENTATION_UNDEFINED;
	}
}
