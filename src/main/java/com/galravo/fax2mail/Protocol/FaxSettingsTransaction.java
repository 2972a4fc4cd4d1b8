/*
 * Sends fax settings as query values to mobileapp/settings.asp and reads the server's settings
 * back. The reply is first checked as an error envelope, where error code 2 is tolerated. It is
 * then parsed as FaxSettings, merged into the input settings (or used directly when there are
 * none), stored in the app properties and written out.
 */
package com.galravo.fax2mail.Protocol;

import com.google.gson.Gson;
import com.galravo.Fax2MailApp;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.ProtocolException;
import com.galravo.fax2mail.Data.FaxSettings;

public class FaxSettingsTransaction extends AbstractTransaction {
    private final FaxSettings mInSettings;
    private FaxSettings mOutSettings;

    public FaxSettingsTransaction(final IConnection connection) {
        // Uses the currently stored settings. If they are null, no settings values are sent and
        // the reply becomes the stored settings.
        this(connection, Fax2MailApp.getInstance().getProperties().getFaxSettings());
    }
    
    public FaxSettingsTransaction(final IConnection connection, final FaxSettings inSettings) {
        super("mobileapp", "settings.asp", connection);
        this.mInSettings = inSettings;
    }

    @Override
    public boolean onProcessResponse(HttpUrlConnectionWrapper conMang) throws ProtocolException {
        final String data = new String(conMang.getInputBuffer());
        // The same body is parsed twice: here as an error envelope, and below as settings.
        mResponceError = new Gson().fromJson(data, ResponseError.class);
        if (mResponceError.isAnError() && mResponceError.getErrorCode() != 2) {
            // Positive codes are reported as server errors and the rest as local errors. For
            // example, code 2 passes, code 5 is a server error and code -1 is a local error.
            if (mResponceError.getErrorCode() > 0) {
                throw new ProtocolException("Server respond with error: " + mResponceError);
            } else {
                throw new ProtocolException("Local error raised: " + mResponceError);
            }
        }
        mOutSettings = new Gson().fromJson(data, FaxSettings.class);
        // The input settings, if any, are updated with the server's copy, and the result replaces
        // the stored settings before they are persisted.
        Fax2MailApp.getInstance().getProperties().setFaxSettings(mInSettings == null ? mOutSettings : mInSettings.update(mOutSettings));
        Fax2MailApp.getInstance().writeProperties();
        return true;
    }

    @Override
    public void onPrepareHeaders(HttpUrlConnectionWrapper conMan) {
        if (mInSettings != null) {
            // Email fields follow maxMails: with maxMails 2, only Email1 and Email2 are sent. PDF
            // carries the document type's ordinal, SMS is "1" or "0", and CanUpdate is "true" or
            // "false".
            conMan.setQueryProperty("doupd",  Integer.toString(mInSettings.getDoupd().intValue()));
            if (mInSettings.getMaxMails().intValue() > 0) conMan.setQueryProperty("Email1",  mInSettings.getEmail1());
            if (mInSettings.getMaxMails().intValue() > 1) conMan.setQueryProperty("Email2",  mInSettings.getEmail2());
            if (mInSettings.getMaxMails().intValue() > 2) conMan.setQueryProperty("Email3",  mInSettings.getEmail3());
            conMan.setQueryProperty("PDF",  Integer.toString(mInSettings.getDocType().ordinal()));
            conMan.setQueryProperty("SMS",  mInSettings.isToNotifyBySMS() ? "1" : "0");
            conMan.setQueryProperty("CanUpdate", Boolean.toString(mInSettings.canUpdate()));
        }
    }

    @Override
    public void onPrepareConnection(HttpUrlConnectionWrapper conMang) {
        
    }
    
    /**
     * Null until a reply has been parsed.
     */
    public FaxSettings getOutSettings() {
        return mOutSettings;
    }

}
