/*
 * Holds the client's network configuration as mutable static fields: server host and ports, HTTP
 * header values, buffer and file-size limits, device identifiers, timeouts and allowed certificate
 * issuers. XDeSerialize fills these from the attributes of a networkSettings XML element, sending
 * most values through setters that check them and throw IllegalArgumentException on bad input. It
 * then reads nested issuer elements into mRestrictToSubjectIssuers. updateRoamingState asks
 * Android's ConnectivityManager and caches the answer, which isInRoaming returns without checking
 * again. Because all state is static, every reader sees whatever the last deserialize or setter
 * call left.
 */
package com.galravo.Network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.galravo.utils.VayoLog;

import java.io.Serializable;
import java.util.Vector;
import java.util.logging.Level;

import javax.security.auth.x500.X500Principal;

import org.xmlpull.v1.XmlPullParser;

public class NetSettings implements Serializable
{
	/**
	 * Written only by updateRoamingState, so this reads false until that method has run once.
	 */
	private static boolean mIsCurrentlyInRoamingMode = false;
	
	public static boolean mIsToVerifySystemTrust = true;
	/**
	 * Stays null until XML supplies at least one issuer that parses; a later XML with no usable
	 * issuers keeps the earlier array.
	 */
	public static X500Principal[] mRestrictToSubjectIssuers;
	
	/**
	 * XDeSerialize resolves the profile attribute with valueOf, which matches constant names such
	 * as "PELE", not the lowercase strings below, so profile="pelephone" throws
	 * IllegalArgumentException.
	 */
	public static enum ProfileName
	{
		VAYO("galravo"), 
		MIRS("mirs"),
		PELE("pelephone"),
		RETALICA("retalica"),
		CELLCOM("cellcom"),
		PHONE_HOUSE("phone_house"),
		ORANGE("orange"),
		MOBILISE("mobilise"),
		_012("012"),
		HOT_MOBILE("hotmobile"),
		SMILE_012("012_smile"),
		NETVISION("netvision");
		
		/**
		 * Lowercase key for each profile; XDeSerialize does not use it when it resolves a profile.
		 */
		public final String name;
		
		private ProfileName(String name)
		{
			this.name = name;
		}

		
	};
	
	
	public static String CONTENT_TYPE = "application/x-www-form-urlencoded;charset=UTF-8";
	public static String USER_AGENT = "Vayo_CM_Client";
	public static boolean KEEP_ALIVE = false;
	public static String HTTP_VERSION = "1.1";
	public static String DEFAULT_PROTOCOL_VERSION = "2";
	public static boolean FOLLOWS_REDIRECTS = false;
	
	/**
	 * Default server, replaced only through setHost, which first checks the value against an IPv4
	 * or host name pattern.
	 */
	public static String HOST = "203.0.113.10";
	public static String PORT = "80";
	public static String SSL_PORT = "443";
	
	/**
	 * Both setters below limit these sizes to 1 through 1048576 inclusive.
	 */
	public static int DEFAULT_BUFFER_SIZE = 1024;
	public static int FILE_BUFFER_SIZE = 16384;

	public static long MIN_FILE_SIZE = 1;
	/**
	 * 10485760 is 10 * 1024 * 1024; setFileSizeLimits keeps 1 <= MIN_FILE_SIZE <= MAX_FILE_SIZE.
	 */
	public static long MAX_FILE_SIZE = 10485760;
	
	/**
	 * IMEI starts as null while MSISDN starts as an empty string, so callers must test them
	 * differently.
	 */
	public static String IMEI = null;
	public static String MSISDN = "";
	public static String customIMSI;

	public static String VIRTUAL_FOLDER_NAME = "";
	public static String HTTP_MSISDN_HEADER_NAME = "X-MSISDN";
	
	public static String HANDSET_PLATFORM_GROUP = "ANDROID";
	
	public static int VITEMS_PER_PACKET = 60;

	/**
	 * Written as seconds times 1000: 20000 to connect, 60000 for reads and writes, 120000 for a
	 * session.
	 */
	public static int CONNECTION_TIMEOUT = 20 * 1000;
	public static int READ_WRITE_IO_TIMEOUT = 60 * 1000;
	public static long SESSION_TIMEOUT = 2 * 60 * 1000;
	
	public static int CONNECTION_MAX_TRYES = 1;

	
	public static boolean USE_SECURE_CONNECTION = false;
	
	public static ProfileName profile = ProfileName.VAYO;
	
	public static String UPDATE_URL;
	
	public static String XmlTAG = "networkSettings";
	
