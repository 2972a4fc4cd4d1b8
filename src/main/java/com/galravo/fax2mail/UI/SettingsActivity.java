/*
 * Shows the stored fax settings at once, then asks the service for fresh ones. Every transaction
 * reports back through the IConnection callbacks, which close the wait dialog. They then either
 * redraw from the stored settings or, after sign-out, open the login screen.
 */
package com.galravo.fax2mail.UI;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.galravo.fax2mail.Data.FaxSettings;
import com.galravo.fax2mail.Protocol.AbstractTransaction;
import com.galravo.fax2mail.Protocol.FaxSettingsTransaction;
import com.galravo.fax2mail.Protocol.ResponseError;
import com.galravo.fax2mail.Protocol.SignOutTransaction;
import com.galravo.fax2mail.R;

/**
 * The account's fax settings: shows the stored ones, refreshes them from the service, saves the
 * user's edits, and signs out back to the login form.
 */
public class SettingsActivity extends DecoratorActivity implements AbstractTransaction.IConnection<AbstractTransaction> {

	/**
	 * Indexes 0 to 2 match Email1 to Email3, both in showSettings and in the save handler.
	 */
	private EditText[] mEmails = null;
	private RadioGroup mDocType = null;
	private CheckBox mSms = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		mHeaderText.setText(R.string.settings_title);

		mEmails = new EditText[] {
			(EditText) findViewById(R.id.st_et_email1),
			(EditText) findViewById(R.id.st_et_email2),
			(EditText) findViewById(R.id.st_et_email3)
		};
		mDocType = (RadioGroup) findViewById(R.id.st_rg_doc_type);
		mSms = (CheckBox) findViewById(R.id.st_chb_sms);

		findViewById(R.id.st_btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edits go on a copy, so the stored settings change only with the service's answer.
				final FaxSettings settings = new FaxSettings().update(getMyApplication().getProperties().getFaxSettings());
				settings.setEmail1(mEmails[0].getText().toString());
				settings.setEmail2(mEmails[1].getText().toString());
				settings.setEmail3(mEmails[2].getText().toString());
				// Any checked id other than the PDF button, including -1 when none is checked,
				// saves TIFF.
				settings.setDocType(mDocType.getCheckedRadioButtonId() == R.id.st_rb_pdf ?
						FaxSettings.OutputDocType.PDF : FaxSettings.OutputDocType.TIFF);
				settings.setIsToNotifyBySMS(mSms.isChecked());
				settings.setDoupd(true);
				// Its answer arrives in onConnectionEnd, which redraws from the stored settings.
				new FaxSettingsTransaction(SettingsActivity.this, settings).connect();
			}
		});

		findViewById(R.id.st_btn_sign_out).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SignOutTransaction(SettingsActivity.this).connect();
			}
		});

		// The stored values are shown first, so the form is filled while the refresh below is in
		// flight.
		showSettings(getMyApplication().getProperties().getFaxSettings());
		new FaxSettingsTransaction(this).connect();
	}

	private void showSettings(FaxSettings settings) {
		final String[] emails = {settings.getEmail1(), settings.getEmail2(), settings.getEmail3()};
		for (int i = 0; i < mEmails.length; i++) {
			mEmails[i].setText(emails[i]);
			// A field past getMaxMails is hidden but still gets the stored text, and saving reads
			// all three fields, so a hidden address goes into the saved copy unchanged.
			mEmails[i].setVisibility(i < settings.getMaxMails() ? View.VISIBLE : View.GONE);
		}
		// Any type other than PDF checks the TIFF button.
		mDocType.check(settings.getDocType() == FaxSettings.OutputDocType.PDF ? R.id.st_rb_pdf : R.id.st_rb_tiff);
		mSms.setChecked(settings.isToNotifyBySMS());
	}

	@Override
	public void onConnectionStart(AbstractTransaction transaction) {
		showCustomDialog(DIALOG_PLEASE_WAIT);
	}

	@Override
	public void onConnectionEnd(AbstractTransaction transaction) {
		removeCustomDialog(DIALOG_PLEASE_WAIT);
		// Sign-out clears the logged-in flag before opening the login form; finish removes this
		// screen, so Back cannot return to it.
		if (transaction instanceof SignOutTransaction) {
			getMyApplication().setLoggedIn(false);
			startActivity(getMyApplication().composeLoginFromIntent());
			finish();
		} else {
			// The transaction has stored the service's answer.
			showSettings(getMyApplication().getProperties().getFaxSettings());
		}
	}

	@Override
	public void onConnectionError(AbstractTransaction transaction, ResponseError errorData, Exception ex) {
		removeCustomDialog(DIALOG_PLEASE_WAIT);
		// The generic error dialog appears only when showDialogForResponse reports that it handled
		// nothing; ex itself is not shown.
		if (!showDialogForResponse(errorData))
			showCustomDialog(DIALOG_UNKNOWN_ERROR);
	}

	@Override
	public void onConnectionAborted(AbstractTransaction transaction) {
		// An abort only closes the wait dialog; the fields keep what they showed.
		removeCustomDialog(DIALOG_PLEASE_WAIT);
	}
}
