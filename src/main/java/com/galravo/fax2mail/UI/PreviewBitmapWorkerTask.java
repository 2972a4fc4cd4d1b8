/*
 * Loads one fax page as a bitmap in the background and shows it in an ImageView. A Builder creates
 * the task and sets its options before execute. onPreExecute binds the task to the view through
 * its tag, cancels an older task for a different page and shows a placeholder. doInBackground
 * fetches the page with a transaction, and onPostExecute sets the bitmap unless the task was
 * cancelled. The static setters cancel any bound task before putting other content into the view,
 * so a late result does not replace it.
 */
package com.galravo.fax2mail.UI;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.galravo.fax2mail.Protocol.AbstractTransaction;
import com.galravo.fax2mail.Protocol.GetFaxPageTransaction;
import com.galravo.fax2mail.Protocol.ResponseError;
import com.galravo.fax2mail.R;
import com.galravo.utils.VayoLog;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class PreviewBitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
    /**
     * Weak, so a pending task does not keep a discarded view alive; onPostExecute skips a cleared
     * reference.
     */
    private final WeakReference<ImageView> mImageViewRef;
    private final Context mContext;
    private int mDefaultImageResourceID = R.drawable.ico_blank_fax_preview;
    private int mRequestingHeight = 128;
    private int mRequestingWidth = 128;
    private long mFileSize = -1;
    /**
     * These three fields identify the page and are what equals compares.
     */
    private final String mFaxId;
    private final String mCode;
    private final int mPage;

    private PreviewBitmapWorkerTask(Context context, ImageView imageView, String faxId, String code, int page) {
        mContext = context;
        mImageViewRef = new WeakReference<ImageView>(imageView);
        mFaxId = faxId;
        mCode = code;
        mPage = page;
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    @Override
    protected void onPreExecute() {

        ImageView imageView = mImageViewRef.get();
        // A task already bound for the same page wins: this one cancels itself and returns before
        // touching the view. A task for another page is cancelled unless finished, and this one
        // takes its place.
        try {
            PreviewBitmapWorkerTask cloudBitmapTask = (PreviewBitmapWorkerTask) imageView.getTag();
            // equals compares faxId, code and page, so only the same page counts as already bound.
            if (cloudBitmapTask != null) {
                // The same fax page is already bound to this view
                if (cloudBitmapTask.equals(this)) {
                    // Cancel this task
                    this.cancel(true);
                    return;
                } else if (cloudBitmapTask.getStatus() == Status.FINISHED) {
                    // The previous task has already finished
                } else
                    cloudBitmapTask.cancel(true);
            }
        } catch (Exception e) {
            VayoLog.log(Level.WARNING, "Processing cloudBitmapTask result with exception", e);
        }
        // A new task for data. We will show the default placeholder bitmap
        imageView.setImageResource(mDefaultImageResourceID);
        // The tag marks this task as the view's current work, which later tasks and
        // cancelWorkIfExist read.
        imageView.setTag(this);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    @Override
    protected Bitmap doInBackground(Void... params) {
        // A task cancelled in onPreExecute stops here without sending a request.
        if (isCancelled()) {
            VayoLog.log(Level.SEVERE, "This task was canceled");
            return null;
        }

        // One-element array handed to the transaction; its slot is returned after connect returns
        // and stays null if it is not filled or an exception is thrown.
        final Bitmap[] bitmap = new Bitmap[1];
        synchronized (PreviewBitmapWorkerTask.class) {
        }
        try {
            GetFaxPageTransaction getFaxPageTransaction =
                    new GetFaxPageTransaction(true, mFaxId, mCode, mPage, bitmap, new AbstractTransaction.IConnection<GetFaxPageTransaction>() {
                        @Override
                        public void onConnectionStart(GetFaxPageTransaction transaction) {
                        }

                        @Override
                        public void onConnectionError(GetFaxPageTransaction transaction, ResponseError responseError, Exception e) {
                            VayoLog.log(Level.WARNING, String.format("Error loading preview for faxId: %s with code: %s page %d",
                                    mFaxId, mCode, mPage));
                        }

                        @Override
                        public void onConnectionEnd(GetFaxPageTransaction transaction) {
                        }

                        @Override
                        public void onConnectionAborted(GetFaxPageTransaction transaction) {
                            VayoLog.log(Level.WARNING, String.format("Operation aborted for faxId: %s with code: %s page %d",
                                    mFaxId, mCode, mPage));
                        }
                    });
            getFaxPageTransaction.connect(false);
        } catch (Exception e) {
            VayoLog.log(Level.SEVERE, "Catching exception here!", e);
        }
        return bitmap[0];
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task leaves the view alone, since another task or a static setter now owns
        // it.
        if (isCancelled())
            return;

        // A null bitmap leaves the placeholder from onPreExecute in place.
        if (mImageViewRef != null && bitmap != null) {
            ImageView imageView = mImageViewRef.get();
            if (imageView != null)
                imageView.setImageBitmap(bitmap);
        }
        //else no need to show
    }

    @Override
    public boolean equals(Object another) {
        // mFaxId and mCode are called directly, so both must be non-null on this task.
        return another instanceof PreviewBitmapWorkerTask
                && mFaxId.equals(((PreviewBitmapWorkerTask) another).mFaxId)
                && mCode.equals(((PreviewBitmapWorkerTask) another).mCode)
                && mPage == ((PreviewBitmapWorkerTask) another).mPage;
    }

    private static boolean cancelWorkIfExist(ImageView imageView) {
        try {
            // A null tag casts to null and then fails on cancel; a tag of another type fails the
            // cast. Both land in the catch and return false, so only a bound task is cleared from
            // the tag and cancelled.
            PreviewBitmapWorkerTask cloudBitmapTask = (PreviewBitmapWorkerTask) imageView.getTag();
            imageView.setTag(null);
            cloudBitmapTask.cancel(true);
            return true;
        } catch (Exception e) {
            //No need to cancel
        }
        return false;
    }

    /**
     * Cancelling first keeps a running preview from later replacing the resource set here.
     */
    public static void setImageResource(ImageView imageView, int resourceId) {
        if (imageView == null)
            return;

        cancelWorkIfExist(imageView);
        imageView.setImageResource(resourceId);
    }

    public static void setImageDrawable(ImageView imageView, Drawable drawable) {
        if (imageView == null)
            return;

        cancelWorkIfExist(imageView);
        imageView.setImageDrawable(drawable);
    }

    public static void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        if (imageView == null)
            return;

        cancelWorkIfExist(imageView);
        imageView.setImageBitmap(bitmap);
    }

    public static class Builder {

        private final PreviewBitmapWorkerTask mTaskRef;
        private final ExecutorService executor = Executors.newFixedThreadPool(100);

        /**
         * The task is built at once, so the setters below write straight into its fields and must
         * come before execute.
         */
        public Builder(Context context, ImageView imageView, String faxId, String code, int page) {
            mTaskRef = new PreviewBitmapWorkerTask(context, imageView, faxId, code, page);
        }

        public Builder setDefaultImageResourceID(int resourceID) {
            mTaskRef.mDefaultImageResourceID = resourceID;
            return this;
        }

        public Builder setFileSize(long fileSize) {
            mTaskRef.mFileSize = fileSize;
            return this;
        }

        public Builder setRequestingImageHeight(int requestingImageHeight) {
            mTaskRef.mRequestingHeight = requestingImageHeight;
            return this;
        }

        public Builder setRequestingImageWidth(int requestingImageWidth) {
            mTaskRef.mRequestingWidth = requestingImageWidth;
            return this;
        }

        public void execute() {
            try {
                // AsyncTask throws IllegalStateException when the same task is executed twice;
                // such failures are logged and the task is cancelled.
                mTaskRef.execute();
            } catch (Exception e) {
                VayoLog.log(Level.SEVERE, "Unable to execute async bitmap work", e);
                mTaskRef.cancel(true);
            }
        }
    }
}