	public static boolean updateRoamingState(Context ctx)
	{
		ConnectivityManager connectivityManager =
		        (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		// No active network (null info) counts as not roaming.
		if (netInfo != null && netInfo.isRoaming())
			mIsCurrentlyInRoamingMode = true;
		
		else mIsCurrentlyInRoamingMode = false;
		
		return mIsCurrentlyInRoamingMode;
	}
	
	/**
	 * Returns the cached flag only; call updateRoamingState first to get a current value.
	 */
	public static boolean isInRoaming()
	{
		return mIsCurrentlyInRoamingMode;
	}

	// deserialize from XML
	public static void XDeSerialize(XmlPullParser parser) throws ConnectionException
	{
		// Boxed so that null can mean the attribute was absent; the file-size limits are applied
		// only once both bounds are known, or after the loop if only one is.
		Long minFS = null;
		Long maxFS = null;
		
		// The parser must already sit on the networkSettings start tag; any other element name
		// raises ConnectionException.
		if (!parser.getName().equals(XmlTAG))
		{
			throw new ConnectionException("Unable to process Xml tag ["
					+ parser.getName() + "] should be " + XmlTAG);
		}
		
		// process attributes inside tag
		for (int i = 0; i < parser.getAttributeCount(); i++)
		{
			if (parser.getAttributeName(i).equals("profile"))
				profile = NetSettings.ProfileName.valueOf(NetSettings.ProfileName.class, parser.getAttributeValue(i));
			
			else if (parser.getAttributeName(i).equals("host"))
				setHost(parser.getAttributeValue(i));
			
			else if (parser.getAttributeName(i).equals("port"))
				setPort(parser.getAttributeValue(i));
						
			else if (parser.getAttributeName(i).equals("ssl_port"))
				setSSLPort(parser.getAttributeValue(i));
			
			else if (parser.getAttributeName(i).equals("useSecureWifiConnection"))
				USE_SECURE_CONNECTION = Boolean.parseBoolean(parser.getAttributeValue(i));
			
			else if (parser.getAttributeName(i).equals("default_buffer_size"))
			{
				// An empty value is skipped, so the current setting is kept.
				if (!parser.getAttributeValue(i).equals(""))
					setDefaultBufferSize(Integer.parseInt(parser.getAttributeValue(i)));
			}
			
			else if (parser.getAttributeName(i).equals("file_buffer_size"))
			{
				if (!parser.getAttributeValue(i).equals(""))
					setFileBufferSize(Integer.parseInt(parser.getAttributeValue(i)));
			}
			
			else if (parser.getAttributeName(i).equals("min_file_size"))
			{
				if (!parser.getAttributeValue(i).equals(""))
				{
					// Example: min_file_size="100" and then max_file_size="5000" produce a single
					// call setFileSizeLimits(100, 5000) when the second attribute is read.
					minFS = Long.parseLong(parser.getAttributeValue(i));
					
					if (minFS != null && maxFS != null)
						setFileSizeLimits(minFS, maxFS);
				}
			}
			
			else if (parser.getAttributeName(i).equals("max_file_size"))
			{
				if (!parser.getAttributeValue(i).equals(""))
				{
					maxFS = Long.parseLong(parser.getAttributeValue(i));
					
					if (minFS != null && maxFS != null)
						setFileSizeLimits(minFS, maxFS);
				}
			}
			
			else if (parser.getAttributeName(i).equals("IMEI"))
			{
				if (!parser.getAttributeValue(i).equals(""))
					setIMEI(parser.getAttributeValue(i));
			}
			
			else if (parser.getAttributeName(i).equals("MSISDN"))
			{
				if (!parser.getAttributeValue(i).equals(""))
					setMSISDN(parser.getAttributeValue(i));
			}
			
			else if (parser.getAttributeName(i).equals("HTTP_MSISDN_HEADER_NAME"))
			{
				if (!parser.getAttributeValue(i).equals(""))
					HTTP_MSISDN_HEADER_NAME = parser.getAttributeValue(i);
			}
			
			else if (parser.getAttributeName(i).equals("IMSI"))
			{
				if (!parser.getAttributeValue(i).equals(""))
					setCustomIMSI(parser.getAttributeValue(i));
			}
			
			else if (parser.getAttributeName(i).equals("vitemsPerPacket"))
			{
				if (!parser.getAttributeValue(i).equals(""))
					setVitemsPerPacket(Integer.parseInt(parser.getAttributeValue(i)));
			}
			
			else if (parser.getAttributeName(i).equals("connection_timeout"))
				setConnectionTimeout(Integer.parseInt(parser.getAttributeValue(i)));
			
			else if (parser.getAttributeName(i).equals("read_write_timeout"))
				setReadWriteTimeout(Integer.parseInt(parser.getAttributeValue(i)));
			
			else if (parser.getAttributeName(i).equals("connection_max_tryes"))
				setConnectionMaxTries(Integer.parseInt(parser.getAttributeValue(i)));
			
			else if (parser.getAttributeName(i).equals("updateUrlAddress"))
			{
				if (!parser.getAttributeValue(i).equals(""))
					setUpdateUrlAddress(parser.getAttributeValue(i));
			}
			
			else if (parser.getAttributeName(i).equals("userAgent"))
			{
				if (!parser.getAttributeValue(i).equals(""))
					USER_AGENT = parser.getAttributeValue(i);
			}
			
			else if (parser.getAttributeName(i).equals("keepAlive"))
			{
				if (!parser.getAttributeValue(i).equals(""))
					KEEP_ALIVE = Boolean.parseBoolean(parser.getAttributeValue(i));
			}
			
			else if (parser.getAttributeName(i).equals("httpVersion"))
			{
				if (!parser.getAttributeValue(i).equals(""))
					setHttpVersion(parser.getAttributeValue(i));
			}
			
			else if (parser.getAttributeName(i).equals("protocol_version"))
			{
				if (!parser.getAttributeValue(i).equals(""))
					setProtocolVersion(parser.getAttributeValue(i));
			}
			
			else if (parser.getAttributeName(i).equals("virtual_folder"))
			{
				if (!parser.getAttributeValue(i).equals(""))
					VIRTUAL_FOLDER_NAME = parser.getAttributeValue(i);
			}
			
			else if (parser.getAttributeName(i).equals("isToVerifySystemTrust"))
			{
				if (!parser.getAttributeValue(i).equals(""))
					mIsToVerifySystemTrust = Boolean.parseBoolean(parser.getAttributeValue(i));
			}
			
			else if (parser.getAttributeName(i).equals("followsRedirects"))
			{
				if (!parser.getAttributeValue(i).equals(""))
					FOLLOWS_REDIRECTS = Boolean.parseBoolean(parser.getAttributeValue(i));
			}
		}
		
		// Collects the text of nested issuer elements as distinguished names.
		Vector<X500Principal> issuers = new Vector<X500Principal>();
		try
		{
			// True only between an issuer start tag and its end tag, so only text directly inside
			// issuer becomes a principal.
			boolean CollectingIssuer = false;
			
			ProcessIssuers:
			while (!(parser.next() == XmlPullParser.END_TAG && XmlTAG.equals(parser.getName())))
			{
				switch (parser.getEventType())
				{
					case XmlPullParser.START_TAG:
						if ("issuer".equals(parser.getName()))
						{
							CollectingIssuer = true;
						}
						break;
							
					case XmlPullParser.END_TAG:
						if ("issuer".equals(parser.getName()))	CollectingIssuer = false;
						
						break;
							
					case XmlPullParser.TEXT:
						
						if (CollectingIssuer)
						{
							try
							{
								// X500Principal parses a distinguished name such as "CN=Example
								// CA, O=Example". A malformed name throws and is caught here, so
								// one bad issuer is logged and skipped.
								X500Principal principal = new X500Principal(parser.getText());
								
								issuers.add(principal);
							}
							catch (Exception e)
							{
								VayoLog.log(Level.WARNING, "Unable to put " + parser.getText() + " as principal");
								
							}
							
						}
						
						break;						
				}
			}
		}
		catch (Exception e)
		{
			VayoLog.log(Level.WARNING, "Unable to parse X500Principals", e);
		}
		if (!issuers.isEmpty())
			mRestrictToSubjectIssuers = issuers.toArray(new X500Principal[issuers.size()]);
		
		// Fills the missing bound from the current value. For example, max_file_size="500" alone
		// gives (1, 500) with the default minimum, while min_file_size="20000000" alone gives
		// (20000000, 10485760), which throws because max is below min.
		if (minFS == null && maxFS != null)
		{
			setFileSizeLimits(MIN_FILE_SIZE, maxFS);
		}
		
		if (maxFS == null && minFS != null)
		{
			setFileSizeLimits(minFS, MAX_FILE_SIZE);
		}
	}
	
	public static void setHost(String host) throws IllegalArgumentException
	{
		String ipAddrPttrn =
			"(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])";
		
		// Requires at least one dot and a last label that starts with a letter, so
		// "api.example.com" passes and "localhost" fails both patterns; a null host throws
		// NullPointerException.
		String hostNamePttrn = "((([a-zA-Z\\d][a-zA-Z\\d\\-_]*)[a-zA-Z0-9]?)\\.)+([a-zA-Z][a-zA-Z0-9]*)";
		
		if (!host.matches(ipAddrPttrn) && !host.matches(hostNamePttrn))
		{
			throw new IllegalArgumentException("Invalid host [" + host + "] pattern!");
		}
		HOST = host;
	}
	
	public static void setPort(String port)
	{
		// A non-numeric value throws NumberFormatException. The original string is stored, and 0
		// is accepted.
		int portNumber = Integer.parseInt(port);
		if (portNumber < 0 || portNumber > 65535)
		{
			throw new IllegalArgumentException("Invalid port number: " + portNumber);
		}
		PORT = port;
	}
	
	public static void setSSLPort(String port)
	{
		int portNumber = Integer.parseInt(port);
		if (portNumber < 0 || portNumber > 65535)
		{
			throw new IllegalArgumentException("Invalid port number: " + portNumber);
		}
		SSL_PORT = port;
	}
	
	public static void setDefaultBufferSize(int size)
	{
		if (size < 1 || size > 1024 * 1024)
		{
			throw new IllegalArgumentException("Default buffer size limit: [" + 1 + "-"
					+ 1024 * 1024 + "]");
		}
		DEFAULT_BUFFER_SIZE = size;
	}
	
	public static void setFileBufferSize(int size) throws IllegalArgumentException
	{
		if (size < 1 || size > 1024 * 1024)
		{
			throw new IllegalArgumentException("File buffer size limit: [" + 1 + "-"
					+ 1024 * 1024 + "]");
		}
		FILE_BUFFER_SIZE = size;
	}
	
	public static void setFileSizeLimits(long minsize, long maxsize)
	{
		// Equal bounds such as (5, 5) are allowed.
		if (minsize < 1 || maxsize < minsize)
		{
			throw new IllegalArgumentException("Incorrect file size limits [" + minsize + ":"
					+ maxsize + "]");
		}
		MIN_FILE_SIZE = minsize;
		MAX_FILE_SIZE = maxsize;
	}
	
	public static void setIMEI(String imei)
	{
		// Two digits, two groups of six each with an optional leading hyphen, then up to two
		// digits: "351234561234567" and "35-123456-1234567" both match.
		String pattern = "\\d{2}(-?\\d{6}){2}\\d{0,2}";
		if (!imei.matches(pattern))
		{
			throw new IllegalArgumentException("IMEI illegal pattern [" + imei + "]");
		}
		IMEI = imei;
	}
	
	public static void setMSISDN(String msisdn)
	{
		// Accepts only 10 to 12 plain digits, so "972501234567" passes and "+972501234567" fails.
		String pattern = "\\d{10,12}";
		if (msisdn.length() > 15 || !msisdn.matches(pattern))
		{
			throw new IllegalArgumentException("MSISDN illegal pattern [" + msisdn + "]");
		}
		MSISDN = msisdn;
	}
	
	public static void setRawMSISDN(String msisdn)
	{
		// Skips the pattern check used by setMSISDN and rejects only null or empty input.
		if (TextUtils.isEmpty(msisdn))
		{
			throw new IllegalArgumentException("MSISDN is empty");
		}
		MSISDN = msisdn;
	}
	
	public static void setCustomIMSI(String imsi)
	{
		// Exactly 15 digits, with no separators.
		String pattern = "\\d{15}";
		if (!imsi.matches(pattern))
		{
			throw new IllegalArgumentException("IMSI illegal pattern [" + imsi + "]");
		}
		customIMSI = imsi;
	}
	
	public static void setVitemsPerPacket(int vitemsPerPacket)
	{
		// Accepts any value of 1 or more, with no upper bound; the two timeout setters and
		// setConnectionMaxTries below use the same rule.
		if (vitemsPerPacket < 1)
		{
			throw new IllegalArgumentException("VItems per packet must be > 1");
		}
		VITEMS_PER_PACKET = vitemsPerPacket;
	}
	
	public static void setConnectionTimeout(int timeout)
	{
		if (timeout < 1)
		{
			throw new IllegalArgumentException("Timeout must be > 1");
		}
		CONNECTION_TIMEOUT = timeout;
	}
	
	public static void setReadWriteTimeout(int timeout)
	{
		if (timeout < 1)
		{
			throw new IllegalArgumentException("Timeout must be > 1");
		}
		READ_WRITE_IO_TIMEOUT = timeout;
	}
	
	public static void setConnectionMaxTries(int maxTries)
	{
		if (maxTries < 1)
		{
			throw new IllegalArgumentException("Timeout must be > 1");
		}
		CONNECTION_MAX_TRYES = maxTries;
	}
	
	public static void setUpdateUrlAddress(String updateUrlAddress)
	{
		// Stored without any check, so a null value is accepted.
		UPDATE_URL = updateUrlAddress;
	}
	
	public static void setHttpVersion(String httpVersion)
	{
		// Exact string match, so "1.1 " with a trailing space is rejected.
		if (!(httpVersion.equals("1.0") || httpVersion.equals("1.1")))
		{
			throw new IllegalArgumentException("Http version must be: 1.0 or 1.1");
		}
		HTTP_VERSION = httpVersion;
	}
	
	public static void setProtocolVersion(String protocolVersion)
	{
		// Stored without any check.
		DEFAULT_PROTOCOL_VERSION = protocolVersion;
	}
	
}
