/*
 * Exercises LoginActivity against the service's accounts. A good login records the session and
 * opens main, and each failure code shows its own dialog while the form stays open. A saved
 * password refills the form after restartApp until the box is unticked. An expired session is
 * renewed by logging in again without any error dialog. Setting the agreement as confirmed makes
 * HomeActivityOld forward straight to LoginActivity.
 */
package com.galravo.fax2mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galravo.StubbedApp;
import com.galravo.fax2mail.Protocol.LoginTransaction;
import com.galravo.fax2mail.Protocol.ResponseError;
import com.galravo.fax2mail.UI.FaxListActivity;
import com.galravo.fax2mail.UI.HomeActivityOld;
import com.galravo.fax2mail.UI.LoginActivity;
import com.galravo.fax2mail.UI.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends StubbedApp {

	@Test
	public void goodLoginKeepsTheServiceStatusAndOpensMain() {
		loginToMain("alice", "alice123");
		// A good login leaves a non-empty session id and a service status whose isOut is true.
		assertFalse(app.getServiceStatus().getSid().isEmpty());
		assertTrue(app.getServiceStatus().getFaxServiceStatus().isOut());
		assertTrue(app.isLoggedIn());
	}

	@Test
	public void eachLoginErrorShowsItsDialogAndKeepsTheForm() {
		app.getProperties().setAgreementConfirmed(true);
		LoginActivity login = next(Robolectric.buildActivity(HomeActivityOld.class).setup().get(), LoginActivity.class);
		// Accounts and messages are paired by index: a wrong password for alice, then carol, dave
		// and erin, expected to get the blocked, no-service and unavailable messages.
		String[][] accounts = {{"alice", "wrong"}, {"carol", "carol123"}, {"dave", "dave123"}, {"erin", "erin123"}};
		int[] messages = {R.string.login_dialog_message_incorrect_username_password, R.string.login_dialog_message_account_blocked,
				R.string.login_dialog_message_no_service, R.string.login_dialog_message_service_unavailable};
		for (int i = 0; i < accounts.length; i++) {
			submitLogin(login, accounts[i][0], accounts[i][1]);
			// The account name is the failure message, so a mismatch shows which case broke.
			assertEquals(accounts[i][0], login.getString(messages[i]), dialogText());
			assertFalse(login.isFinishing());
			// The dialog's left button closes it before the next attempt.
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_leftButton).performClick();
		}
		// No stub account answers another code: hand one to the callback as the transaction would.
		login.onConnectionError(new LoginTransaction(login), new ResponseError(9), null);
		// Code 9 has no message of its own and falls back to the unknown-error text.
		assertEquals(login.getString(R.string.DIALOG_MESSAGE_UNKNOWN_ERROR), dialogText());
		assertFalse(login.isFinishing());
	}

	@Test
	public void savedPasswordFillsTheFormAfterRestartAndUntickedClearsIt() {
		app.getProperties().setAgreementConfirmed(true);
		LoginActivity login = next(Robolectric.buildActivity(HomeActivityOld.class).setup().get(), LoginActivity.class);
		((CheckBox) login.findViewById(R.id.login_chb_save_password)).setChecked(true);
		submitLogin(login, "alice", "alice123");
		// With Save password ticked, a good login finishes the login screen.
		assertTrue(login.isFinishing());

		login = openLoginAfterRestart();
		assertEquals("alice", text(login, R.id.sign_in_et_username));
		assertEquals("alice123", text(login, R.id.sign_in_et_password));
		CheckBox save = login.findViewById(R.id.login_chb_save_password);
		assertTrue(save.isChecked());
		save.setChecked(false);
		// The form is still filled; logging in with the box unticked must forget the saved
		// credentials.
		login.findViewById(R.id.login_btn_login).performClick();
		waitFor(login::isFinishing);

		login = openLoginAfterRestart();
		assertEquals("", text(login, R.id.sign_in_et_username));
		assertEquals("", text(login, R.id.sign_in_et_password));
	}

	@Test
	public void expiredSessionLogsInAgainAndTheListStillLoads() {
		MainActivity main = loginToMain("bob", "bob123");
		final String oldSid = app.getServiceStatus().getSid();
		// After expireSessions the old sid must be replaced, which only a re-login can do.
		sStub.expireSessions();
		ListView items = main.findViewById(R.id.home_list_drawer);
		shadowOf(items).performItemClick(1);
		final FaxListActivity list = next(main, FaxListActivity.class);
		// A new session comes only from the re-login; the list's answer then removes the progress
		// dialog (the shadow's removeDialog forgets it without hiding it), and no error dialog shows.
		waitFor(() -> !oldSid.equals(app.getServiceStatus().getSid()) && shadowOf(list).getDialogById(0) == null);
		// The latest dialog is still the please-wait one, so no error dialog was shown after it.
		assertEquals(list.getString(R.string.please_wait),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_body_text)).getText().toString());
	}

	/**
	 * Relies on the agreement having been confirmed earlier in the test, so that Home forwards to
	 * Login.
	 */
	private LoginActivity openLoginAfterRestart() {
		restartApp();
		return next(Robolectric.buildActivity(HomeActivityOld.class).setup().get(), LoginActivity.class);
	}

}
