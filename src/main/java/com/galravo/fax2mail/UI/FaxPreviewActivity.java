/*
 * Shows a server-side fax preview page by page and lets the user approve sending, cancel it, or
 * edit the page in focus. onCreate reads the last sent-fax and check-fax results from the
 * application object and builds a list. The list's adapter creates one focusable ImageView per
 * page and loads its image through PreviewBitmapWorkerTask. A scroll listener keeps focus on the
 * most visible row, which serves as the selected page. Approve and cancel each run a
 * CheckFaxStatusTransaction whose callbacks switch the progress and result dialogs built in
 * onCreateDialog. Edit opens FaxEditActivity for the focused page, and a timer closes the screen
 * after twenty minutes unless onDestroy cancels it first.
 */
package com.galravo.fax2mail.UI;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.galravo.Syshelper.GoogleAnalytics.Event;
import com.galravo.Syshelper.GoogleAnalytics.TrackerFactory;
import com.galravo.UI.Activities.CustomDialog;
import com.galravo.fax2mail.Protocol.AbstractTransaction;
import com.galravo.fax2mail.Protocol.CheckFaxStatusTransaction;
import com.galravo.fax2mail.Protocol.ResponseError;
import com.galravo.fax2mail.R;
import com.galravo.utils.Utils;
import com.galravo.utils.VayoLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

public class FaxPreviewActivity extends DecoratorActivity {

    /**
     * Request code that onActivityResult matches to know an edit session returned.
     */
    private static final int ACTIVITY_REQUEST_EDIT_PAGE = 1;

    /**
     * Ids passed to showCustomDialog and removeCustomDialog and resolved in onCreateDialog.
     */
    private static final int DIALOG_WAITING_FOR_SENDING_APPROVE = 100;
    private static final int DIALOG_FAX_SENDING_APPROVED = 101;
    private static final int DIALOG_FAX_SENDING_APPROVING_FAILED = 102;
    private static final int DIALOG_WAITING_FOR_SENDING_CANCEL = 103;
    private static final int DIALOG_PLEASE_SELECT_FAX_PAGE = 104;


    /**
     * 1000 ms × 60 × 20 = 1,200,000 ms, which is twenty minutes.
     */
    private static final long FAX_PREVIEW_TIMEOUT = 1000 * 60 * 20;

    private ListView mFaxListView = null;

    /**
     * Fax id, check code and page count are copied once in onCreate; the adapter and the worker
     * tasks read them later.
     */
    private String mFaxId = null;
    private String mCode = null;
    private int mPageCount = 0;


    /**
     * Created only at the end of a successful onCreate, so it stays null when the screen exits
     * early.
     */
    private Timer mTimeoutTimer = null;

    private Random random = new Random(System.currentTimeMillis());

    private String[] mFileName = new String[]{"landscape.jpg", "fax_sample.png"};

    private FaxPreviewAdapter mFaxSurfaceAdapter = null;

