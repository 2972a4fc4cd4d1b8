/*
 * Shared base for the app's screens. setContentView wires up a navigation drawer that stays locked
 * closed. showExitDialog asks the user to confirm before finishing the activity.
 * showDialogForResponse turns local connection and parsing error codes into error dialogs. It
 * stores a click callback in mOnClickCallback, which onCreateDialog reads when it builds those
 * dialogs, so the callback must be set before the dialog is created.
 */
package com.galravo.fax2mail.UI;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import com.galravo.Fax2MailApp;
import com.galravo.UI.Activities.CustomDialog;
import com.galravo.fax2mail.Protocol.ProtocolErrorCodes;
import com.galravo.fax2mail.Protocol.ResponseError;
import com.galravo.fax2mail.R;

public abstract class DecoratorActivity
		extends com.galravo.UI.Activities.DecoratorActivity<Fax2MailApp>
		implements ProtocolErrorCodes {
	
	/**
	 * Dialog ids for the two local error dialogs. Subclasses must pick ids that differ from these.
	 */
	protected final int DIALOG_CONNECTION_ERROR = 100;
    protected final int DIALOG_PROTOCOL_EXCEPTION = 101;

    /**
     * Written by showDialogForResponse and read by onCreateDialog. Null means the OK button only
     * dismisses the dialog.
     */
    private DialogInterface.OnClickListener mOnClickCallback = null;

    protected DrawerLayout mDrawerLayout = null;
    protected ListView mDrawerList = null;
    protected ListView mDrawerList2 = null;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every layout passed here must contain drawer_layout, or the calls that follow fail.
        // Either drawer list is null if its view is absent.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Locked closed, so the drawer cannot be swiped open.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerLayout.setScrimColor(getResources().getColor(R.color.drawerScrimColor));
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.FILL_HORIZONTAL);
        mDrawerList = (ListView) findViewById(R.id.list_drawer);
        mDrawerList2 = (ListView) findViewById(R.id.list_drawer2);
    }

	protected void showExitDialog() {
		// This dialog is built and shown directly, not through an id, so it is rebuilt on every
		// call.
		new CustomDialog.Builder()
			.setBodyTextViewData(R.string.new_fax_dialog_message_exit)
			.setPositiveButtonData(R.string.OK)
			.setNegativeButtonData(R.string.Cancel)
			.setClickListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button finishes the activity. Both buttons dismiss the
					// dialog.
					if(which == DialogInterface.BUTTON_POSITIVE)
						DecoratorActivity.this.finish();
					dialog.dismiss();
				}
			})
			.build(this)
			.show();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_CONNECTION_ERROR:
				return new CustomDialog.Builder(id)
						.setTitleTextViewData(R.string.DIALOG_TITLE_CRITICAL_ERROR)
						.setBodyTextViewData(R.string.DIALOG_MESSAGE_CONNECTION_PROBLEM)
						.setPositiveButtonData(R.string.OK)
						.setCancelable(false)
						.setClickListener(
                                mOnClickCallback == null ?
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.dismiss();
                                            }
                                        } :
                                mOnClickCallback).build(this);

            // Shows the same message as the connection error, but under its own id.
            case DIALOG_PROTOCOL_EXCEPTION:
                return new CustomDialog.Builder(id)
                        .setTitleTextViewData(R.string.DIALOG_TITLE_CRITICAL_ERROR)
                        .setBodyTextViewData(R.string.DIALOG_MESSAGE_CONNECTION_PROBLEM)
                        .setPositiveButtonData(R.string.OK)
                        .setCancelable(false)
                        .setClickListener(
                                mOnClickCallback == null ?
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.dismiss();
                                            }
                                        } :
                                        mOnClickCallback).build(this);

			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Passes a null callback, so the error dialogs fall back to a plain dismiss.
	 */
	protected boolean showDialogForResponse(final ResponseError responseError) {
		return showDialogForResponse(responseError,
                null);
	}

    protected boolean showDialogForResponse(final ResponseError responseError,
                                            DialogInterface.OnClickListener inOnClickCallback) {
        // The callback is stored even when no dialog is shown, so it stays in place for the next
        // dialog onCreateDialog builds.
        mOnClickCallback = inOnClickCallback;
        // Connection and retransmit errors show the connection dialog, a parsing error the protocol dialog. Returning true
        // means a dialog was shown.
        switch (responseError.getErrorCode()) {
            case LOCAL_CONNECTION_ERROR:
            case LOCAL_ERROR_MAX_RETRANSMIT_TIMES_EXCEEDED:
                showCustomDialog(DIALOG_CONNECTION_ERROR);
                return true;

            case LOCAL_ERROR_CODE_PARSING_ERROR:
                showCustomDialog(DIALOG_PROTOCOL_EXCEPTION);
                return true;

            default:
                // other error codes are left to the caller
                return false;
        }
    }
}
