package com.galravo.fax2mail.Protocol;

import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class ReLoginLogic {
	/**
	 * Performs an automatic re-login by running a new login transaction.
	 * @return true if re-login was done successfully
	 * @throws Exception if called for a login transaction or if the login fails
	 */
	public static boolean executeReLoginLogic(AbstractTransaction failedTransaction) throws Exception{ 
		// Stops a failed login from starting another login, which would recurse.
		if(failedTransaction instanceof LoginTransaction)
			throw new Exception("Received Login upon Login transaction");
		
		VayoLog.log(Level.INFO, "Performing auto login upon ##LOGIN## flag");
		
		// There is no listener. The outcome is read from the transaction's response error
		// afterwards.
		final LoginTransaction loginTransaction = new LoginTransaction(null);
		loginTransaction.connect(false);
		
		// A missing response error counts as a failed re-login.
		return ((loginTransaction.getResponceError() != null) && 
				!loginTransaction.getResponceError().isAnError());
	}
}
