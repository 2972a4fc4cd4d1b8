/*
 * Application settings read from the attributes of the current tag. Only
 * encryptNonHeaderInsertionChannels is recognised; it defaults to false, and an attribute that
 * fails to parse is logged and skipped.
 */
package com.galravo;

import com.galravo.utils.VayoLog;

import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;

public class Fax2MailSettings extends CommonSettings
{
	private boolean encryptNonHeaderInsertionChannels = false;

	@Override
	protected void XDeSerializeSpecific(XmlPullParser aParrser) throws Exception
	{
		for(int i = 0; i < aParrser.getAttributeCount(); i++)
		{
			try
			{
				String aName = aParrser.getAttributeName(i);
				if ("encryptNonHeaderInsertionChannels".equals(aName))
				{
					// Any value other than true in any letter case, an empty one included, sets
					// the flag to false.
					encryptNonHeaderInsertionChannels =  Boolean.parseBoolean(aParrser.getAttributeValue(i));
				}
			}
			catch (Exception e)
			{
				VayoLog.log(Level.WARNING, "Unable to parse attribute of xmlTag: " + getXmlTag(), e);
			}
		}
	}

	public boolean isEncryptNonHeaderInsertionChannels()
	{
		return encryptNonHeaderInsertionChannels;
	}
	
	@Override
	public String getXmlTag()
	{
		return "Fax2MailSettings";
	}
}
