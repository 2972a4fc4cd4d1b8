/*
 * Exercises the settings screen against the fax service. Edits are saved, survive an app restart
 * and are read back both on screen and through FaxSettingsTransaction, and signing out leaves no
 * saved credentials. Opening the screen and saving each start a transaction that shows a progress
 * dialog. Each such step is therefore wrapped in answered, which notes the latest dialog before
 * the action and waits for the transaction's dialog after it.
 */
package com.galravo.fax2mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galravo.StubbedApp;
import com.galravo.fax2mail.Data.FaxSettings;
import com.galravo.fax2mail.Protocol.FaxSettingsTransaction;
import com.galravo.fax2mail.UI.LoginActivity;
import com.galravo.fax2mail.UI.MainActivity;
import com.galravo.fax2mail.UI.SettingsActivity;

import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends StubbedApp {

	/**
	 * Runs the action, then waits until the transaction it starts on the settings screen has shown
	 * and removed its progress dialog (Robolectric's removeDialog forgets a dialog without closing it).
	 */
	private static SettingsActivity answered(Supplier<SettingsActivity> action) {
		// The dialog that was latest before the action, so the wait can tell the new progress
		// dialog from an older one.
		final Dialog before = ShadowDialog.getLatestDialog();
		final SettingsActivity settings = action.get();
		waitForAnswer(settings, before);
		return settings;
	}

	private static EditText email(SettingsActivity settings, int id) {
		return (EditText) settings.findViewById(id);
	}

	@Test
	public void editedSettingsAreHeldByTheServiceAndShownAfterRestart() {
		final MainActivity main = loginToMain("alice", "alice123");
		// Drawer position 3 opens the settings screen.
		main.onItemClick(null, null, 3, 3);
		final SettingsActivity settings = answered(() -> next(main, SettingsActivity.class));
		email(settings, R.id.st_et_email1).setText("one@example.com");
		email(settings, R.id.st_et_email3).setText("three@example.com");
		((RadioGroup) settings.findViewById(R.id.st_rg_doc_type)).check(R.id.st_rb_pdf);
		((CheckBox) settings.findViewById(R.id.st_chb_sms)).setChecked(true);
		// Save runs its own transaction and is waited for the same way.
		answered(() -> {
			settings.findViewById(R.id.st_btn_save).performClick();
			return settings;
		});

		restartApp();
		// A local change to email2 after the restart must not show up: the reopened screen
		// displays what the service returns, and email2 was never saved there.
		app.getProperties().getFaxSettings().setEmail2("two@example.com");
		final SettingsActivity reopened = answered(() -> Robolectric.buildActivity(SettingsActivity.class).setup().get());
		assertEquals("one@example.com", email(reopened, R.id.st_et_email1).getText().toString());
		assertEquals("three@example.com", email(reopened, R.id.st_et_email3).getText().toString());
		assertEquals("", email(reopened, R.id.st_et_email2).getText().toString());
		assertTrue(((RadioButton) reopened.findViewById(R.id.st_rb_pdf)).isChecked());
		assertTrue(((CheckBox) reopened.findViewById(R.id.st_chb_sms)).isChecked());

		// A transaction outside the screen reads back the values the service now holds.
		final FaxSettingsTransaction held = new FaxSettingsTransaction(null, new FaxSettings());
		held.connect(false);
		assertEquals("three@example.com", held.getOutSettings().getEmail3());
		assertEquals(FaxSettings.OutputDocType.PDF, held.getOutSettings().getDocType());
		// With null settings the transaction is expected to finish without an exception.
		final FaxSettingsTransaction fetched = new FaxSettingsTransaction(null, null);
		fetched.connect(false);
		assertNull(fetched.getCurrentException());
	}

	@Test
	public void signOutLeavesNoSavedCredentials() {
		// Credentials are saved at login, so that signing out has something to remove.
		app.getProperties().setSaveCredentials(true);
		loginToMain("bob", "bob123");
		assertEquals("bob", app.getProperties().getCredentials().getUserName());
		final SettingsActivity settings = answered(() -> Robolectric.buildActivity(SettingsActivity.class).setup().get());
		settings.findViewById(R.id.st_btn_sign_out).performClick();

		final LoginActivity login = next(settings, LoginActivity.class);
		// The login form opened by sign-out starts with an empty user name.
		assertEquals("", ((EditText) login.findViewById(R.id.sign_in_et_username)).getText().toString());
		restartApp();
		// After the restart no user name is stored.
		assertNull(app.getProperties().getCredentials().getUserName());
	}
}
