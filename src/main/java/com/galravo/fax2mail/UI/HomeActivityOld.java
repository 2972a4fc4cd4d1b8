/*
 * Blocks the app until the user has accepted the service agreement, then hands off to login. A
 * stored confirmation flag skips straight to login; otherwise the agreement text is fetched with
 * an AgreementTransaction whose callbacks are this activity's own IConnection methods. Agreeing
 * saves the flag and opens LoginActivity. When login returns, MainActivity is started only on
 * RESULT_OK, and this screen finishes in every case.
 */
package com.galravo.fax2mail.UI;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galravo.UI.Activities.CustomDialog;
import com.galravo.fax2mail.Protocol.AbstractTransaction;
import com.galravo.fax2mail.Protocol.AgreementTransaction;
import com.galravo.fax2mail.Protocol.ResponseError;
import com.galravo.fax2mail.R;

public class HomeActivityOld extends DecoratorActivity implements AbstractTransaction.IConnection<AgreementTransaction> {
    
    public static final String EXTRA_FINISH = "EXTRA_FINISH";
    private static final int ACTIVITY_REQUEST_LOGIN = 100;

    private TextView tv_agreementText = null;
    private Button btn_agree = null;

    @SuppressWarnings("unused")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before setContentView, so a user who has already agreed never sees the agreement
        // layout.
        if (getMyApplication().getProperties().isAgreementConfirmed()) {
            startLoginForm();
            return;
        }

        setContentView(R.layout.agreement);

        tv_agreementText = (TextView) findViewById(R.id.agreement_tv);
        btn_agree = (Button) findViewById(R.id.agreement_btn_agree);

        // Stays disabled until onConnectionEnd fills in the text, so the user cannot agree before
        // any text has loaded.
        btn_agree.setEnabled(false);

        btn_agree.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The flag is written before login starts, so the next launch skips the agreement
                // even if login fails.
                getMyApplication().getProperties().setAgreementConfirmed(true);
                getMyApplication().writeProperties();
                startLoginForm();
            }
        });

        new AgreementTransaction(this).retrieveAgreement();
    }

    private void startLoginForm() {
        startActivityForResult(new Intent(this, LoginActivity.class), ACTIVITY_REQUEST_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful login opens the main screen; FLAG_ACTIVITY_CLEAR_TOP clears activities
        // above an existing MainActivity instance.
        if (requestCode == ACTIVITY_REQUEST_LOGIN && resultCode == RESULT_OK) {
            final Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
        }

        // Runs for any result, including a cancelled login, so this screen never stays below the
        // next one.
        finish();
    }

    public void onConnectionStart(AgreementTransaction connection) {
        // The please-wait dialog brackets the request, and every callback below removes it.
        showCustomDialog(DIALOG_PLEASE_WAIT);
    }

    public void onConnectionEnd(AgreementTransaction connection) {
        removeCustomDialog(DIALOG_PLEASE_WAIT);
        // The text is set first and the button enabled after it, matching the disabled state set
        // in onCreate.
        tv_agreementText.setText(connection.getAgreementText());
        btn_agree.setEnabled(true);
    }

    public void onConnectionError(AgreementTransaction connection, ResponseError response, Exception e) {
        removeCustomDialog(DIALOG_PLEASE_WAIT);

        new CustomDialog.Builder()
                .setBodyTextViewData(R.string.agreement_unable_to_retrieve_text)
                .setPositiveButtonData(R.string.agreement_try_again)
                .setNegativeButtonData(R.string.agreement_exit)
                .setClickListener(new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface di, int which) {
                        di.dismiss();

                        // BUTTON1 is the positive "try again" button and starts a fresh
                        // transaction; any other button closes the screen.
                        if (which == DialogInterface.BUTTON1) {
                            new AgreementTransaction(HomeActivityOld.this).retrieveAgreement();
                        } else {
                            finish();
                        }
                    }
                })
                .build(HomeActivityOld.this)
                .show();
    }

    /**
     * An aborted fetch leaves no text to agree to, so the screen closes.
     */
    public void onConnectionAborted(AgreementTransaction connection) {
    	removeCustomDialog(DIALOG_PLEASE_WAIT);
        finish();
    }
}
