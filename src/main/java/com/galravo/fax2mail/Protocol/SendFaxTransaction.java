/*
 * Sends a fax in three phases, run in order on one transaction: a test request, one multipart POST
 * per file that records the server id from the reply, and a finalize POST. The finalize passes the
 * joined ids and the send parameters and stores the parsed SendFaxResult in the app. The current
 * State drives every request callback, so run sets it before each _doConnection call. Byte
 * counters shared across phases feed Progress snapshots, which the overridden
 * fireConnectionStateChanged hands to the listener when the base class leaves a progress event
 * unhandled. Any exception ends the run with a CONNECTION_ERROR event.
 */
package com.galravo.fax2mail.Protocol;

import com.google.gson.Gson;
import com.galravo.Fax2MailApp;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Network.HttpWrapperException;
import com.galravo.Network.NetSettings;
import com.galravo.Protocol.ProtocolException;
import com.galravo.fax2mail.Data.FaxFile;
import com.galravo.fax2mail.Data.FaxFileList;
import com.galravo.fax2mail.Data.SendFaxFinalize;
import com.galravo.fax2mail.Data.SendFaxResult;
import com.galravo.utils.SecureIO;
import com.galravo.utils.VayoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;
import java.util.logging.Level;

public class SendFaxTransaction extends AbstractTransaction {
	/**
	 * The same boundary appears in the Content-Type header, the part header and the closing
	 * delimiter, and the body length is computed from it, so all four must agree.
	 */
	private final static String BOUNDARY = "+++++";
	/**
	 * A local event code; when the base class does not handle it, fireConnectionStateChanged below
	 * calls progressChanged.
	 */
	private static final int CONNECTION_PROGRESS_CHANGED = 100;

	public interface ISendFaxConnection extends IConnection<SendFaxTransaction> {
		void progressChanged(SendFaxTransaction transaction, Progress progress);
	}

	/**
	 * A fresh snapshot is built for every report, so a listener that keeps one is not changed by
	 * later uploads.
	 */
	public class Progress implements Serializable{
		public int page = 0;
		public long pageByteProgress = 0;
		public long pageBytesTotal = 0;
		public long totalByteProgress = 0;
		public long totalBytes = 0;

		private Progress() {
		}
	}

    /**
     * Set only by run, in this order; the header, connection, response and output-stream callbacks
     * all switch on it.
     */
    private enum State {TEST, SEND_PAGE, FINALIZE}

    private final ISendFaxConnection iSendFaxConnection;

    private final SecureIO mSecureIO = new SecureIO(NetSettings.READ_WRITE_IO_TIMEOUT);
    private final FaxFileList mFaxFileList;
    private final SendFaxFinalize mSendFaxFinalize;

    private int mCurrentPage = 0;
    private long mCurrentPageByteOffset = 0;
    private long mCurrentPageSize = 0;
    private long mTotalBytesOffset = 0;
    private long mTotalSize = 0;

    private byte[] buffer = new byte[NetSettings.FILE_BUFFER_SIZE];
    private State mCurrentState = State.TEST;
    private SendFaxResult mSendFaxResult = null;
    private String fileHeader = null;

    public SendFaxTransaction(FaxFileList faxFileList, SendFaxFinalize sendFaxParams, ISendFaxConnection iSendFax){
        // Session id and key go into the upload page's query, with null replaced by an empty
        // string. The base gets no listener; this class keeps its own and passes it to each event.
        super("mobileapp", String.format("uploadf.asp?ssid=%s&SessKey=%s", sendFaxParams.mSid == null ? "":sendFaxParams.mSid,sendFaxParams.mSessionKey == null ? "" : sendFaxParams.mSessionKey), null);
        iSendFaxConnection = iSendFax;
        this.mFaxFileList = faxFileList;
        this.mSendFaxFinalize = sendFaxParams;

        // Computed once here, so files added to the list later are not counted.
        mTotalSize = calculateTotalSize();

		// Clearing both stored results means readers of the app state see no result from an
		// earlier send while this one runs.
		Fax2MailApp.getInstance().setLastSentFaxResult(null);
		Fax2MailApp.getInstance().setLastCheckFaxResult(null);

		VayoLog.log(Level.INFO, "Instantiating file transaction of " + this.mFaxFileList.size() + " documents");
    }


    private Progress prepareProgress(){
        final Progress progress = new Progress();

        progress.page = mCurrentPage;
        progress.pageByteProgress = mCurrentPageByteOffset;
        progress.pageBytesTotal = mCurrentPageSize;
        progress.totalByteProgress = mTotalBytesOffset;
        progress.totalBytes = mTotalSize;

        return progress;
    }

    /**
     * Example: files of 3000 and 5000 bytes give 200 + 8000 = 8200. run adds 100 before the test
     * and 100 after the finalize, and the upload adds only file bytes, so a full run ends with the
     * progress offset at exactly 8200.
     */
    private long calculateTotalSize() {
        long size = 200;  // Binary header boundaries approximation
        for (final File file : mFaxFileList) { // add size of each one
            size = (int) (size + file.length());
        }

        return size;
    }


