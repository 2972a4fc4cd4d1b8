/*
 * Runs one HTTP transaction through a connection wrapper and reports its progress to an
 * IConnection listener. connect either calls run on the current thread, or starts a worker thread
 * and creates a Handler; events raised on the worker are then posted back and delivered on the
 * thread that called connect. run resets per-run state, fires the start event and performs the
 * exchange. As the wrapper's listener, this object resolves the page path, adds common headers and
 * hands the response to the subclass. Any exception from the exchange is stored, turned into a
 * local connection error and reported as an error event. Cookies are loaded from a file once per
 * process and rewritten whenever their hash changes.
 */
package com.galravo.Protocol;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.galravo.CommonApp;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Network.NetSettings;
import com.galravo.utils.TelephonyUtils;
import com.galravo.utils.VayoLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.logging.Level;

/**
 * Base transaction
 */
public abstract class AbstractTransaction<E extends BaseResponseError> implements Runnable,
        HttpUrlConnectionWrapper.ConnectionListener,
        Handler.Callback,
        IResponseErrorErrorCodes {

    /**
     * Event codes, passed as Message.what and dispatched in fireConnectionStateChanged. There is
     * no code 2.
     */
    protected static final int CONNECTION_START = 0;
    protected static final int CONNECTION_END = 1;
    protected static final int CONNECTION_ERROR = 3;
    protected static final int CONNECTION_ABORTED = 4;

    /**
     * _retransmit accepts calls while the counter is 0 to 4, so five retransmits are allowed per
     * run.
     */
    protected static final int MAX_RETRANSMIT_COUNT = 4;

    /**
     * Return values of fireConnectionStateChanged, telling whether an event was posted, delivered
     * or not delivered.
     */
    protected static final int FIRE_RESULT_SENT_TO_HANDLER = 0;
    protected static final int FIRE_RESULT_PROCESSED = 1;
    protected static final int FIRE_RESULT_NOT_PROCESSED = 2;

    /**
     * When set, this is used as the full URL, and no page path is built from the service and
     * command names.
     */
    protected URL mConnectionUrl;

    protected volatile boolean abortConnection = false; //enable to prematurely break/abort sending
    /**
     * Holds -1 until the first event. After that it holds the last event code, or the HTTP
     * response code after an exchange returns.
     */
    protected int connectionLastState = -1;

    protected int mRetransmitCounter = 0;
    protected Exception currentException = null;

    /**
     * Sent as the X-PROTOCOL_VER header. It is separate from the wrapper's protocol version, which
     * prepareConnection sets from NetSettings.
     */
    protected String mProtocolVersion = "1";

    protected IConnection iConnection;

    protected Handler mHandler;

    /**
     * Set by connect(true). Events fired on any other thread are posted through mHandler instead
     * of being delivered directly.
     */
    protected Thread callingThread = null;

    protected HttpUrlConnectionWrapper conMan;

    protected String mCommandName;
    protected String mServiceName;
    protected String mVirtualFolder = null;

    /**
     * Kept if a subclass has already set it; otherwise it is filled with a local error when the
     * exchange fails.
     */
    protected E mResponseError = null;

    protected AbstractTransaction(IConnection connection) {
        iConnection = connection;
        conMan = new HttpUrlConnectionWrapper();
        mCommandName = null;
        mServiceName = null;
    }

    protected AbstractTransaction(String serviceName, IConnection connection) {
        this(connection);
        setServiceName(serviceName);
    }

    protected AbstractTransaction(String serviceName, String commandName, IConnection connection) {
        this(serviceName, connection);
        setPage(commandName);
    }

    public void setPage(String page) {
        mCommandName = page;
    }

    public String getPage() {
        return mCommandName;
    }

    public void setServiceName(String serviceName) {
        mServiceName = serviceName;
    }

    public String getServiceName() {
        return mServiceName;
    }

    // Setup connection data
    @Override
    public void prepareConnection(HttpUrlConnectionWrapper conMan) {

        // Setup connection parameters
        onPrepareConnection(conMan);

        // The page is resolved in this order: an explicit URL, then a page already on the wrapper
        // (for example one set by onPrepareConnection), else a page built from the names.
        if (this.mConnectionUrl != null) {
            conMan.setURL(this.mConnectionUrl);
        } else if (TextUtils.isEmpty(conMan.mPage)) {
            if (mCommandName == null && mServiceName == null) {
                throw new RuntimeException("Service name or page must be defined!");
            }
            String vf;
            if(TextUtils.isEmpty(this.mVirtualFolder)) {
                vf = NetSettings.VIRTUAL_FOLDER_NAME;
            } else {
                vf = this.mVirtualFolder;
            }

            if (!TextUtils.isEmpty(vf)) {
                // Example: folder "api", service "user" and command "login" give "api/user/login".
                // An empty service gives "api/login", and an empty command gives "api/user". A
                // folder set on this transaction wins over the NetSettings default.
                conMan.mPage = vf + "/" + (TextUtils.isEmpty(mServiceName) ? mCommandName : mServiceName + (TextUtils.isEmpty(mCommandName) ? "" : "/" + mCommandName));
            } else {
                conMan.mPage = TextUtils.isEmpty(mServiceName) ? mCommandName : mServiceName + (TextUtils.isEmpty(mCommandName) ? "" : "/" + mCommandName);
            }
        }
        conMan.mProtocolVersion = NetSettings.DEFAULT_PROTOCOL_VERSION;
    }

    // Setup headers about data and data
    @Override
    public void prepareHeadersAndData(HttpUrlConnectionWrapper conMan) {
        // Cleared before each request so an error from an earlier exchange is not reported again.
        mResponseError = null;

        // Add Common Headers
        conMan.setRequestProperty("X-PROTOCOL_VER", this.mProtocolVersion);
        conMan.setRequestProperty("X-APP_VERSION", CommonApp.getInstance().getApplicationVersion());
        conMan.setRequestProperty("X-PROVIDER_ID", Integer.toString(NetSettings.profile.ordinal()));
        conMan.setRequestProperty("X-HANDSET_PLATFORM", NetSettings.HANDSET_PLATFORM_GROUP);
        conMan.setRequestProperty("X-HANDSET_MODEL", Build.MODEL);
        conMan.setRequestProperty("X-HANDSET_FIRMWARE", Build.VERSION.RELEASE);
        conMan.setRequestProperty("X-CULTURE", CommonApp.getInstance().getProperties().getLanguage().getName());
        conMan.setRequestProperty("X-ROAMING", NetSettings.isInRoaming() ? "1" : "0");
        conMan.setRequestProperty("ACCEPT", NetSettings.CONTENT_TYPE);
        if (NetSettings.IMEI == null) {
            // Looked up once and cached in NetSettings. A null result is retried on the next
            // request.
            NetSettings.IMEI = TelephonyUtils.getIMEI();
        }
        if (NetSettings.IMEI != null && "".equals(NetSettings.IMEI)) {
            conMan.setRequestProperty("X-IMEI", NetSettings.IMEI);
        }

        if (NetSettings.MSISDN != null && "".equals(NetSettings.MSISDN)) {
            conMan.setRequestProperty(NetSettings.HTTP_MSISDN_HEADER_NAME, NetSettings.MSISDN);
        }
        // Read on every request. The header is omitted when the lookup returns null.
        String imsi = TelephonyUtils.getIMSI();
        if (imsi != null) {
            conMan.setRequestProperty("X-IMSI", imsi);
        }

        // Setup headers about data and data
        onPrepareHeaders(conMan);
    }

    // Done with connection
    @Override
    public void postProcessingConnection(HttpUrlConnectionWrapper conMan) throws Exception {
        if (conMan == null) {
            throw new ProtocolException("conMan must not be null");
        }
        // Process response
        onProcessResponse(conMan);
    }

    /**
     * Reports that connection status changed
     */
    protected int fireConnectionStateChanged(int what, IConnection iConnection) {
        try {
            // On the worker thread of connect(true) the event is posted. handleMessage later calls
            // this method again on the calling thread, where the event is delivered. With no
            // handler, as after connect(false) on a new transaction, delivery is immediate.
            if (callingThread != Thread.currentThread() && mHandler != null) {
                mHandler.obtainMessage(what, iConnection).sendToTarget();
                return FIRE_RESULT_SENT_TO_HANDLER;
            } else {
                // A null listener receives nothing, though the finally block still records the
                // state.
                if (iConnection == null) {
                    return FIRE_RESULT_NOT_PROCESSED;
                }
                switch (what) {
                    case AbstractTransaction.CONNECTION_ABORTED: {
                        iConnection.onConnectionAborted(this);
                        return FIRE_RESULT_PROCESSED;
                    }
                    case AbstractTransaction.CONNECTION_START: {
                        iConnection.onConnectionStart(this);
                        // Start breaks out of the switch and reaches the final return, so it gives
                        // the same PROCESSED result as the other delivered events.
                        break;
                    }
                    case AbstractTransaction.CONNECTION_END: {
                        iConnection.onConnectionEnd(this);
                        return FIRE_RESULT_PROCESSED;
                    }
                    case AbstractTransaction.CONNECTION_ERROR: {
                        // On the handler path the error is read when the message is delivered, not
                        // when it was posted.
                        if (mResponseError == null) {
                            mResponseError = composeLocalError(LOCAL_CONNECTION_ERROR);
                        }
                        iConnection.onConnectionError(this, mResponseError, currentException);
                        return FIRE_RESULT_PROCESSED;
                    }
                    default: {
                        return FIRE_RESULT_NOT_PROCESSED;
                    }
                }
            }
        } finally {
            // Recorded for every code, whether the event was posted, delivered or ignored.
            connectionLastState = what;
        }
        return FIRE_RESULT_PROCESSED;
    }


    /**
     * Handle connection status changed messages
     */
    @Override
    public boolean handleMessage(Message msg) {
        fireConnectionStateChanged(msg.what, (IConnection) msg.obj);
        // Returning false lets the Handler's own handleMessage run too; for a plain Handler that
        // is a no-op.
        return false;
    }

    /**
     * Pass-through wrapper on the HttpUrlConnectionWrapper.doConnection().
     * Used for easy tests processes.
     * @throws Exception exception on connection error
     */
    protected void _doConnection() throws Exception {
        // The cookie container is static, so this single load is shared by all transactions.
        loadCookiesFromCacheIfNeeded();
        try {
            conMan.doConnection(this);
            // Replaces the last event code with the wrapper's response code once the exchange
            // returns without an exception.
            connectionLastState = conMan.getResponseCode();
        } finally {
            // Runs even when the exchange throws, so cookie changes are saved on failure too.
            storeCookiesIfNeeded();
        }
    }

    /**
     * Make the connection and exchange of the data between client and server
     */
    private void doConnection() {
        try {
            _doConnection();
        } catch (Exception e) {
            currentException = e;
            // The exception type only selects the log message. Every exception ends in the same
            // error event.
            if (currentException instanceof SocketTimeoutException) {
                VayoLog.log(Level.SEVERE, "Socket reading timeout exception", e);
            } else if (currentException instanceof ProtocolException) {
                VayoLog.log(Level.SEVERE, "Protocol Exception occurred", e);
            } else if (currentException instanceof CertificateException) {
                VayoLog.log(Level.SEVERE, "Security Exception occurred", e);
            } else {
                VayoLog.log(Level.SEVERE, "Unexpected Exception occurred", e);
            }

            // A subclass error, such as the one set by _retransmit, is kept; otherwise
            // LOCAL_CONNECTION_ERROR (-4) is used.
            if (mResponseError == null) {
                mResponseError = composeLocalError(LOCAL_CONNECTION_ERROR);
            }
            fireConnectionStateChanged(CONNECTION_ERROR, iConnection);
        }
    }

    /** init data fields before connect
     *
     */
    private void initData() {
        mRetransmitCounter = 0;
        mResponseError = null;
        currentException = null;
        connectionLastState = -1;
    }

    /**
     * Default run after {@code connect()} method of subclass.
     */
    @Override
    public void run() {
        initData();
        fireConnectionStateChanged(CONNECTION_START, iConnection);
        // Cleared after the start event, so an abort requested before this point does not carry
        // into the new exchange.
        abortConnection = false;
        doConnection();
    }

    /**
     * This method will abort current connection and will not allow to retransmit
     */
    public void abortConnection() {
        // Only sets the flag. The JSON subclass reads it to report aborted instead of end.
        abortConnection = true;
    }

    public boolean isAborted() {
        return abortConnection;
    }

    /**
     * @return the last reported connection state, or the response code after a completed exchange.
     */
    public int getConnectionLastState() {
        return connectionLastState;
    }

    /**
     *
     * @return {@link BaseResponseError}
     */
    public E getResponseError() {
        return mResponseError;
    }

    /**
     * @return {@link AbstractTransaction#currentException}
     */
    public Exception getCurrentException() {
        return this.currentException;
    }
    
    /**
     * @see AbstractTransaction#connect(boolean)
     */
    public void connect() {
        this.connect(true);
    }

    /**
     * Clears the states of the {@link AbstractTransaction#conMan} and runs the transaction
     * @param newThread will be executed in a new thread
     */
    public void connect(boolean newThread) {
        conMan.clearStates();
        if (newThread) {
            this.callingThread = Thread.currentThread();
            // The Handler binds to the calling thread's Looper, so connect(true) needs a thread
            // with a Looper; otherwise the Handler constructor throws.
            mHandler = new Handler(this);
            new Thread(this).start();
        } else {
            // On this path events are delivered directly, unless a handler remains from an earlier
            // connect(true) and this thread differs from the one recorded then.
            run();
        }
    }

    protected void _retransmit() throws Exception {
        // Example: a counter of 5 means five retransmits have already run. The sixth call sets the
        // max-retransmit error (-3) and throws.
        if (mRetransmitCounter > MAX_RETRANSMIT_COUNT) {
            mResponseError = composeLocalError(LOCAL_ERROR_MAX_RETRANSMIT_TIMES_EXCEEDED);
            throw new Exception("Maximum retransmit tries of: " + mRetransmitCounter + " are exceeded ");
        }
        mRetransmitCounter++;
        // Unlike run, this resets no state and fires no start event. Errors go through
        // doConnection's usual error event.
        doConnection();
    }

    /**
     * Clear mRetransmitCounter
     */
    public void clearRetransmitCount() {
        mRetransmitCounter = 0;
    }

    /**
     * Return last connection timestamp ( Could be -1 if connection was not established before )
     * @return timestamp
     */
    public long getLastConnectionTimeStamp() {
        return (conMan == null ? -1 : conMan.getLastTimeStamp());
    }

    /**
     * Set last connection timestamp
     * @return true if success
     */
    public boolean setLastConnectionTimeStamp(long timeStamp) {
        if (conMan != null) {
            conMan.setLastTimeStamp(timeStamp);
            return true;
        }
        return false;
    }

    public E composeLocalError(int errorCode) {
        return composeLocalError(errorCode, "");

    }

    @Override
    public boolean isToProcessRawInputStream() {
        // The JSON subclass builds no JSON body when isToProcessRawOutputStream returns true. The
        // raw stream methods below do nothing by default.
        return false;
    }

    @Override
    public boolean isToProcessRawOutputStream() {
        return false;
    }

    @Override
    public void processRawInputStream(HttpUrlConnectionWrapper conMan, InputStream in) throws Exception {}

    @Override
    public void processRawOutputStream(HttpUrlConnectionWrapper conMan, OutputStream out) throws Exception {}

    /**
     *
     * @param errorCode local error code
     * @param remark reason
     * @return new object of the subclass of the {@link BaseResponseError}
     */
    public abstract E composeLocalError(int errorCode, String remark);

    /**
     * Sets up the connection parameters before the request page is resolved.
     */
    public abstract void onPrepareConnection(HttpUrlConnectionWrapper conMan);

    /**
     * Compose headers and data payload for the server communication
     */
    public abstract void onPrepareHeaders(HttpUrlConnectionWrapper conMan);

    /**
     * Process response data.
     * @return true if success
     */
    public abstract boolean onProcessResponse(HttpUrlConnectionWrapper conMan) throws ProtocolException;

    /*
     * Here we are restoring persistent cookies from the file on the first connection.
     * Cookies are stored again only when the hash of the cookies container
     * (HttpUrlConnectionWrapper.cookies) has changed.
     */
    private static boolean isCookiesLoaded = false;
    protected static void loadCookiesFromCacheIfNeeded() {
        // The flag is static, so the file is read once per process. It is set even when the read
        // fails.
        if (!isCookiesLoaded){    //make load from file only on the very first call
            readCookiesFromCache();
        }
        isCookiesLoaded = true;
    }

    protected static void readCookiesFromCache() {
        // Cookies found in the old cache location are moved to the files dir
        File cookiesOldLocation = new File(CommonApp.getInstance().getCacheDir(), "cookies");
        // A file found in the old cache location is read and deleted, and the cookies are written
        // to the files directory. The new location is then not read.
        if (readCookiesFromCache(cookiesOldLocation)) {
            //recreate storage file in the new location
            cookiesOldLocation.delete();
            storeCookiesToCache();
            return;
        }

        File cookiesNewLocation = new File(CommonApp.getInstance().getFilesDir(), "cookies");
        readCookiesFromCache(cookiesNewLocation);
    }

    private static boolean readCookiesFromCache(File storeFile) {
        // Returns true whenever the file exists, even if reading it fails partway.
        if (!storeFile.exists()) {
            return false;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(storeFile));
            String s;
            while ((s = reader.readLine()) != null) {
                HttpUrlConnectionWrapper.Cookie c = HttpUrlConnectionWrapper.Cookie.parse(s);
                // Expired cookies are dropped while loading, so the next store does not write them
                // back.
                if (!c.isExpired()) {
                    HttpUrlConnectionWrapper.cookies.put(c);
                }
            }
        } catch (Exception e) {
            VayoLog.log(Level.WARNING, "Unable to read cookies from persistent storage", e, "AbstractTransaction");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {/* who cares... */}
            }
        }
        return true;
    }

    /**
     * Starts at Integer.MIN_VALUE, so the first check writes the file unless the container's hash
     * equals that value.
     */
    private static int lastHashValue = Integer.MIN_VALUE;
    protected static void storeCookiesIfNeeded() {
        if(lastHashValue != HttpUrlConnectionWrapper.cookies.hashCode()) {
            //store cookies to cache
            storeCookiesToCache();
            lastHashValue = HttpUrlConnectionWrapper.cookies.hashCode();
        }
    }

    protected static void storeCookiesToCache() {
        File storeFile = new File(CommonApp.getInstance().getFilesDir(), "cookies");
        BufferedWriter writer = null;
        try {
            // Overwrites the file with one cookie per line, in the toString form that Cookie.parse
            // reads back.
            writer = new BufferedWriter(new FileWriter(storeFile, false));
            int counter = 0;

            HttpUrlConnectionWrapper.Cookie[] allcookies = HttpUrlConnectionWrapper.cookies.toArray();
            for (HttpUrlConnectionWrapper.Cookie cookie : allcookies) {
                writer.write(cookie.toString());
                writer.write("\n");
                counter++;
                // Writing stops with a logged warning once a 21st cookie has been written. Lines
                // already written stay in the file when the writer closes.
                if (counter > 20) {
                    throw new Exception("Amount of cookies exceeded 20");
                }
            }
        } catch (Exception e) {
            VayoLog.log(Level.WARNING, "Writing cookies to persistent storage has a problem", e, "AbstractTransaction");
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {/* who cares... */}
            }
        }
    }

}
