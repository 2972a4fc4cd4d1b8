/*
 * Runs one HTTP or HTTPS exchange per doConnection call over HttpURLConnection, with a
 * ConnectionListener supplying headers and body before sending and consuming the response
 * afterwards. doConnection builds the request in prepareRequest, writes it in sendRequest and
 * reads it in getResponse. Failures, server timeout flags and redirects all go through retransmit,
 * which repeats that same prepare, send and read sequence recursively on a fresh connection.
 * Per-request state (query pairs, body buffers, replayed headers, retry and redirect counters)
 * lives in instance fields and is reset by clearStates once a response is read. The login,
 * password and cookie jar are static, so every instance shares them.
 */
package com.galravo.Network;

import android.os.Build;
import android.os.SystemClock;

import com.galravo.utils.SecureIO;
import com.galravo.utils.Utils;
import com.galravo.utils.VayoLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class HttpUrlConnectionWrapper
{	
	private static final String LOG_TAG = "HttpUrlConnectionWrapper";
	
	public static final String KEY_NAME_LOGIN 									= "mobile";
	public static final String KEY_NAME_PASSWORD 								= "password";
	/**
	 * Header name read from a successful response; a non-empty value makes the next attempt a
	 * timeout-id request (see prepareTimeoutIdRequest).
	 */
	public static final String TIMEOUT_FIELD_NAME 								= "X-VAYOTIMEOUT";
	/**
	 * Delay in milliseconds slept before every non-redirect retransmit.
	 */
	public static final int RETRANSMIT_DELAY = 2000;
	/**
	 * A fourth redirect within one request throws.
	 */
	public static final int MAX_ALLOWED_REDIRECTS = 3;    
	/**
	 * With the counter starting at 0, the third low-level retransmit throws, so a request gets its
	 * original attempt plus two retries.
	 */
	public static final int MAX_RETRANSMIT_TIMES = 3;
	
	/**
	 * Callback order for one exchange: prepareConnection before the URL is built, then
	 * prepareHeadersAndData after the connection is opened, which is where setRequestProperty and
	 * setOutputBuffer may be called. After that comes either processRawOutputStream or the
	 * buffered body, then processRawInputStream or the buffered read, and finally
	 * postProcessingConnection. The two boolean methods pick the raw or buffered path for each
	 * direction.
	 */
	public static interface ConnectionListener
	{
		public void prepareConnection(HttpUrlConnectionWrapper conMan);
		public void prepareHeadersAndData(HttpUrlConnectionWrapper conMan);
		public void postProcessingConnection(HttpUrlConnectionWrapper conMan) throws Exception;
		public void processRawOutputStream(HttpUrlConnectionWrapper conMan, OutputStream os) throws Exception;
		public void processRawInputStream(HttpUrlConnectionWrapper conMan, InputStream is) throws Exception;
		public boolean isToProcessRawInputStream();
		public boolean isToProcessRawOutputStream();	 
	}	
	
	/**
	 * Records headers set through setRequestProperty so a retransmit, which opens a new
	 * HttpURLConnection, can replay them; emptied by clearStates.
	 */
	public class Cache extends HashMap<String, String>{
		public Cache(){
			super();			
		}
		/**
		 * Copies every recorded header onto con; a later setRequestProperty with the same key
		 * overwrites it on the connection.
		 */
		public void prepareRequest(HttpURLConnection con){
			Set<Entry<String, String>> entries = this.entrySet();
			for (Entry<String, String> entry: entries)
			{
				con.setRequestProperty(entry.getKey(), entry.getValue());
				
			}
		}
		public void clearCache(){
			this.clear();
		}
	}
	/**
	 * One Set-Cookie entry, holding the attributes that Cookies.serialize filters on.
	 */
	public static class Cookie{
		public static final String KEY_VALUE_DELIMITER = "=";
		public static final String TOKEN_DELIMITER = ";";
		
		/**
		 * Pattern for the expires attribute (weekday, day-month-year, time and zone), parsed in US
		 * locale so day and month names are read in English.
		 */
		public static final SimpleDateFormat DateFormat = new SimpleDateFormat(("E, dd-MMM-yyyy HH:mm:ss z"), Locale.US);
		
		private String key = null;
		private String value = null;
		
		private boolean isHttpOnly = false;
		private boolean isSecure = false;
		/**
		 * Expiry in epoch milliseconds; -1 means no expires attribute was seen, so isExpired stays
		 * false.
		 */
		private long expirationDate = -1;
		private String path = null;
		private String domainName = null;
		
		public boolean isExpired(){
			return expirationDate != -1 && System.currentTimeMillis() > expirationDate;
		}
		
		public String getPath() {
			return path;
		}
		
		public boolean isSecure() {
			return isSecure;
		}
		
		public String getDomainName() {
			return domainName;
		}
		
		public boolean isHttpOnly() {
			return isHttpOnly;
		}
		
		public String getKey() {
			return key;
		}
		
		public String getValue() {
			return value;
		}
		
		/**
		 * Splits on ';' and takes the first token as name=value, splitting only at the first '='
		 * so values may contain '='. Later tokens set flags or attributes by case-insensitive
		 * name, and unknown ones are ignored. For "SID=a=b; Path=/app; Secure" the result is key
		 * SID, value a=b, path /app, secure true. Returns null for null input, or when any
		 * attribute fails, such as "expires" with no '=' or an unparsable date, since the whole
		 * loop sits in one try.
		 */
		public static Cookie parse(String rawString){
			
			if(rawString == null)
				return null;
			
			Cookie cookie = new Cookie();
			String[] splittedStr = rawString.split(TOKEN_DELIMITER);
			try{
				for (int i = 0; i < splittedStr.length; i++)
				{		
					String[] keyAndValue = splittedStr[i].trim().split(KEY_VALUE_DELIMITER, 2);
					 
					if(i == 0){
						cookie.key = keyAndValue[0].trim();
						// A first token without '=' gives an empty value, not null.
						cookie.value = keyAndValue.length > 1? keyAndValue[1].trim(): "";
					}
					else if("httponly".equalsIgnoreCase(keyAndValue[0])){
						cookie.isHttpOnly = true;
					}else if("secure".equalsIgnoreCase(keyAndValue[0])){
						cookie.isSecure = true;
					}else if("expires".equalsIgnoreCase(keyAndValue[0])){
						cookie.expirationDate = DateFormat.parse(keyAndValue[1]).getTime();
					}else if("path".equalsIgnoreCase(keyAndValue[0])){
						cookie.path = keyAndValue[1].trim();
					}else if("domain".equalsIgnoreCase(keyAndValue[0])){
						cookie.domainName = keyAndValue[1].trim();
					}
					else if("isSecure".equalsIgnoreCase(keyAndValue[0])){
						cookie.isSecure = Boolean.parseBoolean(keyAndValue[1]);
					}
					
				}
			}catch(Exception e){
				VayoLog.log(Level.WARNING, "Unable to parse cookie tuple: " + rawString, e,  LOG_TAG);
				return null;
			}
			
			// Input made only of ';' splits to an empty array, so the loop never runs, key stays
			// null and null is returned; for example ";;".
			if(cookie.key ==null || cookie.value ==null ){
				return null;
			}
			
			return cookie;
		}
		
		@Override
		public String toString(){
			// Renders only name=value, the form sent in a Cookie request header; attributes are
			// dropped.
			return getKey()+KEY_VALUE_DELIMITER+ getValue();
		}
		
	}
	/**
	 * Cookie jar keyed by cookie name only, so a new cookie with the same name replaces the old
	 * one whatever its path or domain.
	 */
	public static class Cookies{
		private HashMap<String, Cookie> cookies = new HashMap<String, Cookie>();
		
		/**
		 * Running sum of the stored values' hashCodes, kept current by put and clear. For example,
		 * values hashing to 5 and 7 give 12, and replacing the 5 with a 9 gives 7 + 9 = 16. Int
		 * overflow wraps, which keeps the add and subtract steps consistent.
		 */
		private int hashCode = 0;
		
		/**
		 * Returns false and changes nothing for null, which is what Cookie.parse yields for an
		 * unparsable header.
		 */
		public boolean put(Cookie cookie){
			
			if(cookie==null){
				return false;
			}
			
			Cookie temp = cookies.put(cookie.getKey(), cookie);
			
			if(temp != null)
				hashCode-=temp.getValue().hashCode();
			
			hashCode+=cookie.getValue().hashCode();
			return true;
			
		}		
		
		public void clear(){
			hashCode = 0;
			cookies.clear();
		}				
		
		/**
		 * Builds the Cookie header value for conWrapper's current connection, so
		 * mHttpURLConnection must already be open. A cookie is skipped when it is expired, or
		 * marked secure on a non-secure wrapper, or has a path that does not prefix the URL path,
		 * or is HttpOnly on a non-http(s) protocol, or has a domain the host does not end with
		 * (compared in lower case). Returns an empty string when nothing matches.
		 */
		public String serialize(HttpUrlConnectionWrapper conWrapper){
			
			StringBuilder result = new StringBuilder(); 
			URL host = conWrapper.mHttpURLConnection.getURL();			
			
			for (Entry<String, Cookie> cookie : cookies.entrySet()) {				
				// The path test is a plain string prefix, so a cookie path /a also matches /ab.
				if(cookie.getValue().isExpired() ||
				   (cookie.getValue().isSecure() && !conWrapper.mUseSecureConnection ) ||
				   (cookie.getValue().getPath()!=null && !host.getPath().startsWith(cookie.getValue().getPath())) ||
				   (cookie.getValue().isHttpOnly() && !("http".equals(host.getProtocol()) ||
						   								"https".equals(host.getProtocol())) ) ||
				   (cookie.getValue().getDomainName() != null &&
				    !host.getHost().toLowerCase(Locale.US).endsWith(cookie.getValue().getDomainName().toLowerCase(Locale.US)) ) )
				{
					continue;
				}
				
				appendToBuilder(result, cookie.getValue());
			}
			
			return result.toString();
		}
		
		private void appendToBuilder(StringBuilder result, Cookie cookie){
			
			// The "; " separator goes only between entries, giving "A=1; B=2".
			if(result.length()!=0){
				result.append("; ");				
			}
			result.append(cookie.toString());
		}
		
		/**
		 * Returns a snapshot array; later puts do not change it.
		 */
		public Cookie[] toArray(){
			
			Collection<Cookie> tmp = cookies.values();
			
			if(tmp!=null){
				return tmp.toArray(new Cookie[0]);				
			}
			
			return new Cookie[0];
		}
		
		@Override
		public int hashCode(){
			return hashCode;
		}
	}	
	
	/**
	 * POST sends mOutBuffer as the body; GET puts the query pairs in the URL.
	 */
	public enum RequestMethod{POST, GET}
	/**
	 * Shared by all instances; sent as query pairs or as URL user info depending on
	 * mUrlAuthentication.
	 */
	public static String mLogin = "";
	public static String mPassword = "";
	/**
	 * Shared jar, filled from every response's cookie headers and sent on every request and
	 * redirect by any instance.
	 */
	public static Cookies cookies = new Cookies();
	
	private static final TrustManager[] customTrustedCerts = new TrustManager[] {
		// Override certificate manager
		new X509TrustManager() {
		    public X509Certificate[] getAcceptedIssuers() {
		        return new X509Certificate[0];
		    }
		    public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {}
		    public void checkServerTrusted(java.security.cert.X509Certificate[] certs,  String authType) {}
	}}; 
	
	/**
	 * Current connection; replaced on every retransmit and redirect, and null between disconnect
	 * and reopen.
	 */
	public HttpURLConnection mHttpURLConnection = null;
	public String mProtocolVersion = NetSettings.DEFAULT_PROTOCOL_VERSION;
	
	/**
	 * Body bytes, written from mObOffset for mObLength bytes and announced with Content-Length
	 * mObLength.
	 */
	private byte[] mOutBuffer = null;
	private int mObOffset = 0;
	private int mObLength = 0;
	/**
	 * Response body after getResponse. doConnection calls clearStates right after
	 * postProcessingConnection, which sets this back to null, so the listener must read it in
	 * postProcessingConnection.
	 */
	private byte[] mInBuffer = null;
	
	/**
	 * Name/value pairs URL-encoded into the body (POST with no body set) or into the query string
	 * (GET).
	 */
	private HashMap<String, String> mQueryPairs = new HashMap<String, String>();
	private ConnectionListener mConListener = null;
	private final SecureIO mSecureIO = new SecureIO(NetSettings.READ_WRITE_IO_TIMEOUT);

	private Cache mCache = new Cache();
	/**
	 * Host, ports and page are used only when connectionUrl is null.
	 */
	public String mHost = NetSettings.HOST;
	public int mPort = Integer.parseInt(NetSettings.PORT);
	public int mSSLPort = Integer.parseInt(NetSettings.SSL_PORT);
	public String mPage = null;
	/**
	 * When true, the login and password go into the URL user info instead of the query pairs.
	 */
	public boolean mUrlAuthentication = false;
	/**
	 * Becomes form-urlencoded when the body is built from query pairs; reset by clearStates.
	 */
	public String mContentType = NetSettings.CONTENT_TYPE;
	public RequestMethod mRequestMethod = RequestMethod.POST;
	/**
	 * Overwritten by composeUrl to match connectionUrl's protocol when that URL is set.
	 */
	public boolean mUseSecureConnection = NetSettings.USE_SECURE_CONNECTION;
	public boolean mKeepAlive = false;
	/**
	 * When set, this URL is used as is, and host, ports, page and the GET query string are
	 * ignored.
	 */
	public URL connectionUrl = null;
	
	private boolean followsRedirects = NetSettings.FOLLOWS_REDIRECTS;
	/**
	 * Counts redirects in the current chain; reset only by a fresh non-redirect prepareRequest or
	 * by clearStates.
	 */
	private int mRedirectCount = 0;
	private int mRetryCount = 0;
	/**
	 * Timeout id from the last X-VAYOTIMEOUT header; non-null means the next prepareRequest sends
	 * it instead of the listener's body.
	 */
	private String mRetransmitID = null;
	/**
	 * Value sent in X-TimeStamp, kept across retransmits so repeated attempts carry the same
	 * stamp.
	 */
	private long mLastTimeStamp = -1;	
	/**
	 * True while setLastTimeStamp has fixed the stamp, so prepareRequest stops taking a new one.
	 */
	private boolean isCustomTimeStamp = false;
	
	public void setURL(URL connectionUrl)
	{
		this.connectionUrl = connectionUrl;
	}
	
	private final int mConnectionTimeout = NetSettings.CONNECTION_TIMEOUT;
	private final int mReadTimeout = NetSettings.READ_WRITE_IO_TIMEOUT;
	/**
	 * Bytes per second of the last buffered write or read; 1.0 until measured.
	 */
	private float uploadThroughput = 1.0f;
	private float downloadThroughput = 1.0f;
			
	/**
	 * Opens the Location target as a GET with no body and attaches the cookies that match the new
	 * URL. Unlike prepareRequest, it does not call the listener, set the standard headers or
	 * replay cached ones. Failures to open are wrapped and rethrown.
	 */
	private void prepareRedirect(URL directUrl) throws Exception{

		try {
			
			this.mHttpURLConnection = (HttpURLConnection)(directUrl.openConnection());
			VayoLog.log(Level.INFO, this.getClass(), "prepareRedirect", "Opened connection [" + directUrl.getHost() + ":" + directUrl.getPort() + directUrl.getPath() + "]", LOG_TAG);		
		} catch (Exception e) {
			VayoLog.log(Level.INFO, this.getClass(), "prepareRedirect", "Unable to open connection [" + directUrl.getHost() + "]", LOG_TAG);
			throw new Exception(e);
		}
			
		String cookiesStr = cookies.serialize(this);			

		if(cookiesStr!=null && !"".equals(cookiesStr)){			
			this.mHttpURLConnection.setRequestProperty("Cookie", cookiesStr);				
		}			

		this.mHttpURLConnection.setRequestMethod(HttpUrlConnectionWrapper.RequestMethod.GET.name());
		this.mHttpURLConnection.setDoInput(true);
		this.mHttpURLConnection.setRequestProperty("Content-Length", Integer.toString(0));
		this.mHttpURLConnection.setConnectTimeout(mConnectionTimeout);
		this.mHttpURLConnection.setReadTimeout(mReadTimeout);
	}			
	

	private void prepareRequest(boolean isRetransmit) throws Exception{

		prepareRequest(isRetransmit, null);
	}
	
	/**
	 * A non-null directUrl means a redirect and is handled by prepareRedirect alone. Otherwise the
	 * listener is notified, credentials are added, the URL is composed, and fixed headers and
	 * cookies are set. The body is then chosen: raw mode leaves it to the listener, a pending
	 * timeout id replaces it, and in all other cases the listener's headers (plus replayed ones on
	 * retransmit) and buffer are used.
	 */
	private void prepareRequest(boolean isRetransmit, URL directUrl) throws Exception
	{
		if(directUrl != null)//it's is redirect
		{
			prepareRedirect( directUrl );	
			return;
		}
		
		URL url = null;			
		// A new non-redirect attempt starts a fresh redirect budget.
		mRedirectCount=0;
		mConListener.prepareConnection(this);
					
		
		// Credentials go into mQueryPairs before composeUrl, so GET carries them in the query
		// string and POST in the form body.
		if(!mUrlAuthentication)
		{
			if(mLogin != null && !mLogin.equals("") && mPassword != null && !mPassword.equals(""))
			{						
				mQueryPairs.put(KEY_NAME_LOGIN, mLogin);
				mQueryPairs.put(KEY_NAME_PASSWORD, mPassword);
			}
		}					
		
		try 
		{
			url = composeUrl();
			this.mHttpURLConnection = (HttpURLConnection)(url.openConnection());
			mHttpURLConnection.setRequestMethod("GET");
			// Automatic following is off; processResponseCode follows 3xx itself through
			// retransmit, which counts redirects against MAX_ALLOWED_REDIRECTS and sends matching
			// cookies.
			mHttpURLConnection.setInstanceFollowRedirects(false);
			VayoLog.log(Level.INFO, this.getClass(), "prepareRequest", "Opened connection [" + url.getHost() + ":" + url.getPort() + url.getPath() + "]", LOG_TAG);			
		} catch (Exception e) {
			VayoLog.log(Level.WARNING, this.getClass(), "prepareRequest", "Unable to open connection [" + mHost + "]", LOG_TAG);
			throw new Exception(e);
		}
		
		if(mUseSecureConnection && !NetSettings.mIsToVerifySystemTrust){
			// Own SSL params, still checked against the system's trusted certificates and host names
	    	try {
	       	    SSLContext sslContext = SSLContext.getInstance("TLS");
	       	    
	       	    // Null key and trust managers select the platform defaults. The casts below
	       	    // require an https connection, and composeUrl keeps that in step with
	       	    // mUseSecureConnection when connectionUrl is set.
	       	    sslContext.init(null, null, new java.security.SecureRandom());
	       	    ((HttpsURLConnection)mHttpURLConnection).setSSLSocketFactory(sslContext.getSocketFactory());
	       	    
	            ((HttpsURLConnection)mHttpURLConnection).setHostnameVerifier(new HostnameVerifier() {
	      	        public boolean verify(String hostname, SSLSession session) {
	      	            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	      	        }
	      	    });
			} catch (Exception e) {
				VayoLog.log(Level.SEVERE, this.getClass(), "prepareRequest", "Unable to override SSL security params", e, LOG_TAG);
				throw new Exception(e);
			}
		}
		
    	this.mHttpURLConnection.setRequestProperty("Connection", mKeepAlive? "keep-alive":"close");     	
		this.mHttpURLConnection.setRequestProperty("User-Agent", NetSettings.USER_AGENT);
    	this.mHttpURLConnection.setRequestProperty("Cache-Control", "no-cache");
    	this.mHttpURLConnection.setRequestProperty("Pragma", "no-cache");
    	this.mHttpURLConnection.setRequestProperty("Accept", "*/*");
    	this.mHttpURLConnection.setRequestProperty("Accept-Encoding", "identity");
    	this.mHttpURLConnection.setRequestProperty("Content-Type", mContentType);
    	
    	// A new stamp is taken only on a first attempt without a custom stamp. For example, a
    	// first attempt at time 1000 sends 1000, and its retransmits send 1000 again.
    	this.mHttpURLConnection.setRequestProperty("X-TimeStamp", !isRetransmit && !isCustomTimeStamp?  
    	        Long.toString(mLastTimeStamp = System.currentTimeMillis()) : 
				Long.toString(mLastTimeStamp));
    	//inject cookies to http headers
    	{
			String cookiesStr = cookies.serialize(this);			
			
			if(cookiesStr!=null && !"".equals(cookiesStr)){			
				this.mHttpURLConnection.setRequestProperty("Cookie", cookiesStr);				
			}			
		}
    	    	
    	// In raw output mode the listener writes the body itself in sendRequest. This path returns
    	// before Content-Length, streaming mode and the connect and read timeouts below are set.
    	if(mConListener.isToProcessRawOutputStream())
    	{
        	mConListener.prepareHeadersAndData(HttpUrlConnectionWrapper.this);
        	
			try {
				this.mHttpURLConnection.setRequestMethod(mRequestMethod.name());
			} catch (Exception ex) {
				throw new Exception("This exception MUST NOT be thrown ever!", ex);
			}
						
			this.mHttpURLConnection.setDoInput(true);

    		return;
		}
    	
    	// A pending timeout id replaces the listener's body: cached headers are replayed, the
    	// query pairs become the id alone, and the listener is not called.
    	if(mRetransmitID==null)
    	{
    		// On an ordinary retransmit the recorded headers are replayed first, then the listener
    		// runs again and may set them anew.
    		if(isRetransmit){
    			mCache.prepareRequest(this.mHttpURLConnection);
    		}
    		
    		mConListener.prepareHeadersAndData(HttpUrlConnectionWrapper.this);	//notify listener
    	}
    	else
    	{
    		mCache.prepareRequest(this.mHttpURLConnection);
    		prepareTimeoutIdRequest(mRetransmitID);
    	}
    	
		// A null buffer on POST is filled from the encoded query pairs; for example, pairs a=1 and
		// b="x y" give "a=1&b=x+y" in HashMap order. An empty pair set gives a zero-length,
		// non-null buffer, so the Content-Type is still switched.
		if(mOutBuffer == null && mRequestMethod == RequestMethod.POST )//compose output buffer and inject content-type for request method post
		{
			setOutputBuffer(composeQueryString().getBytes());
			
			if(mOutBuffer != null){
				this.mHttpURLConnection.setRequestProperty("Content-Type", mContentType = "application/x-www-form-urlencoded;charset=UTF-8");
			}
			
		}
    	
		try {
			this.mHttpURLConnection.setRequestMethod(mRequestMethod.name());
		} catch (Exception ex) {
			throw new Exception("This exception MUST NOT be thrown ever!", ex);
		}
		this.mHttpURLConnection.setDoInput(true);
		
		if(mRequestMethod != RequestMethod.GET)
		{
			// For example, a POST with no pairs reaches here with a zero-length buffer and is
			// given the 3-byte "n=v", so mObLength 3 feeds both streaming mode and Content-Length.
			if(mOutBuffer == null || mOutBuffer.length == 0)//send a placeholder body when there is nothing to write
			{
				this.mHttpURLConnection.setDoInput(true);
				mOutBuffer = new String("n=v").getBytes();
				mObLength = mOutBuffer.length;
			}
			
			this.mHttpURLConnection.setDoOutput(true);			
			// Fixed-length streaming requires exactly mObLength bytes to be written in
			// sendRequest.
			this.mHttpURLConnection.setFixedLengthStreamingMode(mObLength);
		}
		
		// For GET this is whatever length setOutputBuffer left, 0 after clearStates.
		this.mHttpURLConnection.setRequestProperty("Content-Length", Integer.toString(mObLength));
		this.mHttpURLConnection.setConnectTimeout(mConnectionTimeout);
		this.mHttpURLConnection.setReadTimeout(mReadTimeout);
	}
		
	/**
	 * Turns the next attempt into a form post carrying only the server's timeout id, then clears
	 * the id so each header received causes only one such attempt. mOutBuffer is nulled so
	 * prepareRequest rebuilds the body from the new pairs when the method is POST.
	 */
	private void prepareTimeoutIdRequest(String timeoutId){
    	
    	mOutBuffer = null;
		this.mHttpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		mQueryPairs.clear();
		mQueryPairs.put("Vayotimeout", timeoutId);
		setRetransmitID(null);
    }
	
	/**
	 * An empty string counts as no id. Returns whether an id is now pending.
	 */
	private boolean setRetransmitID(String id){
		this.mRetransmitID = id !=null && id.equals("")?null:id;
		
		return this.mRetransmitID != null;
	}
	
	/**
	 * Connects, checks the certificate chain, then writes the body unless this is a redirect.
	 * Returns true when the caller should read the response. Any failure other than a certificate
	 * error triggers a low-level retransmit, which completes the exchange itself, so false tells
	 * the caller not to read again.
	 */
	private boolean sendRequest(boolean isRedirect) throws Exception
	{
		try {			
			
			this.mHttpURLConnection.connect();	
			validateIssuer();
			
			if(!isRedirect)
			{
			    if(!mConListener.isToProcessRawOutputStream()){
			        long timeStart = System.currentTimeMillis();
                    if(mOutBuffer != null && mOutBuffer.length > 0)
                    {
                        mSecureIO.write(mHttpURLConnection.getOutputStream(), mOutBuffer, mObOffset, mObLength);
                    }
                    
                    long time = System.currentTimeMillis() - timeStart;
                    // Gives bytes per second; for example, 4000 bytes in 200 ms gives 20000. A 0
                    // ms interval makes the float division yield Infinity.
                    uploadThroughput = ((float)(mObLength - mObOffset) / (float) time) * 1000;	
			    }else{
					mConListener.processRawOutputStream(HttpUrlConnectionWrapper.this, mHttpURLConnection.getOutputStream());
			    }
				
			}

			return true;

		} catch (Exception e)
		{
			// Certificate failures end the exchange instead of being retried.
			if (e instanceof CertificateException){
				throw e;
			}
			VayoLog.log(Level.WARNING, this.getClass(), "sendRequest", "Unable to send request", e, LOG_TAG);
			retransmit(true);
		}

		return false;
	}
	
	/**
	 * Active only for secure connections with a non-empty NetSettings.mRestrictToSubjectIssuers.
	 * It passes when any certificate in the server chain has a subject matching any listed
	 * principal; otherwise it throws CertificateException, which sendRequest propagates.
	 */
	private void validateIssuer() throws CertificateException
	{
		if(mUseSecureConnection && 
		   NetSettings.mRestrictToSubjectIssuers != null && 
		   NetSettings.mRestrictToSubjectIssuers.length >= 1)
		{
			try
			{
				Certificate[] certificateChain = ((HttpsURLConnection)mHttpURLConnection).getServerCertificates();
				
				//at least one (intermediate or root) certificate should to comply
				for (Certificate archiveCert : certificateChain)
				{
					for (X500Principal comparedP : NetSettings.mRestrictToSubjectIssuers)
						if(comparePrincipals(comparedP, ((X509Certificate)archiveCert).getSubjectX500Principal()))
							return;
				}
			}
			catch (SSLPeerUnverifiedException e)
			{
				throw new CertificateException("SSL peer problem", e);
			}
			
			throw new CertificateException("Unable to validate issuer");
		}
	}
	
	/**
	 * True when every comma-separated RFC 2253 attribute of p1 appears in p2, compared
	 * case-insensitively after trimming; p2 may carry extra attributes. For example,
	 * "CN=Root,O=Org" matches "CN=Root,OU=Unit,O=Org" (2 of 2 found) but not "CN=Root" (1 of 2).
	 */
	private boolean comparePrincipals(X500Principal p1, X500Principal p2)
	{
		String[] p1Attrs = p1.getName("RFC2253").split(",");
		String[] p2Attrs = p2.getName("RFC2253").split(",");
		
		int equalAttrs = 0;
		
		for (String attr1: p1Attrs)
			for (String attr2: p2Attrs)
				if(attr1.trim().equalsIgnoreCase(attr2.trim()))
				{
					equalAttrs++;
					break;
				}
				
		if(equalAttrs == p1Attrs.length)
			return true;
		
		return false;				
	}

	/**
	 * Returns early when processResponseCode has already finished the exchange through a
	 * retransmit or redirect. Otherwise it stores cookies, reads the body into mInBuffer or hands
	 * the stream to the listener, then calls postProcessingConnection.
	 */
	private void getResponse() throws Exception {

		if (!processResponseCode()) {
			return;
		}
		{
			Set<java.util.Map.Entry<String, List<String>>> entries = mHttpURLConnection.getHeaderFields().entrySet();

			for (Entry<String, List<String>> entry : entries) {
				if ("Set-Cookie".equalsIgnoreCase(entry.getKey())
						|| "X-ASPSESSIONID".equalsIgnoreCase(entry.getKey())) {
					for (String value : entry.getValue()) {
						// put ignores null, so unparsable cookie headers are dropped.
						cookies.put(Cookie.parse(value));
					}
				}
			}
		}

		if (getContentLength() > -1
				|| mConListener.isToProcessRawInputStream()) {
			// With raw input and no Content-Length (-1), the buffer is empty and the stream goes
			// to the listener.
			mInBuffer = new byte[Math.max(getContentLength(), 0)];
			int offset = 0;
			InputStream is;

			if (getResponseCode() >= 200 && getResponseCode() < 300) {
				is = mHttpURLConnection.getInputStream();
			} else {
				is = mHttpURLConnection.getErrorStream();
			}

			if (!mConListener.isToProcessRawInputStream()) {
				long startTime = System.currentTimeMillis();
				// With Content-Length 0 nothing is read, and offset 0 equals the empty buffer's
				// length, so the check below passes.
				if (mInBuffer.length > 0) {
					int count;
					while ((count = mSecureIO.read(is, mInBuffer, offset,
							mInBuffer.length - offset)) != -1) {
						offset += count;
					}
				}

				{
					long time = System.currentTimeMillis() - startTime;
					downloadThroughput = ((float) offset / (float) time) * 1000;
				}

				// A short read, such as 900 of a declared 1000 bytes, retries the whole request
				// instead of delivering partial data.
				if (offset != mInBuffer.length) {
					VayoLog.log(
							Level.WARNING,
							"Buffer size is unequal declared by Content-Length Content-Length ["
									+ getContentLength() + "] offset ["
									+ offset + "] buffer length ["
									+ mInBuffer.length + "]", LOG_TAG);
					retransmit(true);
					return;
				}
			} else {
				this.mConListener
						.processRawInputStream(this, is);
			}

		} else {
			// Without a Content-Length, the body is read one byte at a time until end of stream.
			ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

			try {
				byte[] temp = new byte[1];

				while (mHttpURLConnection.getInputStream().read(temp) != -1) {
					byteOutputStream.write(temp);
				}
				mInBuffer = byteOutputStream.toByteArray();
			} finally {
				byteOutputStream.close();
			}
		}

		this.mConListener.postProcessingConnection(this);
	}
	
	/**
	 * Returns true only for a 2xx response without a timeout id header, meaning the caller should
	 * read the body. Negative codes and codes outside 200..599 are retried. A 3xx with a Location
	 * while following redirects starts a redirect. Any other 3xx, and all 4xx and 5xx codes,
	 * disconnect (which clears request state) and throw. A false return means a nested retransmit
	 * has already finished or failed the exchange.
	 */
	private boolean processResponseCode() throws Exception{
		
		int responseCode = getResponseCode();

		if (responseCode < 0) {
			VayoLog.log(Level.SEVERE,
					"Response code invalid will try again", LOG_TAG);
			retransmit(true);
			
		} else if (responseCode >= 200 && 
				responseCode < 300) {//Success stage			
			
			if (this.setRetransmitID(mHttpURLConnection.getHeaderField(TIMEOUT_FIELD_NAME)))
			{
				VayoLog.log(Level.INFO, this.getClass(),"processResponseCode", "Sending VayoTimeout flag based on server request", LOG_TAG);
				retransmit(true);		
			}
			else{
				return true;
			}
		} else if ((responseCode >= 300 && responseCode < 600)) {
			
			if(followsRedirects && responseCode < 400 )
			{
				String newUrl = getHeaderField("Location");
				
				if(!Utils.isNullOrEmpty(newUrl))
				{
					// A Location with a single slash after the scheme keeps only what follows the
					// prefix; for example, "http:/next" becomes "next", which is then resolved
					// relative to the current URL.
					if (newUrl.startsWith("http:/")) {
						if (newUrl.charAt(6) != '/') {
							newUrl = newUrl.substring(6);
						}
					}
					
					// Resolving against the current URL lets relative Locations work; spaces
					// become %20.
					retransmit(
					 false,
                     new URL(mHttpURLConnection.getURL(),
                     newUrl.replaceAll(" ", "%20")));
					
					return false;
				}
			}
			
			disconnect();
			throw new Exception("Unsupported responce code ."+ "[" + responseCode + "]");
		} else {
			VayoLog.log(Level.SEVERE, "Unknown responce code. [" + responseCode + "]", LOG_TAG);
			retransmit(true);
		}
		
		return false;
	}
	
	/**
	 * Repeats the whole exchange from the start and resets the retry counter to -1, so its own
	 * attempt counts as 0 and gets a fresh budget; needs an open connection.
	 */
	public boolean retransmit() throws Exception {
		return retransmit(false, null);		
	}
	private boolean retransmit(boolean isLowLevel) throws Exception {
		return retransmit(isLowLevel, null);
	}
	
	/**
	 * A null newUrl means a retry: the counter is bumped and checked, the connection closed, and
	 * the thread sleeps RETRANSMIT_DELAY. A URL means a redirect, limited by
	 * MAX_ALLOWED_REDIRECTS. Either way the next attempt is prepared, sent and read recursively,
	 * so the outer call returns only after the whole exchange ends. Always returns true or throws.
	 */
	private boolean retransmit(boolean isLowLevel, URL newUrl) throws Exception
	{					
		if(newUrl==null)
		{
			if(!isLowLevel){
				this.mRetryCount = -1;
			}
			
			VayoLog.log(Level.INFO, this.getClass(),"retransmit",  (isLowLevel? "Low level ":"High level")+ " retransmit occurred ["+ (mRetryCount+1) +"]", LOG_TAG);
			
			// For example, low-level retries starting from 0 give counts 1 and 2, then 3 throws
			// HttpWrapperException.
			if(++mRetryCount >= MAX_RETRANSMIT_TIMES){
				
				this.mHttpURLConnection.disconnect();
				
				throw new HttpWrapperException("Retransmit max tries exceeded [" + MAX_RETRANSMIT_TIMES + "]");
			}
			try
			{			
				this.mHttpURLConnection.disconnect();
				this.mHttpURLConnection = null;
			} catch (Exception e)
			{
				VayoLog.log(Level.WARNING, "Retransmit exception occurred on disconnection", e, LOG_TAG);
				throw new Exception(e);
			}
			
			// Blocks the calling thread for the delay; SystemClock.sleep keeps sleeping through
			// interrupts.
			SystemClock.sleep(RETRANSMIT_DELAY);		
		}
		else
		{			
			if(++mRedirectCount > MAX_ALLOWED_REDIRECTS)
			{
				this.mHttpURLConnection.disconnect();
				throw new Exception("Redirect max allowed ["+MAX_ALLOWED_REDIRECTS+"] exceeded");
			}
			try
			{			
				this.mHttpURLConnection.disconnect();
				this.mHttpURLConnection = null;
			} catch (Exception e)
			{
				VayoLog.log(Level.WARNING, "Redirect exception occurred on disconnection", e, LOG_TAG);
				throw new Exception(e);
			}					
		}
		
		// A retry is prepared as a retransmit, so the timestamp is reused and cached headers or a
		// pending timeout id apply.
		prepareRequest(true, newUrl);
		
		if (sendRequest(newUrl!=null))
		{
			getResponse();
			clearStates();
		}			
		
		return true;
	}				
	
	/**
	 * Stores the listener for the whole exchange, then prepares, sends and reads once; retries and
	 * redirects nest inside these calls. It returns after postProcessingConnection and
	 * clearStates, or throws when retries or redirects run out, a certificate check fails, or the
	 * server returns an error status.
	 */
	public void doConnection(ConnectionListener listener) throws Exception
	{				
		mConListener = listener;
		prepareRequest(false);

		if(sendRequest(false))
		{
			getResponse();
			clearStates();
		}
	}

	private URL composeUrl() throws MalformedURLException
	{
		if(connectionUrl != null){
			
			if(connectionUrl.getProtocol().equalsIgnoreCase("http")){
				mUseSecureConnection = false;
			}
			else if(connectionUrl.getProtocol().equalsIgnoreCase("https")){
				mUseSecureConnection = true;
			}
			
			return connectionUrl;
		}
		// compose a url
		StringBuilder urlBuilder = new StringBuilder(mUseSecureConnection? "https://" : "http://");

		if (mUrlAuthentication && mLogin != null) 
		{
			urlBuilder.append(mLogin);
			urlBuilder.append(":");
			urlBuilder.append(mPassword == null ? "" : mPassword);
			urlBuilder.append("@");
		}

		urlBuilder.append(mHost);

		if(!mUseSecureConnection && mPort != 80) //if not set, default to 80
		{
			urlBuilder.append(":");
			urlBuilder.append(mPort);
		}
		else if(mUseSecureConnection && mSSLPort != 443) //if not set, default to 443
		{
			urlBuilder.append(":");
			urlBuilder.append(mSSLPort);
		}
		
		if(mPage != null)
		{
			if (mPage.startsWith("/")) {
				urlBuilder.append(mPage);
			} else {
				urlBuilder.append("/");
				urlBuilder.append(mPage);
			}
		}
		
		if(mRequestMethod == RequestMethod.GET)
		{
			String queryStr = composeQueryString();
			if(queryStr != null && !queryStr.equals(""))
			{
				urlBuilder.append("?");
				urlBuilder.append(queryStr);
			}
		}

		return new URL(urlBuilder.toString());
	}
	
	/**
	 * Records the header for replay on retransmit and sets it on the current connection, which
	 * must already be open; so call it from prepareHeadersAndData, not prepareConnection.
	 */
	public void setRequestProperty(String key, String value)
	{
		mCache.put(key, value);
		this.mHttpURLConnection.setRequestProperty(key, value);		
	}
	
	/**
	 * Null keys or values are ignored; a repeated key replaces the earlier value.
	 */
	public void setQueryProperty(String key, String value)
	{
		if (key == null || value == null) {
			return;
		}
		mQueryPairs.put(key, value);
	}
	
	public int getQueryPropertiesCount() 
	{
		return mQueryPairs == null ? 0 : mQueryPairs.size();
	}

	public void setOutputBuffer(byte[] content) {
		setOutputBuffer(content, 0, content.length);
	}
	
	/**
	 * Keeps the caller's array itself, so its contents at send time are what gets written.
	 */
	public void setOutputBuffer(byte[] content, int offset, int length){
		mObOffset = offset;
		mObLength = length;		
		mOutBuffer = content;
	}	

	public byte[] getOutputBuffer() {
		return mOutBuffer;
	}

	public byte[] getInputBuffer() {
		return mInBuffer;
	}
	
	/**
	 * Maps an IOException carrying that authentication-challenge message to 401. Other failures
	 * log the error stream and return -1, which processResponseCode treats as a retry.
	 */
	public int getResponseCode() 
	{
		try {
			return mHttpURLConnection.getResponseCode();
		} catch (java.io.IOException ex) {

			if (ex.getMessage() != null
					&& ex.getMessage().equalsIgnoreCase(
							"Received authentication challenge is null")) {
				return HttpURLConnection.HTTP_UNAUTHORIZED;
			}

			try {
				InputStream errorStream = mHttpURLConnection.getErrorStream();

				byte[] tmp = new byte[150];
				StringBuffer result = new StringBuffer();
				
				int count;
				while ((count = errorStream.read(tmp, 0, 150)) != -1) {
					result.append(new String(tmp, 0, count));
				}

				VayoLog.log(Level.SEVERE,this.getClass(),"getResponceCode",
						"Getting responce code exception, printing error stream {"
								+ result.toString() + "}", LOG_TAG);
			} catch (Exception e) {
				VayoLog.log(Level.SEVERE,this.getClass(),"getResponceCode",
						"Getting responce code exception, unable to read from error stream!",
						e, LOG_TAG);
			}
		}
		
		return -1;
	}
	
	public void setContentType(String contentType){
		setRequestProperty("Content-Type", contentType);
	}

	/**
	 * Renders "name:value" lines using only the first value of each header, so repeated headers
	 * such as Set-Cookie show once.
	 */
	public String getHeaderFields() {
		StringBuilder tempBuffer = new StringBuilder();

		Iterator<Entry<String, List<String>>> locIt = mHttpURLConnection.getHeaderFields().entrySet().iterator();

		while (locIt.hasNext()) 
		{
			Entry<String, List<String>> locItem = locIt.next();

			tempBuffer.append(locItem.getKey());
			tempBuffer.append(":");
			tempBuffer.append(locItem.getValue().get(0));
			tempBuffer.append("\n");
		}

		return tempBuffer.toString();
	}

	public String getHeaderField(String field) {
		return mHttpURLConnection.getHeaderField(field);
	}

	public int getContentLength() {
		return mHttpURLConnection.getContentLength();
	}

	public float getUploadThroughPut() {
		return uploadThroughput;
	}

	public float getDownloadThroughput() {
		return downloadThroughput;
	}

	/**
	 * Also clears per-request state so a later doConnection starts clean; needs an opened
	 * connection.
	 */
	public void disconnect()
	{
		this.mHttpURLConnection.disconnect();
		clearStates();
	}
	
	/**
	 * Resets everything scoped to one request. connectionUrl, the method, host and page settings,
	 * the timestamp, cookies and credentials persist across requests.
	 */
	public void clearStates(){
		mRetransmitID = null;

        mRetryCount=0;
        mRedirectCount=0;

        mCache.clearCache();
        mQueryPairs.clear();

        mObLength = 0;
        mObOffset = 0;
        mOutBuffer = null;
        mInBuffer = null;
        mContentType = NetSettings.CONTENT_TYPE;
	}

	/**
	 * URL-encodes each pair as UTF-8 and joins them with '&' in HashMap order; no pairs give an
	 * empty string.
	 */
	private String composeQueryString() 
	{		
		StringBuffer query = new StringBuffer();
		if (mQueryPairs == null) {
			return null;
		}
		try {
			for (Entry<String, String> entry : mQueryPairs.entrySet()) {
				if (query.length() > 0) {
					query.append("&");
				}
	
				query.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				query.append("=");
				query.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return query.toString();
	}
	
	public long getLastTimeStamp(){
		return mLastTimeStamp;
	}
	
	/**
	 * Passing -1 returns to taking a fresh stamp per request; any other value is sent on every
	 * attempt until reset.
	 */
	public void setLastTimeStamp(long timeStamp){
		isCustomTimeStamp = timeStamp != -1;
		mLastTimeStamp = timeStamp;
	}
	
	/**
	 * Lazily builds trust managers from the platform CA store and caches them. From Ice Cream
	 * Sandwich on it uses the AndroidCAStore keystore type; before that it loads the BKS file
	 * named by javax.net.ssl.trustStore or under java.home, trying several store passwords in turn
	 * and logging each failure. Any exception caches an empty array, so later calls return it
	 * without retrying.
	 */
	private static final class SystemTrust{
		
		public static TrustManager[] trustManagerSet;
		
		public static TrustManager[] getTrustManagerSet(){
			
			if(trustManagerSet ==null){
				
				try {
					
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());										
					
					KeyStore ks = null;									

					if(Integer.parseInt(Build.VERSION.SDK)>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
						
						ks = KeyStore.getInstance("AndroidCAStore");
						
						
					}else{
								
						String filename = System.getProperty("javax.net.ssl.trustStore");		
						
						if(filename==null){														
							filename = System.getProperty("java.home")  + File.separator + "etc" + File.separator + "security" + File.separator + "cacerts.bks";
						}
				        
						ks = KeyStore.getInstance("BKS");
					      
						try{
							ks.load(new FileInputStream(filename), "changeit".toCharArray());
						}catch(Exception e){
							VayoLog.log(Level.INFO, "Unable to load system root key store with pass 'changeit' ", e, LOG_TAG);
							
							try{
								ks.load(new FileInputStream(filename), "Blank".toCharArray());
							}catch(Exception e2){
								VayoLog.log(Level.INFO, "Unable to load system root key store with pass 'Blank'", e2, LOG_TAG);
								
								try{
									ks.load(new FileInputStream(filename), "Pass".toCharArray());
								}catch(Exception e3){
									VayoLog.log(Level.INFO, "Unable to load system root key store with pass Pass ", e3, LOG_TAG);
									
									try{
										ks.load(new FileInputStream(filename), "testtest".toCharArray());
									}catch(Exception e4){
										VayoLog.log(Level.INFO, "Unable to load system root key store with pass 'testtest' ", e4, LOG_TAG);
									}	
								}								
							}	
						}					      
					}
					
			        if(ks!=null){
			        	tmf.init(ks);
			        }
			        
			        trustManagerSet = tmf.getTrustManagers();
				} catch (Exception e) {
					VayoLog.log(Level.WARNING, "Unable to get system trust keystore", LOG_TAG);
					trustManagerSet = new TrustManager[0];													
				} 
			}
			
			return trustManagerSet;
		}
	}
}