    /* Main network connection processor */
    @Override
    public void run() {
        // The start event is fired before the try, so it is sent even if the first request fails.
        fireConnectionStateChanged(CONNECTION_START, iSendFaxConnection);
        abortConnection = false;

        try {
            mCurrentState = State.TEST;
            mTotalBytesOffset = 100;
            _doConnection();
            fireConnectionStateChanged(CONNECTION_PROGRESS_CHANGED, iSendFaxConnection);

            mCurrentState = State.SEND_PAGE;
            // mCurrentPage selects the file used by the header, body and response steps. With an
            // empty list no upload is made, and the finalize sends an empty fileids value.
            for (int i = 0; i < mFaxFileList.size(); i++) {
                mCurrentPage = i;
                _doConnection();
                fireConnectionStateChanged(CONNECTION_PROGRESS_CHANGED, iSendFaxConnection);
            }

            // The finalize must come after all uploads, since prepareFaxIds reads the server ids
            // they stored.
            mCurrentState = State.FINALIZE;
            _doConnection();
            mTotalBytesOffset += 100;
            fireConnectionStateChanged(CONNECTION_PROGRESS_CHANGED, iSendFaxConnection);

        } catch (Exception e){
            // Any failure ends the remaining phases. It is kept in currentException and reported
            // as CONNECTION_ERROR.
            currentException = e;

            if (currentException instanceof SocketTimeoutException) {
                VayoLog.log(Level.SEVERE, "Socket reading timeout exception", e);
			} else if (currentException instanceof ProtocolException) {
				VayoLog.log(Level.SEVERE, "Protocol Exception occurred", e);
			} else if (currentException instanceof CertificateException) {
				VayoLog.log(Level.SEVERE, "Security Exception occurred", e);
			} else if (currentException instanceof HttpWrapperException) {
				VayoLog.log(Level.SEVERE, "Http wrapper exception", e);
			} else {
				VayoLog.log(Level.SEVERE, "Unexpected Exception occurred", e);
			}

            fireConnectionStateChanged(CONNECTION_ERROR, iSendFaxConnection);
        }
    }


    @Override
    public void onPrepareConnection(HttpUrlConnectionWrapper connection) {
        // When aborted, only the aborted event is fired and no finalize setup is done.
        if (isAborted()) {
            fireConnectionStateChanged(CONNECTION_ABORTED, iSendFaxConnection);
        } else {
            switch (mCurrentState) {
                case FINALIZE:
                    // Service and page are replaced here, so the finalize goes to sendfax rather
                    // than the upload page set in the constructor.
                    setServiceName("");
                    setPage("sendfax");

                    connection.mRequestMethod = HttpUrlConnectionWrapper.RequestMethod.POST;

                    // The joined ids are also kept in the finalize parameters object.
                    mSendFaxFinalize.mItemIds = prepareFaxIds();

                    connection.setQueryProperty("ssid", mSendFaxFinalize.mSid);
                    // SessKey is left out when null, while ssid is always set.
                    if(mSendFaxFinalize.mSessionKey != null)
                        connection.setQueryProperty("SessKey", mSendFaxFinalize.mSessionKey);
                    connection.setQueryProperty("URL", mSendFaxFinalize.mUrl);
                    connection.setQueryProperty("ErrURL", mSendFaxFinalize.mErrorURL);
                    connection.setQueryProperty("to", mSendFaxFinalize.mRecipient);
                    connection.setQueryProperty("html_enable", Integer.toString(mSendFaxFinalize.mHtmlEnabled));
                    connection.setQueryProperty("fileids", mSendFaxFinalize.mItemIds);
                    connection.setQueryProperty("preview", Integer.toString(mSendFaxFinalize.mPreview));
                    connection.setQueryProperty("textMessage", mSendFaxFinalize.mMessage);
                    break;

                default:
                    break;

            }

        }
    }


    @Override
    public void onPrepareHeaders(HttpUrlConnectionWrapper connection) {
        switch (mCurrentState) {
            case TEST:
                // The test request is marked only by this query value; it carries no upload, since
                // isToProcessRawOutputStream is false in this state.
                connection.setQueryProperty("test", "1");
                break;

            case SEND_PAGE:
                // Kept in a field because processRawOutputStream writes this same header, and its
                // byte count goes into the fixed length below.
                fileHeader = String.format("--" + BOUNDARY + "\r\n" +
                                "Content-Disposition: form-data; name=\"Filedata\"; filename=\"%s\"\r\n" +
                                "Content-Type: image/jpeg\r\n\r\n",
                        mFaxFileList.get(mCurrentPage).getName());

                try {
                    // A failure to switch to POST is only logged, and the request goes on.
                    connection.mHttpURLConnection.setRequestMethod("POST");
                } catch (java.net.ProtocolException e) {
                    VayoLog.log(Level.SEVERE,"Unable to set method ", e);
                }
                connection.mHttpURLConnection.setDoOutput(true);
                connection.mHttpURLConnection.setDoInput(true);

                // Progress of this page starts again from zero.
                mCurrentPageByteOffset = 0;
                mCurrentPageSize = mFaxFileList.get(mCurrentPage).length();
                // header bytes, file content and the closing boundary
                long len = fileHeader.getBytes().length +
                        mCurrentPageSize + ("\r\n--" + BOUNDARY + "--\r\n").length();
				// Fixed-length streaming needs the exact body size: header, file and closing
				// boundary. Example: a 120-byte header and a 5000-byte file give 5133.
				connection.mHttpURLConnection.setFixedLengthStreamingMode((int) len);
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

                break;

            default:
                break;
        }
    }


