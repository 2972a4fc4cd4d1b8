/*
 * Base screen for signing in. onCreate fills the username and password fields from the stored
 * credentials and links the save-credentials checkbox to the stored setting, saving each change at
 * once. The login button stores the typed values as session credentials and starts a
 * LoginTransaction, with this activity as its IConnection callback. Subclasses supply the callback
 * methods, which can show the dialogs that onCreateDialog builds for each login outcome. The
 * activity result stays RESULT_CANCELED unless a subclass changes it.
 */
package com.galravo.fax2mail.UI;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.galravo.UI.Activities.CustomDialog;
import com.galravo.fax2mail.Data.Credentials;
import com.galravo.fax2mail.Protocol.AbstractTransaction;
import com.galravo.fax2mail.Protocol.LoginTransaction;
import com.galravo.fax2mail.R;

/**
 * Base class for login activity.
 */
public abstract class CredentialsLoginActivity
		extends DecoratorActivity
        implements AbstractTransaction.IConnection<LoginTransaction> {

	protected EditText mET_userName = null;
	protected EditText mET_password = null;
	
	protected CheckBox mChb_SaveCredentials = null;

	/**
	 * The ids 1000 to 1004 do not overlap the parent's 100 and 101, so the parent's dialogs are
	 * still reached through the default branch.
	 */
	protected final int DIALOG_INCORRECT_USERNAME_PASSWORD = 1000;
	protected final int DIALOG_BLOCKED = 1001;
	protected final int DIALOG_NO_SERVICE = 1002;
	protected final int DIALOG_NOT_AVAILABLE = 1003;
	protected final int DIALOG_UNKNOWN_ERROR = 1004;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is set first, so leaving the screen without a successful login reports
		// cancellation.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.sign_in_login);
		// The stored credentials object is used without a null check, so it must exist even before
		// the first login.
		final Credentials credentials = getMyApplication().getProperties().getCredentials();
		if (mHeader != null) mHeader.setVisibility(View.GONE);
		mET_userName = (EditText) findViewById(R.id.sign_in_et_username);
		mET_userName.setText(credentials.getUserName());
		mET_password = (EditText) findViewById(R.id.sign_in_et_password);
		mET_password.setText(credentials.getPassword());

		mChb_SaveCredentials = (CheckBox) findViewById(R.id.login_chb_save_password);
		// The listener is attached after the initial setChecked, so loading the saved state does
		// not trigger a write.
		mChb_SaveCredentials.setChecked(getMyApplication().getProperties().isToSaveCredentials());
		mChb_SaveCredentials.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Properties are written only when the value really changes, avoiding a redundant
				// save.
				if(getMyApplication().getProperties().isToSaveCredentials() != isChecked) {
					getMyApplication().getProperties().setSaveCredentials(isChecked);
					getMyApplication().writeProperties();
				}
			}
		});

		findViewById(R.id.login_tv_forgot_password).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});

		findViewById(R.id.login_tv_new_user).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(CredentialsLoginActivity.this, RegistrationActivity.class));
			}
		});

		findViewById(R.id.login_btn_login).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mET_userName.setCursorVisible(true);
				mET_userName.moveCursorToVisibleOffset();

				// The session credentials are replaced with the current field text before the
				// transaction starts. Empty fields give empty strings, not null.
				getMyApplication().setSessionCredentials(
						new Credentials(mET_userName.getText().toString(), mET_password.getText().toString()));
				(new LoginTransaction(CredentialsLoginActivity.this)).connect();
			}
		});
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each login dialog has one OK button that only dismisses it.
		switch (id) {
		case DIALOG_INCORRECT_USERNAME_PASSWORD:
			return new CustomDialog.Builder(id)
					.setTitleTextViewData(R.string.DIALOG_TITLE_WARNING)
					.setBodyTextViewData(R.string.login_dialog_message_incorrect_username_password)
					.setPositiveButtonData(R.string.OK)					
					.setClickListener(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).build(this);

		case DIALOG_BLOCKED:
			return new CustomDialog.Builder(id)
					.setTitleTextViewData(R.string.DIALOG_TITLE_WARNING)
					.setBodyTextViewData(R.string.login_dialog_message_account_blocked)
					.setPositiveButtonData(R.string.OK)
					.setClickListener(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).build(this);

		case DIALOG_NO_SERVICE:
			return new CustomDialog.Builder(id)
					.setTitleTextViewData(R.string.DIALOG_TITLE_WARNING)
					.setBodyTextViewData(R.string.login_dialog_message_no_service)
					.setPositiveButtonData(R.string.OK)
					.setClickListener(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).build(this);

		case DIALOG_NOT_AVAILABLE:
			return new CustomDialog.Builder(id)
					.setTitleTextViewData(R.string.DIALOG_TITLE_WARNING)
					.setBodyTextViewData(R.string.login_dialog_message_service_unavailable)
					.setPositiveButtonData(R.string.OK)
					.setClickListener(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).build(this);
			
		// Unknown errors use the critical-error title, while the other login outcomes use the
		// warning title.
		case DIALOG_UNKNOWN_ERROR:
			return new CustomDialog.Builder(id)
					.setTitleTextViewData(R.string.DIALOG_TITLE_CRITICAL_ERROR)
					.setBodyTextViewData(R.string.DIALOG_MESSAGE_UNKNOWN_ERROR)
					.setPositiveButtonData(R.string.OK)
					.setClickListener(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).build(this);

		default:
			// Ids not handled here, such as the connection and protocol dialogs, go to the parent
			// class.
			return super.onCreateDialog(id);
		}
	}
	
}
