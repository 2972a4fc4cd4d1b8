/*
 * Persisted user properties written as one Fax2MailProperties XML element: a saveCredentials
 * attribute followed by nested credentials and fax settings elements. Reading mirrors writing: the
 * parser must sit on this element's start tag and the attribute is read first. Events are then
 * walked until this element closes or the document ends, and each recognised child start tag is
 * handed to its own object.
 */
package com.galravo;

import android.text.TextUtils;

import com.galravo.fax2mail.Data.Credentials;
import com.galravo.fax2mail.Data.FaxSettings;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class Fax2MailProperties extends CommonProperties
{
	private Credentials credentials = new Credentials();
	private boolean mIsToSaveCredentials = false;
	private FaxSettings mFaxSettings = new FaxSettings();

	@Override
	protected void XSerializeSpecific(XmlSerializer aSerr) throws Exception
	{
		aSerr.startTag(null, getXmlTag());
		{
			aSerr.attribute(null, "saveCredentials", Boolean.toString(mIsToSaveCredentials));
			credentials.XSerialize(aSerr);
			mFaxSettings.XSerialize(aSerr);
		}
		aSerr.endTag(null, getXmlTag());
	}

	@Override
	protected void XDeSerializeSpecific(XmlPullParser aParrser) throws Exception
	{
		// Precondition: the parser is on this element's start tag; any other current tag throws.
		if (!TextUtils.equals(aParrser.getName(), getXmlTag()))
		{
			throw new Exception("Unable to resolve Xml tag [" + aParrser.getName() + "] should be" + getXmlTag());
		}
		

		for(int i = 0; i < aParrser.getAttributeCount(); i++)
		{
			try
			{
				String aName = aParrser.getAttributeName(i);
				// An empty value keeps the previous flag; parseBoolean gives true only for true in
				// any letter case, so yes gives false.
				if ("saveCredentials".equals(aName) && !"".equals(aParrser.getAttributeValue(i)))
				{
					mIsToSaveCredentials =  Boolean.parseBoolean(aParrser.getAttributeValue(i));
				}
			}
			catch (Exception e)
			{
				VayoLog.log(Level.WARNING, "Unable to parse aName: " + aParrser.getAttributeName(i) + " aValue: " + aParrser.getAttributeValue(i));
			}
		}
		
		int eventType;
		// Child elements that are not recognised are passed over event by event; the loop ends at
		// this element's end tag.
		for(eventType = aParrser.next(); 
				(eventType != XmlPullParser.END_DOCUMENT) && (!(eventType == XmlPullParser.END_TAG && TextUtils.equals(aParrser.getName(), getXmlTag()))); 
				eventType = aParrser.next())
		{
			if (eventType == XmlPullParser.START_TAG && TextUtils.equals(aParrser.getName(), credentials.getXmlTag()))
			{
				credentials.XDeSerialize(aParrser);
				continue;
			}
			if (eventType == XmlPullParser.START_TAG && TextUtils.equals(aParrser.getName(), mFaxSettings.getXmlTag()))
			{
				mFaxSettings.XDeSerialize(aParrser);
				continue;
			}
		}
	}
	
	public Credentials getCredentials()
	{
		return credentials;
	}

	public FaxSettings getFaxSettings()
	{
		return mFaxSettings;
	}

	public void setFaxSettings(FaxSettings aSettings)
	{
		mFaxSettings = aSettings;
	}

	public boolean isToSaveCredentials()
	{
		return mIsToSaveCredentials;
	}

	public void setCredentials(Credentials aCredentials)
	{
		// Replaces the reference; Fax2MailApp.setSessionCredentials calls this, so the session and
		// the properties share one Credentials.
		credentials = aCredentials;
	}

	public void setSaveCredentials(boolean aIsToSaveCredentials)
	{
		mIsToSaveCredentials = aIsToSaveCredentials;
	}
	
	@Override
	public String getXmlTag()
	{
		return "Fax2MailProperties";
	}
}
