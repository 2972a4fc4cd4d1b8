/*
 * LG configuration whose RTL adjustment depends on the locale: it is on unless the default
 * language is Hebrew (iw or he) or Arabic.
 */
package com.galravo.Data.Porting;

import java.util.Locale;

/**
 * Platform specific configuration.
 */
public class LG_P970h extends LG
{	
	public LG_P970h()
	{
		token = "LG-P970h";
	}
	
	@Override
	public boolean isToPerformRtlTextAdjustment()
	{
		String lang = Locale.getDefault().getLanguage();
		return !(lang.equals("iw") || lang.equals("he") || lang.equals("ar"));
	}
}