    private Button mSendButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.fax_preview_description);
        // This screen needs a sent-fax result and a check result that reports the preview as
        // ready. If either is missing, it logs a warning and finishes at once.
        if (getMyApplication().getLastSentFaxResult() == null
                || getMyApplication().getLastCheckFaxResult() == null
                || !getMyApplication().getLastCheckFaxResult().isPreviewReady()) {
            //Something is wrong go back
            VayoLog.log(Level.WARNING, "In order to instantiate that form faxSetntResult and checkFaxResult must be ready for preview");
            finish();
            return;
        }

        // Read only after the checks above, so neither result is null here.
        mFaxId = getMyApplication().getLastSentFaxResult().getFaxID();
        mCode = getMyApplication().getLastCheckFaxResult().getCode();
        mPageCount = getMyApplication().getLastCheckFaxResult().getPageCount();
        setContentView(R.layout.fax_preview);
        mHeaderText.setText(R.string.fax_title);
        mFaxListView = (ListView) findViewById(R.id.fp_list);
        // No list selection is kept; the focused child stands for the chosen page instead.
        mFaxListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mFaxListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // Moves focus to the child that shows the most pixels, counting only focusable,
            // enabled and visible children, because the edit button acts on the focused child. For
            // example, if the top row shows 120 px and the next row 400 px, the second row gets
            // focus. If no child qualifies, mostVisibleId stays 0 and the first child is focused.
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (visibleItemCount == 0)
                    return; // shouldn't happen
                // set focus on "main" item (the one which is visible the most)
                Rect r = new Rect();
                int cnt = 0;
                int mostVisibleId = 0;
                int mostVisibleHeight = 0;
                for (cnt = 0; cnt < view.getChildCount(); cnt++) {
                    View child = view.getChildAt(cnt);
                    if (child != null && child.isFocusable()
                            && child.isEnabled()
                            && child.getVisibility() == View.VISIBLE) {
                        // Fills r with the part of the child that is on screen, in the child's own
                        // coordinates, so its height is how much of that row shows.
                        child.getLocalVisibleRect(r);
                        if (mostVisibleHeight < r.height()) {
                            mostVisibleId = cnt;
                            mostVisibleHeight = r.height();
                        }
                    }
                }
                view.getChildAt(mostVisibleId).requestFocus();
            }
        });
        // The adapter reference is kept so that onActivityResult can redraw every page after an
        // edit.
        mFaxListView.setAdapter(mFaxSurfaceAdapter = new FaxPreviewAdapter());
        mSendButton = (Button) findViewById(R.id.fp_btn_send);

        mSendButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Asks the server to approve sending. On start a progress dialog shows. On success
                // it is replaced by the approved dialog, whose OK returns RESULT_OK. On error the
                // failure dialog shows instead, and an abort only removes the progress dialog.
                new CheckFaxStatusTransaction(getMyApplication().getServiceStatus(), mFaxId, CheckFaxStatusTransaction.Action.APPROVE_FAX_SENDING,
                        new AbstractTransaction.IConnection<CheckFaxStatusTransaction>() {

                            public void onConnectionStart(CheckFaxStatusTransaction transaction) {
                                showCustomDialog(DIALOG_WAITING_FOR_SENDING_APPROVE);
                            }

                            public void onConnectionEnd(CheckFaxStatusTransaction transaction) {
                                removeCustomDialog(DIALOG_WAITING_FOR_SENDING_APPROVE);
                                showCustomDialog(DIALOG_FAX_SENDING_APPROVED);
                            }

                            public void onConnectionError(CheckFaxStatusTransaction transaction, ResponseError response, Exception e) {
                                removeCustomDialog(DIALOG_WAITING_FOR_SENDING_APPROVE);
                                showCustomDialog(DIALOG_FAX_SENDING_APPROVING_FAILED);
                            }

                            public void onConnectionAborted(CheckFaxStatusTransaction connection) {
                                removeCustomDialog(DIALOG_WAITING_FOR_SENDING_APPROVE);
                            }
                        }).connect();
            }
        });

        findViewById(R.id.fp_btn_cancel).setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // Asks the server to cancel sending. Both success and error set RESULT_CANCELED
                // and close the screen, so the user leaves whether or not the server confirmed; an
                // abort only removes the progress dialog and keeps the screen open.
                new CheckFaxStatusTransaction(getMyApplication().getServiceStatus(), mFaxId, CheckFaxStatusTransaction.Action.CANCEL_FAX_SENDING,
                        new AbstractTransaction.IConnection<CheckFaxStatusTransaction>() {

                            public void onConnectionStart(final CheckFaxStatusTransaction transaction) {
                                showCustomDialog(DIALOG_WAITING_FOR_SENDING_CANCEL);
                            }

                            public void onConnectionEnd(final CheckFaxStatusTransaction connection) {
                                removeCustomDialog(DIALOG_WAITING_FOR_SENDING_CANCEL);
                                setResult(RESULT_CANCELED);
                                finish();
                            }

                            public void onConnectionError(final CheckFaxStatusTransaction connection, final ResponseError response, final Exception e) {
                                removeCustomDialog(DIALOG_WAITING_FOR_SENDING_CANCEL);
                                setResult(RESULT_CANCELED);
                                finish();
                            }

                            public void onConnectionAborted(final CheckFaxStatusTransaction connection) {
                                removeCustomDialog(DIALOG_WAITING_FOR_SENDING_CANCEL);
                            }
                        }).connect();
            }
        });

        findViewById(R.id.fp_btn_edit).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // No focused row means no page has been chosen yet, so the user is told to pick
                // one.
                if (mFaxListView.getFocusedChild() == null) {
                    showCustomDialog(DIALOG_PLEASE_SELECT_FAX_PAGE);
                    return;
                }
                final Intent intent = new Intent(FaxPreviewActivity.this, FaxEditActivity.class);
                intent.setAction(Intent.ACTION_EDIT);
                // The data URI uses the fax scheme with the fax id, the check code and a page
                // number counted from 1. A row tagged 2 opens page 3. The id and code are read
                // again from the application object rather than from mFaxId and mCode.
                intent.setData(new Uri.Builder()
                        .scheme("fax")
                        .appendPath(getMyApplication().getLastSentFaxResult().getFaxID())
                        .appendPath(getMyApplication().getLastCheckFaxResult().getCode())
                        .appendPath(Integer.toString((Integer) mFaxListView.getFocusedChild().getTag(R.id.fax_preview_item_tag_id) + 1))
                        .build());
                startActivityForResult(intent, ACTIVITY_REQUEST_EDIT_PAGE);
            }
        });

        mTimeoutTimer = new Timer("FAX_PREVIEW_TIMEOUT");
        // The task runs on the Timer's own background thread once the timeout passes and closes
        // the activity from there.
        mTimeoutTimer.schedule(new TimerTask() {
            public void run() {
                finish();
            }
        }, FAX_PREVIEW_TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is null when onCreate returned early, so it is checked before cancelling.
        if (mTimeoutTimer != null) {
            mTimeoutTimer.cancel();
            // cancel stops the pending timeout, and purge drops the cancelled task from the queue.
            mTimeoutTimer.purge();
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Each known id builds a CustomDialog tagged with that id; unknown ids fall through to the
        // superclass.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_WAITING_FOR_SENDING_APPROVE:
                dialog = new CustomDialog.Builder(id)
                        .setDialogType(CustomDialog.DialogType.PROGRESS_INDETERMINATE)
                        .setBodyTextViewData(R.string.fax_preview_waiting_for_sent_approve)
                        .build(this);
                break;
            case DIALOG_FAX_SENDING_APPROVED:
                // Sends an analytics event each time this dialog is built.
                TrackerFactory.getInstance(this).send(new Event("Fax", "Successfully sent to server", null, null));
                dialog = new CustomDialog.Builder(id)
                        .setBodyTextViewData(R.string.fax_preview_success_sent)
                        .setPositiveButtonData(R.string.OK)
                        .setClickListener(new DialogInterface.OnClickListener() {
                            // The dialog cannot be cancelled, so this OK is the only way out; it
                            // reports success to the caller and closes the screen.
                            public void onClick(DialogInterface di, int arg1) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .build(this);
                break;
            case DIALOG_FAX_SENDING_APPROVING_FAILED:
                TrackerFactory.getInstance(getBaseContext()).send(new Event("??? ???",
                        "?????", "Failed to send fax", null));
                dialog = new CustomDialog.Builder(id)
                        .setBodyTextViewData(R.string.fax_preview_failed_sent)
                        .setNegativeButtonData(R.string.OK)
                        .setClickListener(new DialogInterface.OnClickListener() {

                            // Closing the failure dialog leaves the preview open so the user can
                            // try sending again.
                            public void onClick(DialogInterface di, int arg1) {
                                di.dismiss();
                            }
                        })
                        .build(this);
                break;
            case DIALOG_WAITING_FOR_SENDING_CANCEL:
                dialog = new CustomDialog.Builder(id)
                        .setDialogType(CustomDialog.DialogType.PROGRESS_INDETERMINATE)
                        .setBodyTextViewData(R.string.fax_preview_waiting_for_cancel_approve)
                        .build(this);
                break;
            case DIALOG_PLEASE_SELECT_FAX_PAGE:
                dialog = new CustomDialog.Builder(id)
                        .setDialogType(CustomDialog.DialogType.INFO)
                        .setBodyTextViewData(R.string.fax_preview_failed_select_page)
                        .setPositiveButtonData(R.string.OK)
                        .setClickListener(new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface di, int arg1) {
                                di.dismiss();
                            }
                        })
                        .build(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ACTIVITY_REQUEST_EDIT_PAGE:
                // After a successful edit, every row is rebuilt so its worker task reloads the
                // page image, and the send button text is switched to the send string.
                if (resultCode == RESULT_OK) {
                    if (mFaxSurfaceAdapter != null) {
                        mFaxSurfaceAdapter.notifyDataSetChanged();
                    }
                    mSendButton.setText(R.string.fax_preview_send);
                }
                break;

            default:
                break;
        }
    }

    /**
     * getView ignores convertView and inflates a new ImageView for every call. It tags the view
     * with its position and starts a worker task for the matching page number, which counts from
     * 1. getCount is the page count from the check result, and getItem always returns null.
     */
    private class FaxPreviewAdapter extends BaseAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) View.inflate(FaxPreviewActivity.this, R.layout.fax_preview_item, null);
            // Rows must be focusable, or the scroll listener skips them and the edit button never
            // finds a focused page.
            imageView.setFocusable(true);
            imageView.setFocusableInTouchMode(true);
            // The position tag is what the edit button later reads to build the page number.
            imageView.setTag(R.id.fax_preview_item_tag_id, position);
            (new PreviewBitmapWorkerTask.Builder(FaxPreviewActivity.this, imageView,
                    mFaxId, mCode, position + 1)).execute();
            return imageView;
        }

        @Override
        public int getCount() {
            return mPageCount;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private void setBitmap(ImageView imageView) {
            if (imageView.getTag() == null) {
                final Bitmap bitmap = prepareImage(imageView);
                imageView.setImageBitmap(bitmap);
                imageView.setTag(bitmap);
            }
        }


        private Bitmap prepareImage(ImageView imageView) {
            Bitmap dec = null;
            final Rect outPadding = new Rect();
            final BitmapFactory.Options mOptions = new BitmapFactory.Options();
            if (imageView == null) {
                return null;
            }

            try {
                // First decode with inJustDecodeBounds=true to check dimensions
                mOptions.inJustDecodeBounds = true;
                dec = BitmapFactory.decodeStream(prepareImageInputStream(), outPadding, mOptions);

                // Get the dimensions of the device's display
                // Calculate inSampleSize
                final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                final int calculatedSampleSize = Utils.calculateInSampleSize(mOptions, new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels));

                // Decode bitmap with inSampleSize set
                mOptions.inJustDecodeBounds = false;
                mOptions.inSampleSize = calculatedSampleSize;
                if (dec != null) {
                    dec.recycle();
                }
                dec = BitmapFactory.decodeStream(prepareImageInputStream(), outPadding, mOptions);
            } catch (Exception e) {
                VayoLog.log(Level.WARNING, "Error rendering image", e);
                return null;
            }

            return dec;
        }


        private InputStream prepareImageInputStream() throws IOException {
            return getAssets().open(mFileName[1]);
        }
    }
}
