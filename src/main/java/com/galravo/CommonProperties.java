/*
 * Holds the persisted user properties: the UI language, the last application version id and the
 * agreement flag. XDeSerialize reads them from the attributes of the properties element, then
 * walks its children and passes the subclass's own element to XDeSerializeSpecific. XSerialize
 * writes the same attributes back and lets the subclass add its element before closing the tag.
 */
package com.galravo;

import android.text.TextUtils;

import com.galravo.Data.Language;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public abstract class CommonProperties extends AbstractSettings {


    public static final String XmlTAG = "properties";

    /**
     * Defaults to Language.System, which CommonApp maps to the device's default locale.
     */
    protected Language language = Language.System;
    
    protected int mApplicationLastVersionID = 0;
    protected boolean mIsAgreementConfirmed = false;

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
         this.language = language;
    }

    public int getApplicationLastVersionID() {
		return mApplicationLastVersionID;
	}

	public boolean isAgreementConfirmed() {
		return mIsAgreementConfirmed;
	}

	public void setAgreementConfirmed(boolean agreementConfirmed) {
		this.mIsAgreementConfirmed = agreementConfirmed;
	}
	
    protected abstract void XDeSerializeSpecific(XmlPullParser parser) throws Exception;

    @Override
	public void XDeSerialize(XmlPullParser parser) throws Exception
    {
        // Must be called with the parser on the properties start tag.
        if (!parser.getName().equals(XmlTAG)) throw new Exception ("Unable to resolve Xml tag [" + parser.getName() + "] should be" + CommonProperties.XmlTAG);
	    for (int i=0; i < parser.getAttributeCount(); i++)
	    { 
            // Empty values are ignored and keep the current field. A name not defined in Language
            // makes valueOf throw and aborts the read, while a known but disabled language leaves
            // the current one in place.
            if (parser.getAttributeName(i).equals("currentLanguage") && !parser.getAttributeValue(i).equals(""))
            {
            	Language tmpLanguage = Language.valueOf(Language.class, parser.getAttributeValue(i));
            	language = (tmpLanguage.isEnabled==true) ? tmpLanguage : language;  
            }
            else if (parser.getAttributeName(i).equals("appLastVersionId") && !parser.getAttributeValue(i).equals(""))
			{
				mApplicationLastVersionID = Integer.parseInt(parser.getAttributeValue(i));
			}
            else if (parser.getAttributeName(i).equals("isAgreementConfirmed") && !parser.getAttributeValue(i).equals(""))
			{
            	mIsAgreementConfirmed = Boolean.parseBoolean(parser.getAttributeValue(i));
			}
	    }
	    
	    // Stops at the matching end tag or at the end of the document. Only children named by
	    // getXmlTag() are delegated, and none are when it returns null.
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
    public void XSerialize(XmlSerializer serializer) throws Exception
    {
        serializer.startTag(null, XmlTAG);
        // Writes the enum constant name, which is the form valueOf expects when it is read back.
        serializer.attribute(null, "currentLanguage", language.name());
        serializer.attribute(null, "appLastVersionId", Integer.toString(mApplicationLastVersionID));
        serializer.attribute(null, "isAgreementConfirmed", Boolean.toString(mIsAgreementConfirmed));
        if(getXmlTag()!=null)
			XSerializeSpecific(serializer);
        serializer.endTag(null, XmlTAG);
    }
    
    protected abstract void XSerializeSpecific(XmlSerializer serializer)
			throws Exception;

}
