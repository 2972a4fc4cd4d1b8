/*
 * Holds fax delivery settings as nullable boxed fields whose names match the JSON keys. The
 * getters turn null or out-of-range values into defaults. XSerialize writes those effective values
 * as attributes of a single element, and XDeSerialize reads them back through the setters. update
 * copies another instance into this one by writing it to an XML string and parsing that string
 * back.
 */
package com.galravo.fax2mail.Data;

import android.util.Xml;

import com.google.gson.annotations.SerializedName;
import com.galravo.AbstractSettings;
import com.galravo.utils.VayoLog;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class FaxSettings extends AbstractSettings {
	public static final String XmlTag = "FaxSettings";
	/**
	 * The fields stay null until they are set or read in. A JSON key that is absent therefore
	 * leaves the field null, and the getter's default then applies.
	 */
	@SerializedName("doupd") private Integer mDoupd = null;
	@SerializedName("MaxEmails") private Integer mMaxMails = null;
	@SerializedName("Email1") private String mEmail1 = null;
	@SerializedName("Email2") private String mEmail2 = null;
	@SerializedName("Email3") private String mEmail3 = null;
	@SerializedName("PDF") private Integer mDocType = null;
	@SerializedName("CanUpdate") private Boolean mCanUpdate = null;
	@SerializedName("SMS") private Integer mIsToNotifyBySMS = null;

	public enum OutputDocType {TIFF, PDF}
	
	public Integer getDoupd() {
		return mDoupd == null ? 0 : mDoupd;
	}
	
	public void setDoupd(boolean doupd) {
		mDoupd = doupd ? 1 : 0;
	}
	
	public Integer getMaxMails() {
		// The value is clamped on read: a stored 0 or 4 gives 1, while a stored 2 gives 2.
		return (mMaxMails != null) &&
				(mMaxMails >= 1) && (mMaxMails <= 3) ? mMaxMails : 1;
	}
		
	public void setMaxMails(int maxMails) {
		// Any int is stored here; the 1 to 3 range is applied only by getMaxMails.
		mMaxMails = maxMails;
	}
	
	public String getEmail1() {
		return mEmail1 == null ? "" : mEmail1;
	}

	public void setEmail1(String email1) {
		mEmail1 = email1 == null ? "" : email1;
	}

	public String getEmail2() {
		return mEmail2 == null ? "" : mEmail2;
	}

	public void setEmail2(String email2) {
		mEmail2 = email2 == null ? "" : email2;
	}

	public String getEmail3() {
		return mEmail3 == null ? "" : mEmail3;
	}

	public void setEmail3(String email3) {
		mEmail3 = email3 == null ? "" : email3;
	}

	public OutputDocType getDocType() {
		try {
			// The stored number is used as an ordinal, so 1 gives PDF. A null field or an index
			// outside the enum throws, and TIFF is returned.
			return OutputDocType.values()[mDocType];
		} catch (Exception e) {
			return OutputDocType.TIFF;
		}
	}

	public void setDocType(OutputDocType outDocType) {
		// The ordinal is what gets stored, so reordering the enum constants would change what
		// values that are already saved mean.
		mDocType = outDocType.ordinal();
	}

	public boolean canUpdate() {
		return (mCanUpdate == null) ? false : mCanUpdate;
	}

	public void setCanUpdate(boolean canUpdate) {
		mCanUpdate = canUpdate;
	}

	public boolean isToNotifyBySMS() {
		return (mIsToNotifyBySMS != null) && (mIsToNotifyBySMS != 0);
	}

	public void setIsToNotifyBySMS(boolean isToNotifyBySMS) {
		mIsToNotifyBySMS = isToNotifyBySMS ? 1 : 0;
	}

	@Override
	public void XDeSerialize(XmlPullParser parser) throws Exception {
		if (!parser.getName().equals(getXmlTag()))
			throw new Exception("Unable to resolve Xml tag [" + parser.getName() + "]" + " should be" + getXmlTag());
		// Unknown attributes are ignored and empty values keep the current field, except that an
		// empty email clears it. A value that fails to parse is logged, and the loop goes on.
		for (int i = 0; i < parser.getAttributeCount(); ++i) {
			try {
				if (parser.getAttributeName(i).equals("doupd") && !parser.getAttributeValue(i).equals("")) {
					// XSerialize writes doupd as an integer
					setDoupd("1".equals(parser.getAttributeValue(i)) || Boolean.parseBoolean(parser.getAttributeValue(i)));
					continue;
				}
				if (parser.getAttributeName(i).equals("maxEmails") && !parser.getAttributeValue(i).equals("")) {
					// A parsed value outside 1 to 3 is kept, but getMaxMails still reports it as
					// 1.
					setMaxMails(Integer.parseInt(parser.getAttributeValue(i)));
					continue;
				}
				if (parser.getAttributeName(i).equals("email1")) {
					setEmail1(parser.getAttributeValue(i));
					continue;
				}
				if (parser.getAttributeName(i).equals("email2")) {
					setEmail2(parser.getAttributeValue(i));
					continue;
				}
				if (parser.getAttributeName(i).equals("email3")) {
					setEmail3(parser.getAttributeValue(i));
					continue;
				}
				if (parser.getAttributeName(i).equals("outDocType") && !parser.getAttributeValue(i).equals("")) {
					// valueOf needs the exact constant name, such as "PDF" or "TIFF". Any other
					// text throws, and the catch below logs it.
					setDocType(OutputDocType.valueOf(parser.getAttributeValue(i)));
					continue;
				}
				if (parser.getAttributeName(i).equals("canUpdate") && !parser.getAttributeValue(i).equals("")) {
					setCanUpdate(Boolean.parseBoolean(parser.getAttributeValue(i)));
					continue;
				}
				if (parser.getAttributeName(i).equals("isToNotifyBySMS") && !parser.getAttributeValue(i).equals("")) {
					setIsToNotifyBySMS(Boolean.parseBoolean(parser.getAttributeValue(i)));
					continue;
				}
			} catch (Exception e) {
				VayoLog.log(Level.WARNING, "Unable to parse " + parser.getAttributeName(i) + " with value " + parser.getAttributeValue(i));
			}
		}	
	}

	@Override
	public void XSerialize(XmlSerializer serializer) throws Exception {
		serializer.startTag(null, getXmlTag());
		// Every attribute comes from a getter, so null fields are written as their defaults rather
		// than left out.
		serializer.attribute(null, "doupd", Integer.toString(getDoupd()));
		serializer.attribute(null, "maxEmails", Integer.toString(getMaxMails()));
		serializer.attribute(null, "email1", getEmail1());
		serializer.attribute(null, "email2", getEmail2());
		serializer.attribute(null, "email3", getEmail3());
		serializer.attribute(null, "outDocType", getDocType().name());
		serializer.attribute(null, "canUpdate", Boolean.toString(canUpdate()));
		serializer.attribute(null, "isToNotifyBySMS", Boolean.toString(isToNotifyBySMS()));
		serializer.endTag(null, getXmlTag());	
	}

	/**
	 * Both halves of the round trip go through the getters and setters, so this object ends up
	 * holding the other object's effective values. For example, a stored maxMails of 5 is written
	 * as 1 and arrives here as 1, and a null email arrives as "". If anything throws, the error is
	 * logged and this object may be only partly updated. The method returns this either way.
	 */
	public FaxSettings update(FaxSettings settings ) {
		try {
			StringWriter writer = new StringWriter();
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			settings.XSerialize(serializer);
			serializer.endDocument();
			writer.close();

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(writer.toString()));
			// Each parser event is passed on, but attributes are only present on the start tag, so
			// that is where the values are copied.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				XDeSerialize(parser);
			}				
		} catch (Exception e) {
			VayoLog.log(Level.SEVERE, "Unable to update by serialization", e);
		}
		return this;
	}
	
	@Override
	public String getXmlTag() {
		return XmlTag;
	}
	
}
