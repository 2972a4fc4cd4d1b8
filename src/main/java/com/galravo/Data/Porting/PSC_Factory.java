/*
 * Maps device tokens to configuration classes and builds a new IConfig for a token. A static block
 * fills one shared map, and put and get upper-case the token, so matching ignores case.
 * getConfiguration splits a token such as manufacturer__model__hardware on the double underscore.
 * It tries ever shorter prefixes, then single parts, and falls back to DefConfig when nothing
 * matches.
 */
package com.galravo.Data.Porting;

import com.galravo.utils.VayoLog;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Platform specific configuration.<br>
 * Abstract factory pattern.
 */
public class PSC_Factory
{
	public static final String CLASS_DELIMITER = "__";
	public static final String DEFAULT_CONFIG_TOKEN = "DEFAULT_CONFIG";
	public static final String IDEN_DEFAULT_CONFIG_TOKEN = "IDEN_" + DEFAULT_CONFIG_TOKEN;
	/**
	 * Several model tokens can share one class, as GT-I9000, GT-N7000 and GT-I9000T do; putting a
	 * token again replaces its class.
	 */
	private static HashMap<String,  Class> configMap = new HashMap<String,  Class>(); static 
	{
		put(DEFAULT_CONFIG_TOKEN, DefConfig.class);
		put(IDEN_DEFAULT_CONFIG_TOKEN, IdenDefConfig.class);
		put("SAMSUNG", Samsung_GT.class);
		put("GALAXY", Samsung_Galaxy.class);
		put("GT-I9000", Samsung_GT_I9000.class);
		put("GT-N7000", Samsung_GT_I9000.class);
		put("GT-I9000T", Samsung_GT_I9000.class);
		put("GT-I9100", Samsung_GT_I9100.class);
		put("GT-I9100T", Samsung_GT_I9100.class);
		put("GT-I9300", Samsung_GT_I9300.class);
		put("GT-S5570B", Samsung_GT.class);
		put("GT-B7510B", Samsung_GT_B7510.class);
		put("GT-S5660", Samsung_GT_S5660.class);
		/**
		 * Samsung Galaxy Mini.
		 */
		put("GT-S5570", Samsung_GT_S5570.class);
		/**
		 * Galaxy Ace.
		 */
		put("GT-S5830", Samsung_GT_S5830.class);
		put("O2_DE", HTC.class);
		put("HTC_ISR", HTC_ISR.class);
		put("X10I", Sony_Ericsson_X10i.class);
		put("E15A", Sony_Ericsson_X8.class);
		put("R800A", Sony_Ericsson_R800.class);
		put("SEMC", Sony_Ericsson.class);
		put("LGE", LG.class);
		put("LG-P500", LG_P500.class);
		put("LG-P500H", LG_P500.class);
		put("LG-P970H", LG_P970h.class);
		put("LG-P690F", LG_P690f.class);
		put("MOTOROLA-XT502", Motorola_XT502.class);
		put("MotoA953", Motorola_MotoA953.class);
		put("I1X", Motorola_i1X.class);
		put("MOTOROLA_I1", IdenDefConfig.class);
		put("MOTO", Motorola.class);
		put("MOTO_HEBR", Motorola_heb.class);
		put("MB525", Motorola_MB525.class);
		put("XT910", Motorola_XT910.class);
		put("MB860", Motorola_MB860.class);
		put("TCT", Alcatel.class);
		put("HUAWEI", Huawei.class);
	}

	public static Class put(String aToken, Class aConfigClass)
	{
		return configMap.put(aToken.toUpperCase(), aConfigClass);
	}

	public static Class get(String aToken)
	{
		return (aToken == null) ? null : (configMap.get(aToken.toUpperCase()));
	}
	

	public static void putAll(Map<? extends String, ? extends Class> aMap)
	{
		// Unlike put, keys are stored as given, so a key that holds lower-case letters can never
		// be found by get.
		configMap.putAll(aMap);
	}

	/**
	 * This will be token that define the actual device token. The recognized
	 * context can be: Manufacturer__model__hardware .
	 * 
	 * @param aToken
	 */
	public static IConfig getConfiguration(String aToken) throws Exception
	{
		return getConfiguration(aToken, false);
	}

	/**
	 * This will be token that define the actual device token. The recognized
	 * context can be: Manufacturer__model__hardware .
	 * 
	 * @param aToken
	 * @param aUseIdenDefault
	 */
	public static IConfig getConfiguration(String aToken, boolean aUseIdenDefault) throws Exception
	{
		VayoLog.log(Level.INFO, PSC_Factory.class, "getConfiguration", "Searching for platform token: " + aToken);
		
		// A null token skips matching and returns a new IdenDefConfig or DefConfig by the flag;
		// for other tokens the flag is not used.
		if (aToken == null) { return aUseIdenDefault ? (IConfig) configMap.get(IDEN_DEFAULT_CONFIG_TOKEN).newInstance() : (IConfig) get(DEFAULT_CONFIG_TOKEN).newInstance(); }

		Class cls = null;
		String modifiedToken = aToken.toUpperCase();
		int position;
		String originalToken = new String(modifiedToken);

		// first trial, gradually remove parts of provided token
		while (cls == null && modifiedToken.length() > 0)
		{
			// Example: SAMSUNG__GT-I9100__SMDK misses, then SAMSUNG__GT-I9100 misses, then SAMSUNG
			// matches Samsung_GT, so a manufacturer entry beats a model entry.
			cls = get(modifiedToken);
			position = modifiedToken.lastIndexOf(CLASS_DELIMITER);
			// Without a delimiter the token is cut to empty, which ends the loop.
			position = position==-1? 0 : position;
			modifiedToken = modifiedToken.substring(0, position);
		}
		
		// second trial, in case if first token part was not matched, we will try to resolve the firs relevant token variant 
		if (cls == null)
		{
			// Runs only when no prefix matched; parts are tried from last to first, so
			// ACME__GT-I9100__X checks X, then GT-I9100, giving Samsung_GT_I9100.
			String[] tokens = originalToken.split(CLASS_DELIMITER);
			for(int i = tokens.length - 1; i >= 0; i--)
			{
			   cls = get(tokens[i]);
			   if (cls!=null)
				   break;
			}
		}
		// newInstance needs a public no-argument constructor, and any exception it throws reaches
		// the caller.
		return (IConfig) (cls == null ? get(DEFAULT_CONFIG_TOKEN) : cls).newInstance();
	}

	public static IConfig getConfiguration(String aManufacturer, String aDevice, String aHardware) throws Exception
	{
		// Null parts are dropped without a stray delimiter: (Samsung, GT-I9100, null) gives
		// Samsung__GT-I9100, (null, X, Y) gives X__Y, and all nulls give an empty token that
		// resolves to DefConfig.
		return getConfiguration(
				((aManufacturer!=null) ? aManufacturer.trim() : "") 
					+ (aDevice==null ? "" : (aManufacturer==null? "" : CLASS_DELIMITER) + aDevice.trim()) 
					+ (aHardware==null ? "" : (aManufacturer==null && aDevice==null? "" : CLASS_DELIMITER) + aHardware.trim())
				);
	}
}
