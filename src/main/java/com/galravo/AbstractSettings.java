/*
 * Defines how a settings object is kept as XML: an implementation's XSerialize must write the tag
 * that getXmlTag names, because XDeSerialize checks for that tag.
 */
package com.galravo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * A settings object kept as one XML tag: XDeSerialize reads it with the parser on its start tag,
 * XSerialize writes it whole.
 */
public abstract class AbstractSettings {

	public abstract void XDeSerialize(XmlPullParser parser) throws Exception;

	public abstract void XSerialize(XmlSerializer serializer) throws Exception;

	public abstract String getXmlTag();
}
