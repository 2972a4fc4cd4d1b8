/*
 * Signs the user out by clearing the session credentials and saving the app properties. The
 * connect override does this itself and at once tells iConnection the transaction has ended,
 * without calling the base connect. onProcessResponse clears them too, but only when the reply is
 * HTTP 200.
 */
package com.galravo.fax2mail.Protocol;

import com.galravo.Fax2MailApp;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.ProtocolException;

import java.net.HttpURLConnection;

public class SignOutTransaction extends AbstractTransaction {
	public SignOutTransaction(IConnection inIConnection) {
		super("mobileapp", "logout.asp", inIConnection);
	}

	@Override
	public void onPrepareConnection(
			HttpUrlConnectionWrapper inHttpUrlConnectionWrapper) {
		
	}

	@Override
	public void onPrepareHeaders(
			HttpUrlConnectionWrapper inHttpUrlConnectionWrapper) {
		
	}

	@Override
	public boolean onProcessResponse(
			HttpUrlConnectionWrapper inHttpUrlConnectionWrapper)
			throws ProtocolException {
		// Credentials are cleared only on HTTP 200. Any response still returns true.
		if(inHttpUrlConnectionWrapper.getResponseCode() == HttpURLConnection.HTTP_OK) {
			Fax2MailApp.getInstance().setSessionCredentials(null);
			Fax2MailApp.getInstance().writeProperties();
		}

		return true;
	}
	
	@Override
	public void connect(boolean inIsToEstablishSeparateAsyncConnection) {
		// Clearing and saving happen before onConnectionEnd, so the callback already sees the
		// signed-out state.
		Fax2MailApp.getInstance().setSessionCredentials(null);
		Fax2MailApp.getInstance().writeProperties();
		iConnection.onConnectionEnd(this);
	}

}
