/*
 * Base class for one request-and-reply exchange with the service over HTTP. A subclass supplies
 * the path parts, query values and headers, and parses the reply. This class builds the request on
 * its own wrapper, runs it on a new thread or inline, and reports start, end, error or abort to an
 * IConnection listener. connect clears the wrapper, and in async mode records the calling thread
 * and a Handler. run then fires START and performs the connection with this object as the
 * wrapper's listener. Events raised off the calling thread are posted to the Handler and delivered
 * again on that thread. A "##LOGIN##" reply triggers a re-login and a bounded retransmit.
 */
package com.galravo.fax2mail.Protocol;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.galravo.Fax2MailApp;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Network.NetSettings;
import com.galravo.Protocol.ProtocolException;
import com.galravo.fax2mail.Data.ServiceStatus;
import com.galravo.utils.TelephonyUtils;
import com.galravo.utils.VayoLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;
import java.util.logging.Level;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public abstract class AbstractTransaction implements Runnable
, HttpUrlConnectionWrapper.ConnectionListener
, Handler.Callback
, ProtocolErrorCodes
{
	
	/**
	 * Return values of fireConnectionStateChanged: the event was posted to the Handler, delivered
	 * directly, or not delivered because there is no listener or the state is unknown.
	 */
	protected static final int FIRE_RESULT_SENT_TO_HANDLER = 0;	
	protected static final int FIRE_RESULT_PROCESSED = 1;
	protected static final int FIRE_RESULT_NOT_PROCESSED = 2;
	
	
	/**
	 * State codes passed to fireConnectionStateChanged. When an event is posted, the code also
	 * travels as Message.what.
	 */
	protected static final int CONNECTION_START = 0;
	protected static final int CONNECTION_END = 1;
	protected static final int CONNECTION_ERROR = 3;
	protected static final int CONNECTION_ABORTED = 4;
	
	/**
	 * In async mode with a Handler, callbacks run on the thread that called connect. Otherwise
	 * they run on whichever thread fires the event.
	 */
	public static interface IConnection<T extends AbstractTransaction>{
		public void onConnectionStart(final T transaction);
        public void onConnectionEnd(final T transaction);
		public void onConnectionError(final T transaction, final ResponseError responceError, final Exception exc);
		public void onConnectionAborted(final T transaction);
	}
	
    protected IConnection iConnection;
    protected String mServiceName;
    protected String mCommandName;
    protected HttpUrlConnectionWrapper conMan;
    /**
     * Volatile because it may be set from one thread while the worker thread reads it in
     * postProcessingConnection.
     */
    protected volatile boolean abortConnection = false;
    /**
     * Holds either the last fired state code or, after _doConnection, the HTTP response code. It
     * is -1 before any connection.
     */
    protected int connectionLastState = -1;
    protected Handler mHandler;
    /**
     * Not reset by connect. Only clearRetransmitCount sets it back to 0.
     */
    protected int mRetransmitCounter = 0;
    protected Exception currentException = null;
    protected String mProtocolVersion = "1";
    protected static final int MAX_RETRANSMIT_COUNT = 4;
    /**
     * Stays null for sync calls. It is compared with the current thread to decide whether an event
     * must be posted.
     */
    private Thread callingThread = null;
    /**
     * prepareConnection and prepareHeadersAndData reset this to null. A CONNECTION_ERROR event
     * fills in a local error if it is still null.
     */
    protected ResponseError mResponceError = new ResponseError();
    
    /**
     * Each transaction owns a fresh wrapper. The service and page stay null until a setter or
     * another constructor fills them.
     */
    protected AbstractTransaction(final IConnection iConnection){
    	this.iConnection = iConnection;
    	this.conMan = new HttpUrlConnectionWrapper();
    	this.mCommandName = null;
    	this.mServiceName = null;    	
    }
    
    protected AbstractTransaction(final String serviceName, final IConnection iConnection){
    	this(iConnection);
    	this.setServiceName(serviceName);
    }
    
    protected AbstractTransaction(final String serviceName, final String page, final IConnection iConnection){
       	this(serviceName,iConnection);
    	this.setPage(page);
    }
    
    public void setPage(final String page){
    	this.mCommandName = page;
    }
    
    public String getPage(){
    	return this.mCommandName;
    }
    
    public void setServiceName(final String mServiceName){
    	this.mServiceName = mServiceName;
    }
    
    public String getServiceName(){
    	return this.mServiceName;
    }
    
    /**
     * The subclass hook runs first, so fields it sets on the wrapper, such as the request method,
     * are kept, while mPage and mProtocolVersion are overwritten here. Example: with folder "vf",
     * service "mobileapp" and page "x.asp", the page becomes "vf/mobileapp/x.asp". With an empty
     * service name it becomes "vf/x.asp".
     */
    public void prepareConnection(final HttpUrlConnectionWrapper conMan) {
        this.onPrepareConnection(conMan);
        if (!(NetSettings.VIRTUAL_FOLDER_NAME == null || "".equals(NetSettings.VIRTUAL_FOLDER_NAME)))  
            conMan.mPage = NetSettings.VIRTUAL_FOLDER_NAME + "/" + 
							(TextUtils.isEmpty(this.mServiceName) ? this.mCommandName : this.mServiceName + "/" + this.mCommandName);
        else
            conMan.mPage = TextUtils.isEmpty(this.mServiceName) ? this.mCommandName : this.mServiceName + "/" + this.mCommandName;

        conMan.mProtocolVersion = NetSettings.DEFAULT_PROTOCOL_VERSION;
        
        // The wrapper's current flag is passed in, and the application's answer replaces it.
        conMan.mUseSecureConnection = Fax2MailApp.getInstance().isToUseSecureConnection(conMan.mUseSecureConnection );
        
        // loginGuid is only added on secure connections, and only when the session has a non-empty
        // guid.
        if(conMan.mUseSecureConnection && ! TextUtils.isEmpty(Fax2MailApp.getInstance().getSessionCredentials().getGuid())){
        	conMan.setQueryProperty("loginGuid", Fax2MailApp.getInstance().getSessionCredentials().getGuid());
        }
        
 		// Clears any error left from a previous run so it is not reported for this request.
 		mResponceError = null;
        
        // set auth key if any
        ServiceStatus status = Fax2MailApp.getInstance().getServiceStatus();  
        // The session id and key are added only when present. The subclass hook ran earlier, so
        // these are set after any values it gave the same keys.
        if(status != null){
			if ((! TextUtils.isEmpty(status.getSid()))) {
				conMan.setQueryProperty("ssid", status.getSid());
			}
			if ((! TextUtils.isEmpty(status.getSessionKey()))) {
				conMan.setQueryProperty("SessKey", status.getSessionKey());
			}
		}
       
    }

	/**
	 * We are adding here default headers that are relevant to the entire protocol
	 */
	public void prepareHeadersAndData(final HttpUrlConnectionWrapper conMan) {
		// Also clears the error here, so a stale value is not carried into this request.
		mResponceError = null;
		conMan.setRequestProperty("X-PROTOCOL_VER", mProtocolVersion);
        conMan.setRequestProperty("X-APP_VERSION", Fax2MailApp.getInstance().getApplicationVersion());
		conMan.setRequestProperty("X-PROVIDER_ID", Integer.toString(NetSettings.profile.ordinal()));
		conMan.setRequestProperty("X-HANDSET_PLATFORM", NetSettings.HANDSET_PLATFORM_GROUP);
		conMan.setRequestProperty("X-HANDSET_MODEL", android.os.Build.MODEL);
		conMan.setRequestProperty("X-HANDSET_FIRMWARE", android.os.Build.VERSION.RELEASE);
		conMan.setRequestProperty("X-CULTURE", Fax2MailApp.getInstance().getProperties().getLanguage().getName());
		conMan.setRequestProperty("X-ROAMING", NetSettings.isInRoaming() ? "1" : "0");
		
		conMan.setRequestProperty("ACCEPT", NetSettings.CONTENT_TYPE);
		
		// The IMEI is looked up once and cached in NetSettings. The IMSI below is looked up on
		// every request, and each header is sent only when its value is non-null.
		if(NetSettings.IMEI == null){
			NetSettings.IMEI = TelephonyUtils.getIMEI();
		}
		if(NetSettings.IMEI != null){
			conMan.setRequestProperty("X-IMEI", NetSettings.IMEI);
		}
		
		if(NetSettings.MSISDN != null){
			conMan.setRequestProperty(NetSettings.HTTP_MSISDN_HEADER_NAME, NetSettings.MSISDN);
		}
		
		final String imsi = TelephonyUtils.getIMSI();
		if(imsi != null){
			conMan.setRequestProperty("X-IMSI", imsi);
		}
		
		// Subclass headers are added last, after all protocol defaults.
		this.onPrepareHeaders(conMan);
		
	}
	
    /**
     * If a re-login succeeds, the request is resent and this call returns without parsing. If the
     * re-login fails, the abort flag is set but parsing still runs, so a true result from
     * onProcessResponse fires ABORTED instead of END. A failure reading the reply records a
     * parsing error and processing continues. A failure in the hook is wrapped in
     * ProtocolException.
     */
    public void postProcessingConnection(final HttpUrlConnectionWrapper conMan) throws Exception {
        if (conMan == null) {
            throw new ProtocolException("conMan must not be null");
        }

        try {
            // Trimming lets a marker followed by whitespace or a newline still match.
            String line = new String(conMan.getInputBuffer()).trim();
            // if we got ##LOGIN## try to log in again and resend the request
            if ("##LOGIN##".equals(line)) {
                if (ReLoginLogic.executeReLoginLogic(this)) {
                    _retransmit();
                    return;
                } else {
                    this.abortConnection();
                }
            }

        } catch (Exception e) {
        	try {
        		// If even logging the buffer throws, processing stops with a ProtocolException.
        		VayoLog.log(Level.WARNING, "Unable to parse server responce " + new String(conMan.getInputBuffer()));
        		mResponceError = new  ResponseError(LOCAL_ERROR_CODE_PARSING_ERROR);
        	} catch (Exception e2) {
        		throw new ProtocolException("Unable to process server response", e2);
        	}
        }

        try {
            // When the hook returns false no event fires here. Polling subclasses rely on this and
            // report from their repeated request instead.
            if ( this.onProcessResponse(conMan)) {
                if (abortConnection) {
                    fireConnectionStateChanged(CONNECTION_ABORTED, iConnection);
                } else {
                    fireConnectionStateChanged(CONNECTION_END, iConnection);
                }
            }

        } catch (Exception e) {
        	throw new ProtocolException("Unable to process server response", e);        	
        }
    }

    /**
     * On the worker thread with a Handler, the event is posted. handleMessage then calls back into
     * this method on the calling thread, where the test fails and the listener runs directly. The
     * finally block records the state on both paths.
     */
    protected int fireConnectionStateChanged(final int state, final IConnection iConnection) {
        try {
            // deliver on the calling thread when invoked from the worker thread
            if (callingThread != Thread.currentThread() && mHandler != null){
            	mHandler.obtainMessage(state, iConnection).sendToTarget();
                return FIRE_RESULT_SENT_TO_HANDLER;
            } else {
                if (iConnection == null) {
                    return FIRE_RESULT_NOT_PROCESSED;
                }
                switch (state) {
                    case CONNECTION_END:
                        iConnection.onConnectionEnd(AbstractTransaction.this);
                        break;
                    case CONNECTION_START:
                       	iConnection.onConnectionStart(AbstractTransaction.this);
                       	break;
                    case CONNECTION_ABORTED:
                        iConnection.onConnectionAborted(AbstractTransaction.this);
                        break;
                    case CONNECTION_ERROR:
                    	// Falls back to a local connection error code when no error was recorded
                    	// for this request.
                    	if(mResponceError == null)
                    		mResponceError = new ResponseError(LOCAL_CONNECTION_ERROR);
                        iConnection.onConnectionError(AbstractTransaction.this, mResponceError, currentException);
                        break;
                    default:
                        // unknown state
                        return FIRE_RESULT_NOT_PROCESSED;
                }

                return FIRE_RESULT_PROCESSED;
            }
        }finally{
        	this.connectionLastState = state;
        }
        
    }

    @Override
	public boolean handleMessage(Message msg) {
        // Re-enters fireConnectionStateChanged on the Handler's thread. Returning false lets the
        // Handler run its own default handling.
        fireConnectionStateChanged(msg.what, (IConnection) msg.obj);
		
		return false;
	}
    
    /**
     * Runs the request with this object as listener, then stores the HTTP response code, replacing
     * the state recorded by earlier events.
     */
    protected void _doConnection() throws Exception {
        conMan.doConnection(this);
        connectionLastState = conMan.getResponseCode();
    }
    
    /**
     * Every exception is stored in currentException, logged by kind, and turned into an ERROR
     * event. Nothing is rethrown, so run completes normally even on failure.
     */
    private void doConnection() {
        try {
            _doConnection();
        } catch (Exception e) {
            currentException = e;
            if (currentException instanceof SocketTimeoutException) {
                VayoLog.log(Level.SEVERE,  "Socket reading timeout exception", e);
            } else if (currentException instanceof ProtocolException) {
                VayoLog.log(Level.SEVERE,  "Protocol Exception occurred", e);
            } else if (currentException instanceof CertificateException) {
                VayoLog.log(Level.SEVERE,  "Security Exception occurred", e);
            } else {
            	VayoLog.log(Level.SEVERE,  "Unexpected Exception occurred", e);
            }
            fireConnectionStateChanged(CONNECTION_ERROR, iConnection);
        }

    }
    
    /**
     * The abort flag is reset after START fires, so a flag set before or during START is cleared.
     */
    public void run() {
        fireConnectionStateChanged(CONNECTION_START, iConnection);
        abortConnection = false;
        doConnection();
    }

    /**
     * Only sets the flag. It does not interrupt the request; postProcessingConnection reads the
     * flag to choose ABORTED over END.
     */
    public void abortConnection() {
        this.abortConnection = true;
    }

    public boolean isAborted() {
        return this.abortConnection;
    }
    
    public int getConnectionLastState() {
        return connectionLastState;
    }

    public ResponseError getResponceError() {
    	return mResponceError;
    }
    
    public Exception getCurrentException() {
        return currentException;
    }


    /**
     * Defaults to asynchronous execution.
     */
    public void connect() {
    	this.connect(true);
    }
    
    /**
     * The Handler binds to the calling thread's Looper, so an async call needs a thread with a
     * Looper, or the Handler constructor throws. In sync mode run executes inline and blocks until
     * the reply is processed.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public void connect(boolean isAsync) {
    	conMan.clearStates();
        if (isAsync){
            callingThread = Thread.currentThread();
            mHandler = new Handler(this); 
            new Thread(this).start();
        } else {
            run();
        }
    }

    /**
     * The counter is checked before it is incremented. Values 0 through 4 pass, so five resends
     * are allowed and the sixth throws with a max-retransmit error. A resend calls doConnection
     * directly, so no new START event fires.
     */
    protected void _retransmit() throws Exception {
        if (mRetransmitCounter > MAX_RETRANSMIT_COUNT) {
        	mResponceError = new ResponseError(LOCAL_ERROR_MAX_RETRANSMIT_TIMES_EXCEEDED);
            throw new Exception("Maximum retransmit tries of: "
                    + mRetransmitCounter + " are exceeded ");
        }

        ++mRetransmitCounter;
        // The request is built afresh, so it carries the session of the re-login, not the old one.
        conMan.clearStates();
        doConnection();
    }

    /**
     * Call this before reusing a transaction, since connect leaves the count untouched.
     */
    public void clearRetransmitCount() {
        mRetransmitCounter = 0;
    }

    /*
     * Implement this method to parse the server response.
     * Return true to report the end (or abort) of the transaction.
     */
    public abstract boolean onProcessResponse(final HttpUrlConnectionWrapper conMang) throws ProtocolException;
    
    /**
     * Use this method to prepare additional HTTP headers 
     *   
     * @param conMan : Our HttpUrlConnectionWrapper Instance  
     */
    public abstract void onPrepareHeaders(final HttpUrlConnectionWrapper conMan);
    
    /**
     * Use this method to prepare request for the server
     * @param conMan
     */
    public abstract void onPrepareConnection(final HttpUrlConnectionWrapper conMan);

    /**
     * Raw stream handling is off by default. A subclass overrides these four methods to read or
     * write the streams itself.
     */
    @Override
    public boolean isToProcessRawInputStream(){
        return false;
    }

    @Override
    public boolean isToProcessRawOutputStream(){
        return false;
    }

    @Override
    public void processRawInputStream(final HttpUrlConnectionWrapper conMan, final InputStream is ) throws Exception{

    }

    @Override
    public void processRawOutputStream(final HttpUrlConnectionWrapper conMan, final OutputStream os ) throws Exception{

    }
    public long getLastConnectionTimeStamp(){
    	// Returns -1 when there is no wrapper.
    	return conMan == null ? -1 : conMan.getLastTimeStamp();
    }
    
    public boolean setLastConnectionTimeStamp(final long timeStamp){
    	if(conMan != null){ 
    		conMan.setLastTimeStamp(timeStamp);
    		return true;
    	} 
		return false;
    }
}