   /**
    * Example: files with server ids 11 and 12 give "11,12"; an empty list gives an empty string.
    */
   private String prepareFaxIds() {
        final StringBuilder sb = new StringBuilder();
        boolean first = true;

        for (final FaxFile faxData : mFaxFileList) {
            if (!first) {
                sb.append(",");
            } else {
                first = false;
            }
            sb.append(faxData.getServerID());
        }

        return sb.toString();
    }


    @Override
    public boolean onProcessResponse(HttpUrlConnectionWrapper connection) throws ProtocolException {
        // An abort only fires the aborted event; the reply is still parsed below.
        if (isAborted()) {
            fireConnectionStateChanged(CONNECTION_ABORTED, iSendFaxConnection);
        }

        final String rawFileServerId = new String(connection.getInputBuffer());

        switch (mCurrentState) {
            case TEST:
                return false;  // No result to fetch for Test

            case SEND_PAGE:
                // Example: "ok=123" stores 123 as this file's id, and "OK=123" passes too.
                // "error", "ok=" (split drops the empty tail) or "ok=1=2" throw, and run turns
                // that into CONNECTION_ERROR.
                final String[] keyValue = rawFileServerId.split("=");
                if (keyValue.length != 2 || !"ok".equalsIgnoreCase(keyValue[0])) {
                    throw new ProtocolException("Got error from server: " + rawFileServerId);
                }

                mFaxFileList.get(mCurrentPage).setServerID(keyValue[1]);
                return false;

            case FINALIZE:
                mSendFaxResult = new Gson().fromJson(rawFileServerId, SendFaxResult.class);
                // Gson returns null for an empty reply; then no event is fired and the stored
                // result stays null.
                if (mSendFaxResult != null) {
                    Fax2MailApp.getInstance().setLastSentFaxResult(mSendFaxResult);
                    if (mSendFaxResult.isSucceeded()) {
                        fireConnectionStateChanged(CONNECTION_END, iSendFaxConnection);
                    } else {
                        VayoLog.log(Level.WARNING, "Received error from server: " + rawFileServerId);
                        fireConnectionStateChanged(CONNECTION_ERROR, iSendFaxConnection);
                    }
                }

                return true;

            default:
                return true;
        }
    }



    @Override
    public boolean isToProcessRawOutputStream() {
        // Only file uploads write a request body through processRawOutputStream.
        return (mCurrentState == State.SEND_PAGE);
    }


    @Override
    public void processRawOutputStream(final HttpUrlConnectionWrapper connection, final OutputStream outputStream) throws Exception {
        int len = 0;

        try {
            // Writes the header, the file in buffer-sized chunks and the closing delimiter, which
            // together must add up to the fixed length set in onPrepareHeaders, since the
            // fixed-length stream rejects a body of any other size.
            mSecureIO.write(outputStream, fileHeader.getBytes());

            final FileInputStream fileInputStream = new FileInputStream(mFaxFileList.get(mCurrentPage));
            try {
                while ((len = fileInputStream.read(buffer, 0, buffer.length)) != -1) {
                    mSecureIO.write(outputStream, buffer, 0, len);

                    // Both counters grow per chunk, and a progress event is fired for each chunk,
                    // so a large file reports many times.
                    mCurrentPageByteOffset += len;
                    mTotalBytesOffset += len;
                    fireConnectionStateChanged(CONNECTION_PROGRESS_CHANGED, iSendFaxConnection);
                }

                mSecureIO.write(outputStream, ("\r\n--" + BOUNDARY + "--\r\n").getBytes());
            } finally {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            }
        } catch (final Exception e) {
            mCurrentPageByteOffset -= len;
            mTotalBytesOffset -= len;
            throw e;
        }
    }


    @Override
    protected int fireConnectionStateChanged(int state, IConnection connection) {
        final int result = super.fireConnectionStateChanged(state, connection);
        switch (result) {
            case FIRE_RESULT_SENT_TO_HANDLER:
                return FIRE_RESULT_SENT_TO_HANDLER;

            case FIRE_RESULT_PROCESSED:
                return FIRE_RESULT_PROCESSED;

            case FIRE_RESULT_NOT_PROCESSED:
                if (state == CONNECTION_PROGRESS_CHANGED) {
                    iSendFaxConnection.progressChanged(this, prepareProgress());
                    return FIRE_RESULT_PROCESSED;
                }
                break;

            default:
                break;
        }

        return FIRE_RESULT_NOT_PROCESSED;
    }


    /**
     * Null until a finalize reply has been parsed.
     */
    public SendFaxResult getSendFaxResult() {
        return mSendFaxResult;
    }
}
