/*
 * Abstract base for per-device settings: subclass constructors assign the token, the RTL and
 * summer-time flags and the orientation, and getters expose them. The constructor stores the
 * external storage root with a trailing slash, e.g. /mnt/sdcard becomes /mnt/sdcard/, so file
 * names can be appended directly.
 */
package com.galravo.Data.Porting;

import android.os.Environment;

import java.text.SimpleDateFormat;

public abstract class IConfig
{
	protected String token;
	protected String sdCardPath;
	protected boolean isToPerformRtlTextAdjustment;
	protected boolean isToUseSummerTime;
	protected int orientation;

	/**
	 * Each instance has its own yyyy-MM-dd formatter, which getDateFormatter returns as is.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
	
	public IConfig()
	{
		setSdCardPath(Environment.getExternalStorageDirectory().getAbsolutePath());
	}
	
	private void setSdCardPath(String aPath)
	{
		if(!aPath.endsWith("/"))
			aPath+="/";
		sdCardPath = aPath;
	}
	
	public String getToken()
	{
		return token;
	}
	
	public String getSdCardPath()
	{
		return sdCardPath;
	}

	public boolean isToPerformRtlTextAdjustment()
	{
		return isToPerformRtlTextAdjustment;
	}

	/**
	 * Should be presented as one of {@link android.content.res.Configuration#ORIENTATION_LANDSCAPE}
	 * or {@link android.content.res.Configuration#ORIENTATION_PORTRAIT}  
	 */
	public int getOrientation()
	{
		return orientation;
	}

	public SimpleDateFormat getDateFormatter()
	{
		return dateFormat;
	}

	public boolean isToUseSummerTime()
	{
		return isToUseSummerTime;
	}

}
