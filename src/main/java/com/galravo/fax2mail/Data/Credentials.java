/*
 * Stores login credentials as one XML element whose attributes hold the non-null fields;
 * XSerialize and XDeSerialize mirror each other through the same three attribute names.
 */
package com.galravo.fax2mail.Data;

import com.galravo.AbstractSettings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * User name, password and login guid, kept as a tag inside Fax2MailProperties. A null field is
 * left out when written and stays null when read back.
 */
public class Credentials extends AbstractSettings {
	public static final String XmlTag = "Credentials";

	private String mUserName;
	private String mPassword;
	private String mGuid;

	public Credentials() {
		this(null, null, null);
	}

	/**
	 * Copies the three references; a null argument throws NullPointerException.
	 */
	public Credentials(Credentials credentials) {
		this(credentials.mUserName, credentials.mPassword, credentials.mGuid);
	}

	public Credentials(String userName, String password) {
		this(userName, password, null);
	}

	public Credentials(String userName, String password, String guid) {
		mUserName = userName;
		mPassword = password;
		mGuid = guid;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getGuid() {
		return mGuid;
	}

	@Override
	public void XDeSerialize(XmlPullParser parser) throws Exception {
		// The parser must stand on this element's start tag, or nothing is read. Only attributes
		// are read and the parser is not advanced, so the caller moves past the tag.
		if (!parser.getName().equals(getXmlTag()))
			throw new Exception("Unable to resolve Xml tag [" + parser.getName() + "] should be" + getXmlTag());
		// Attribute order does not matter and unknown names are skipped; a field whose attribute
		// is missing keeps the value it had before the call.
		for (int i = 0; i < parser.getAttributeCount(); ++i) {
			if (parser.getAttributeName(i).equals("userName"))
				mUserName = parser.getAttributeValue(i);
			else if (parser.getAttributeName(i).equals("password"))
				mPassword = parser.getAttributeValue(i);
			else if (parser.getAttributeName(i).equals("guid"))
				mGuid = parser.getAttributeValue(i);
		}
	}

	@Override
	public void XSerialize(XmlSerializer serializer) throws Exception {
		// Produces an empty element whose attribute values the serializer escapes, so characters
		// such as '<' or '"' in a password survive.
		serializer.startTag(null, getXmlTag());
		if (mUserName != null)
			serializer.attribute(null, "userName", mUserName);
		if (mPassword != null)
			serializer.attribute(null, "password", mPassword);
		if (mGuid != null)
			serializer.attribute(null, "guid", mGuid);
		serializer.endTag(null, getXmlTag());
	}

	@Override
	public String getXmlTag() {
		return XmlTag;
	}
}
