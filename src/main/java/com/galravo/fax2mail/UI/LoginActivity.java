/*
 * Handles the login transaction's callbacks on top of CredentialsLoginActivity's form. On success
 * it saves or clears the stored credentials according to the save checkbox, marks the session as
 * logged in and returns RESULT_OK. On error it shows a dialog chosen from the server's error code.
 */
package com.galravo.fax2mail.UI;

import com.galravo.fax2mail.Data.Credentials;
import com.galravo.fax2mail.Protocol.LoginTransaction;
import com.galravo.fax2mail.Protocol.ResponseError;

public class LoginActivity extends CredentialsLoginActivity {

    public static String EXTRA_RE_LOGIN = "EXTRA_RE_LOGIN";

    public void onConnectionStart(LoginTransaction transaction) {
        showCustomDialog(DIALOG_PLEASE_WAIT);
    }

    public void onConnectionEnd(LoginTransaction transaction) {
        removeCustomDialog(DIALOG_PLEASE_WAIT);

        // A checked box stores the session credentials; an unchecked box replaces any saved
        // credentials with an empty Credentials object.
        if (mChb_SaveCredentials.isChecked()) {
            getMyApplication().getProperties().setSaveCredentials(true);
            getMyApplication().getProperties().setCredentials(getMyApplication().getSessionCredentials());
        } else {
            getMyApplication().getProperties().setSaveCredentials(false);
            getMyApplication().getProperties().setCredentials(new Credentials());
        }

        // Properties are written once after either branch, before the caller is told of success.
        getMyApplication().writeProperties();
        getMyApplication().setLoggedIn(true);
        setResult(RESULT_OK);
        finish();
    }

    public void onConnectionError(LoginTransaction transaction, ResponseError response, Exception e) {
    	removeCustomDialog(DIALOG_PLEASE_WAIT);
    	// Generic responses are handled by showDialogForResponse first; true means it already
    	// showed a dialog, so no login-specific one is added.
    	if (showDialogForResponse(response)){
    		return;
    	}
        // map the server's login error code to its failure dialog
        switch (response.getErrorCode()) {
            case LoginTransaction.ERROR_CODE_BAD_USERNAME_PASSWORD:
                showCustomDialog(DIALOG_INCORRECT_USERNAME_PASSWORD);
                break;

            case LoginTransaction.ERROR_CODE_BLOCKED:
                showCustomDialog(DIALOG_BLOCKED);
                break;

            case LoginTransaction.ERROR_CODE_NO_SERVICE:
                showCustomDialog(DIALOG_NO_SERVICE);
                break;

            case LoginTransaction.ERROR_CODE_NOT_AVAILABLE:
                showCustomDialog(DIALOG_NOT_AVAILABLE);
                break;

            // Any code not listed above shows the unknown-error dialog.
            default:
                showCustomDialog(DIALOG_UNKNOWN_ERROR);
                break;
        }
    }

    /**
     * An abort only closes the wait dialog, so the form stays open for another try.
     */
    public void onConnectionAborted(final LoginTransaction connection) {
        removeCustomDialog(DIALOG_PLEASE_WAIT);
    }

}
