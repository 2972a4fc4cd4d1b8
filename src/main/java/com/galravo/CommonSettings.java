/*
 * Holds application settings read from the settings element of the config XML: debug and logging
 * switches, an operator restriction and analytics flags. XDeSerialize applies each attribute and
 * pushes the logging switches straight into VayoLogSettings instead of keeping them in fields. It
 * then hands the subclass element to XDeSerializeSpecific. Serializing throws
 * UnsupportedOperationException, and CommonApp writes only properties.
 */
package com.galravo;

import android.text.TextUtils;

import com.galravo.utils.VayoLog;
import com.galravo.utils.VayoLogSettings;

import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public abstract class CommonSettings extends AbstractSettings{

	public static final String XmlTAG = "settings";

    private static final String LOG_MODULE_TAG = "CommonSettings";
    
    protected boolean isDebug = false;
    protected boolean isToUseLogFile = false;
    /**
     * NONE, compared case-insensitively, means no restriction; any other value is treated as the
     * restricting operator code.
     */
    protected String mRestrictedToOperatorMCC_MNC = "NONE";
    protected boolean isGoogleAnalyticsEnabled = false;
    protected boolean isGoogleAnalyticsMappingModeExclusive = true;

    public boolean isDebug() {
        return isDebug;
    }

    public String getRestrictedToOperatorMCC_MNC() {
		return mRestrictedToOperatorMCC_MNC;
	}

	public boolean isRestrictedToOperator() {
		// For example, "none" gives false and "42501" gives true.
		return ("NONE").equalsIgnoreCase(mRestrictedToOperatorMCC_MNC) ? false : true;
	}

    public String getRestrictedToOperator() {
        return mRestrictedToOperatorMCC_MNC;
    }
    
    public boolean isGoogleAnalyticsEnabled() {
        return isGoogleAnalyticsEnabled;
    }

    public boolean isGoogleAnalyticsMappingModeExclusive() {
        return isGoogleAnalyticsMappingModeExclusive;
    }

	protected abstract void XDeSerializeSpecific(XmlPullParser parser) throws Exception;
		
	@Override
	public void XDeSerialize(XmlPullParser parser) throws Exception
    {	
        // Requires the parser to be positioned on the settings start tag.
        if (!parser.getName().equals(XmlTAG)){
        	throw new Exception ("Inappropriate start tag " + parser.getName() + " should be "+CommonSettings.XmlTAG);
        }
        String name = null;
        String val = null;
        for(int i=0; i < parser.getAttributeCount(); i++)
        {
        	// Each attribute gets its own try, so a bad value is logged and the remaining
        	// attributes are still applied.
        	try{
        		name = parser.getAttributeName(i);
        		val = parser.getAttributeValue(i);
        		
        		if(name.equalsIgnoreCase("debuggable") && !val.equals(""))
        			VayoLogSettings.setIS_DEBUG(isDebug || Boolean.parseBoolean(val));
	
        		if(name.equalsIgnoreCase("isToUseLogFile") && !val.equals(""))
        			VayoLogSettings.setIS_TO_USE_LOG_FILE(isToUseLogFile || Boolean.parseBoolean(val));
        		
    	        if(name.equalsIgnoreCase("isToPrintStackTrace") && !val.equals(""))
    	        	VayoLogSettings.setIsToPrintStacktrace(Boolean.parseBoolean(val));
    	        
                if(name.equalsIgnoreCase("RESTRICTED_TO_OPERATOR_MCC_MNC") && !val.equals(""))
                	mRestrictedToOperatorMCC_MNC = val;
                
                if(name.equalsIgnoreCase("isGoogleAnalyticsEnabled") && !val.equals(""))
                    isGoogleAnalyticsEnabled = Boolean.parseBoolean(val);

                if(name.equalsIgnoreCase("isGoogleAnalyticsMappingModeExclusive") && !val.equals(""))
                	isGoogleAnalyticsMappingModeExclusive = Boolean.parseBoolean(val);
    	        
        	}catch(Exception ex){VayoLog.log(Level.SEVERE, "Unable to DeSerialize attribute: "+name+" value: "+val, ex, LOG_MODULE_TAG);}
	    }
        // Uses the same child walk as CommonProperties: it stops at the closing settings tag and
        // delegates only the subclass element named by getXmlTag().
        while(true)
	    {
	    	int event = parser.next();
			if(event==XmlPullParser.END_DOCUMENT)break;
			if(event==XmlPullParser.END_TAG && TextUtils.equals(parser.getName(), XmlTAG))break;
			else if(getXmlTag()!=null && event==XmlPullParser.START_TAG && TextUtils.equals(parser.getName(), getXmlTag()))
				XDeSerializeSpecific(parser);
	    }
    }

	@Override
	public void XSerialize(XmlSerializer serializer) throws Exception {
		throw new UnsupportedOperationException("Not implemented");
	}
    
}
