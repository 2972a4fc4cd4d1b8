/*
 * Polls the status of one fax with a GET to mobileapp/faxstatus.asp. The request carries ssid,
 * faxid and SessKey, plus an "act" value for approve or cancel. Each JSON reply becomes a
 * CheckFaxResult, which is stored app-wide. A FAILED status raises an error and CANCELED fires
 * ABORTED. Otherwise the action decides whether the transaction is finished or whether it sleeps
 * and runs the same request again on the current thread.
 */
package com.galravo.fax2mail.Protocol;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.galravo.Fax2MailApp;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.ProtocolException;
import com.galravo.fax2mail.Data.CheckFaxResult;
import com.galravo.fax2mail.Data.ServiceStatus;

public class CheckFaxStatusTransaction extends AbstractTransaction {
    
    public enum Action {
        WAIT_FOR_PREVIEW,
        APPROVE_FAX_SENDING,
        CANCEL_FAX_SENDING
    }
    
    private final String mFaxId;
    private final String mSid;
    private final String mSkey;
    private final Action mAction;
    private CheckFaxResult mResult = null;
    
    /**
     * Pause in milliseconds before each repeated poll.
     */
    private final int DELAY_BETWEEN_CHECKS = 3000; // 3 seconds
    
    public CheckFaxStatusTransaction(final ServiceStatus status, String faxId, Action action, final IConnection connection) {
        super("mobileapp", "faxstatus.asp", connection);
        this.mFaxId = faxId;
        // A null sid or key becomes an empty string, so the query values are never null. The
        // status argument itself must not be null.
        this.mSid = status.getSid() == null ? "" : status.getSid();
        this.mSkey = status.getSessionKey() == null ? "" : status.getSessionKey();
        this.mAction = action;
    }

    @Override
    public boolean onProcessResponse(HttpUrlConnectionWrapper conMang) throws ProtocolException {
        final String data = new String(conMang.getInputBuffer());
        mResult = new Gson().fromJson(data, CheckFaxResult.class);
        // Gson returns null for an empty body, which is reported here as a parse failure.
        if (mResult == null) 
            throw new ProtocolException("Unable to parse server response: " + data);
        // Stored before the status checks, so a failed or canceled result is also visible
        // app-wide.
        Fax2MailApp.getInstance().setLastCheckFaxResult(mResult);
        if (mResult.getStatus() == CheckFaxResult.Status.FAILED) 
            throw new ProtocolException("Received Error status from server: " + data);
        if (mResult.getStatus() == CheckFaxResult.Status.CANCELED) {
            // Fires ABORTED directly, then falls through to return true. postProcessingConnection
            // then fires END as well, unless the abort flag is set.
            this.fireConnectionStateChanged(CONNECTION_ABORTED, iConnection);
        } else {
            switch (mAction) {
                case WAIT_FOR_PREVIEW:
                    // The preview flag must be exactly 1. Once it is valid, polling continues
                    // until the preview is ready.
                    if (mResult.getPreview().intValue() != 1) 
                        throw new ProtocolException("Received error for preview status: " + mResult.getPreview());
                    if (! mResult.isPreviewReady()) 
                        return repeatRequest();
					break;
                case APPROVE_FAX_SENDING:
                    // Approval finishes on READY, SENDING or SENT. Any other non-failed status
                    // polls again.
                    switch (mResult.getStatus()) {
                        case READY:
                        case SENDING:
                        case SENT:
                            return true;
                        default:
                            return repeatRequest();  
                    }
                // CANCEL_FAX_SENDING finishes on the first reply that is neither FAILED nor
                // CANCELED.
                default:
                    return true;
            }
        }
        return true;
    }
    
    /**
     * Sleeps on the current thread, which is the caller's thread in sync mode. It then calls run,
     * which fires START again, resets the abort flag and nests the next request one stack level
     * deeper. Returning false stops the outer postProcessingConnection from firing an event, so
     * the final nested reply reports the result.
     */
    private boolean repeatRequest() {
        SystemClock.sleep(DELAY_BETWEEN_CHECKS);
        mResult = null;
        run(); // repeat request
        return false;
    }

    @Override
    public void onPrepareHeaders(HttpUrlConnectionWrapper conMan) {
    }

    @Override
    public void onPrepareConnection(HttpUrlConnectionWrapper conMang) {
        conMang.mRequestMethod = HttpUrlConnectionWrapper.RequestMethod.GET;
        conMang.setQueryProperty("ssid",  mSid);
        conMang.setQueryProperty("faxid", mFaxId);
        conMang.setQueryProperty("SessKey", mSkey);
        // WAIT_FOR_PREVIEW sends no "act" value.
        switch (mAction) {
            case APPROVE_FAX_SENDING:
                conMang.setQueryProperty("act", "Approve");
                break;
            case CANCEL_FAX_SENDING:
                conMang.setQueryProperty("act", "Cancel");
                break;
        
            default: // we do nothing
                break;
        }
        
    }
    
    public CheckFaxResult getCheckResult() {
        return mResult;
    }

}
