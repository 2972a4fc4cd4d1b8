/*
 * Logs in with the app's session credentials, sent as username and password query values, and
 * reads a JSON reply. The reply is parsed first as a ResponseError. Without an error it is parsed
 * again as ServiceStatus and stored in the app; ReLoginLogic judges success through the stored
 * error.
 */
package com.galravo.fax2mail.Protocol;

import com.google.gson.Gson;
import com.galravo.Fax2MailApp;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.ProtocolException;
import com.galravo.fax2mail.Data.Credentials;
import com.galravo.fax2mail.Data.ServiceStatus;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class LoginTransaction extends AbstractTransaction {
	public static final int ERROR_CODE_BAD_USERNAME_PASSWORD = 1;
	public static final int ERROR_CODE_BLOCKED = 2;
	public static final int ERROR_CODE_NO_SERVICE = 3;
	public static final int ERROR_CODE_NOT_AVAILABLE = 4;
	
	
	public LoginTransaction(IConnection connectionResultListener) {
		super("mobileapp", "mobilelogin.asp", connectionResultListener);
	}



	@Override
	public void onPrepareHeaders(HttpUrlConnectionWrapper connection) {
		
		Credentials credentials = Fax2MailApp.getInstance().getSessionCredentials();

		connection.setQueryProperty("username", credentials.getUserName());
		connection.setQueryProperty("password", credentials.getPassword());
	}

	@Override
	public boolean onProcessResponse(HttpUrlConnectionWrapper connection) throws ProtocolException {
		// handling response
		try {
			final String sJSONResponce = new String(connection.getInputBuffer(), "UTF-8");
			
			mResponceError = new Gson().fromJson(sJSONResponce, ResponseError.class);
			
			if(!mResponceError.isAnError()){ // if everything is just fine
				Fax2MailApp.getInstance().setServiceStatus(new Gson().fromJson(sJSONResponce, ServiceStatus.class));
			}else{ /* if not */
				// A server code above zero is reported as a server error. Any other error code,
				// which getErrorCode turns into the parsing-error value, counts as local.
				if(mResponceError.getErrorCode() > 0)
					throw new Exception("Server respond with error: " + mResponceError);
				else
					throw new Exception("Local error raised: " + mResponceError);
			}
				
			return true;
		} catch (Exception e) {
			// Every failure here, parse errors and the errors thrown above alike, is logged and
			// rethrown wrapped in ProtocolException.
			VayoLog.log(Level.SEVERE, "Unable to parse responce status marked as valid", e);
			throw new ProtocolException(e);
		}
	}


	@Override
	public void onPrepareConnection(HttpUrlConnectionWrapper connection) {
	}
	

}
