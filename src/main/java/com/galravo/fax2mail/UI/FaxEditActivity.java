/*
 * Lets the user draw on a fax page image and save it, either a local image file or a fax page
 * fetched from the server and uploaded back to it. _init reads the ACTION_EDIT intent's data URI
 * to choose the resource type and fill the file or fax fields. onCreate then loads the image into
 * the FaxEditSurface, downloading a fax page into a private temporary file first, and wires the
 * buttons. saveFaxPage writes the surface as PNG on a background task, over the local file or over
 * the temporary file, which for faxes is then uploaded. mEditFile and mResourceType are the state
 * these steps share.
 */
package com.galravo.fax2mail.UI;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.galravo.UI.Activities.AbstractActivity;
import com.galravo.UI.Activities.CustomDialog;
import com.galravo.fax2mail.Protocol.AbstractTransaction;
import com.galravo.fax2mail.Protocol.GetFaxPageTransaction;
import com.galravo.fax2mail.Protocol.ResponseError;
import com.galravo.fax2mail.Protocol.SetFaxPageTransaction;
import com.galravo.fax2mail.R;
import com.galravo.fax2mail.UI.Components.FaxEditSurface;
import com.galravo.utils.VayoLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;

public class FaxEditActivity extends AbstractActivity {

	private static final String LOG_TAG = "FaxEditActivity";
	
	/**
	 * RESULT_FIRST_USER keeps this code apart from RESULT_OK and RESULT_CANCELED, and
	 * onPostExecute relies on that to decide when to show the retry dialog.
	 */
	public static final int RESULT_FAILED = Activity.RESULT_FIRST_USER;
	private static final int DIALOG_DOWNLOADING_FILE = 100;

	/**
	 * Name of the app-private file that receives a downloaded fax page and, later, the edited PNG
	 * before it is uploaded.
	 */
	private static final String TMP_EDIT_FILENAME = "~tmpEditFileName";

	private enum ResourceType {
		TEST,
		LOCAL_FILE,
		FAX_ID
	};

	/**
	 * Stays TEST when the URI scheme is neither "file" nor "fax"; then nothing is loaded and
	 * saving writes nothing.
	 */
	private ResourceType mResourceType = ResourceType.TEST;
	private File mEditFile = null;
	private String mFaxID = null;
	private String mCode = null;
	private int mPage = 0;
	
	private FaxEditSurface mFaxEditSurface = null;
	private ToggleButton mDragDrawToggle = null;
	private Button mBtnSave = null;
	private Button mBtnCancel = null;
	
	/**
	 * Any other intent action, or a URI that cannot be resolved, finishes the activity, and
	 * onCreate checks isFinishing right after this call. A null data URI throws inside the try
	 * block and ends the same way.
	 */
	private void _init() {
		if(!Intent.ACTION_EDIT.equals(getIntent().getAction())) {
			VayoLog.log(Level.WARNING, "Unsupported action: " + getIntent().getAction());
			finish();
			return;
		}
		try {
			// should receive file:///<path>/filename.ext
			if("file".equalsIgnoreCase(getIntent().getData().getScheme())) {
				mEditFile = new File(URI.create(getIntent().getData().toString()));
				mResourceType = ResourceType.LOCAL_FILE;
			}
			// path segments of a fax uri: fax_id/fax_code/page_number_in_fax
			if("fax".equalsIgnoreCase(getIntent().getData().getScheme())) {
				List<String> ps = getIntent().getData().getPathSegments();
				if (ps.size() < 3) {
					throw new Exception("For fax scheme path segments must be at least 3");
				}
				mFaxID = ps.get(0);
				mCode = ps.get(1);
				mPage = Integer.parseInt(ps.get(2));
				mResourceType = ResourceType.FAX_ID;
			}
			if(mResourceType == ResourceType.LOCAL_FILE) {
				validImageFile(mEditFile);
			}
		}
		catch(Exception ex) {
			VayoLog.log(Level.WARNING, String.format("Unable to resolve uri:[%s]", getIntent().getData()), ex);
			finish();
			return;
		}
	}

	/**
	 * Throws unless the file exists, is a regular file, and can be both read and written, since
	 * saving overwrites it in place; it must also decode as an image. inJustDecodeBounds reads
	 * only the size and MIME type without allocating pixels, so a missing type or a dimension
	 * below 1 means the content is not a decodable bitmap.
	 */
	private static void validImageFile(File imageFile) throws IOException {
		if(!imageFile.exists())
			throw new IOException("File does not exist");
		if(!imageFile.isFile())
			throw new IOException("Directory is not supported");
		if(!imageFile.canRead())
			throw new IOException("Unable to read file");
		if(!imageFile.canWrite())
			throw new IOException("Input file is unwritable");
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opt);
		if((TextUtils.isEmpty(opt.outMimeType)) || (opt.outHeight < 1) || (opt.outWidth < 1)) {
			throw new IOException("Unable to decode bitmap [" + opt.outMimeType+ ":" + opt.outHeight + ":" + opt.outWidth + "]");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.fax_edit_description);
		_init();
		// _init may have called finish(), so stop before inflating the layout.
		if (isFinishing())
			return;
		
		setContentView(R.layout.fax_edit);
		mFaxEditSurface	= (FaxEditSurface)findViewById(R.id.fe_surface);

		switch(mResourceType) {
		case TEST:
			break;
		case LOCAL_FILE:
			mFaxEditSurface.setSourceFile(mEditFile);
			break;
		case FAX_ID:
			try {
				// The page is streamed into the private temp file. Only onConnectionEnd points
				// mEditFile at that file, so mEditFile stays null until the download completes.
				new GetFaxPageTransaction(false, mFaxID, mCode, mPage, openFileOutput(TMP_EDIT_FILENAME, MODE_PRIVATE), new AbstractTransaction.IConnection<GetFaxPageTransaction>() {
					
					@Override
					public void onConnectionStart(GetFaxPageTransaction transaction) {
						showCustomDialog(DIALOG_PLEASE_WAIT);
					}
					
					@Override
					public void onConnectionEnd(GetFaxPageTransaction transaction) {
						removeCustomDialog(DIALOG_PLEASE_WAIT);
						mFaxEditSurface.setSourceFile(mEditFile = getFileStreamPath(TMP_EDIT_FILENAME));
					}
					
					@Override
					public void onConnectionAborted(GetFaxPageTransaction transaction) {
						removeCustomDialog(DIALOG_PLEASE_WAIT);
						finish();
					}
					
					@Override
					public void onConnectionError(GetFaxPageTransaction transaction, ResponseError errorData,
							Exception ex) {
						removeCustomDialog(DIALOG_PLEASE_WAIT);
						// The dialog cannot be cancelled, so its only way out is OK, which closes
						// the editor.
						new CustomDialog.Builder()
						.setBodyTextViewData(R.string.fax_edit_dialog_fax_page_unavailable)
						.setCancelable(false)
						.setNegativeButtonData(R.string.OK)
						.setClickListener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).build(FaxEditActivity.this).show();
					}
				}).connect();
			}
			catch(Exception eX) {
				// A failure to open the temp file or to start the transaction ends the activity.
				VayoLog.log(Level.SEVERE, "Unable to download file for editing", eX);
				finish();
			}

			break;
		}
		
		mDragDrawToggle = (ToggleButton)findViewById(R.id.fe_tbtn_drag_draw);
		mBtnSave = (Button)findViewById(R.id.fe_btn_save);
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					saveFaxPage();
				}
				catch(Exception eX) {
					VayoLog.log(Level.SEVERE, "Unable to save fax page", LOG_TAG);
				}
			}
		});

		mBtnCancel = (Button)findViewById(R.id.fe_btn_cancel);
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.fe_btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFaxEditSurface.clearDrawing();
			}
		});

		mDragDrawToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked means PREVIEW (dragging), unchecked means DRAW.
				mFaxEditSurface.setState((isChecked)?FaxEditSurface.SurfaceState.PREVIEW:FaxEditSurface.SurfaceState.DRAW);
			}
		});

		// Called after the listener is attached, so if the toggle was unchecked the surface is
		// switched to PREVIEW at start.
		mDragDrawToggle.setChecked(true);
	}

	/**
	 * Shows the wait dialog, then writes the page (and, for faxes, uploads it) on an AsyncTask.
	 * onPostExecute removes the dialog and offers a retry only on RESULT_FAILED. A retry calls
	 * this method again and so builds a fresh task.
	 */
	private void saveFaxPage() {
		showCustomDialog(DIALOG_PLEASE_WAIT);
		try {
			AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
				private FileOutputStream os = null;
				
				// Set by the upload callbacks. If none has run by the end of doInBackground it is
				// still null, and the task reports RESULT_CANCELED.
				private Integer result = null;
				@Override
				protected Integer doInBackground(Void... arg0) {
					try {
						switch (mResourceType) {
						case TEST:
							break;
						case LOCAL_FILE:
							// Overwrites the source image itself with the edited drawing as PNG.
							os = new FileOutputStream(mEditFile);
							if(!mFaxEditSurface.saveToStream(os, Bitmap.CompressFormat.PNG, 100)) {
								VayoLog.log(Level.SEVERE, "Unable to store bitmap file", LOG_TAG);
								return RESULT_FAILED;
							}
							os.close();
							setResult(RESULT_OK);
							finish();
							return RESULT_OK;
						case FAX_ID:

							// Writes the edited page over the temporary download file, which is
							// then handed to the upload transaction.
							os = new FileOutputStream(mEditFile);
							if(!mFaxEditSurface.saveToStream(os, Bitmap.CompressFormat.PNG, 100)) {
								VayoLog.log(Level.SEVERE, "Unable to store local temporary bitmap file", LOG_TAG);
								return RESULT_FAILED;
							}
							
							new SetFaxPageTransaction(mFaxID, mCode, mPage, mEditFile, new AbstractTransaction.IConnection<SetFaxPageTransaction>() {
								@Override
								public void onConnectionStart(SetFaxPageTransaction transaction) {
								}
								
								@Override
								public void onConnectionEnd(SetFaxPageTransaction transaction) {
									setResult(RESULT_OK);
									result = RESULT_OK;
									finish();
								}
								
								@Override
								public void onConnectionAborted(SetFaxPageTransaction transaction) {
									result = RESULT_CANCELED;
								}
								
								@Override
								public void onConnectionError(SetFaxPageTransaction transaction, ResponseError errorData,
										Exception ex) {
									result = RESULT_FAILED;
								}
							}).connect(false);
							break;
						}
					} catch(Exception eX) {
						VayoLog.log(Level.WARNING, "Unable to save to file", eX);
						return RESULT_FAILED;
					} finally {
						if(null != os) {
							try { os.close();} catch (Exception e) {}
						}
					}
					// TEST falls through to here with result still null, giving RESULT_CANCELED.
					return result != null ? result : Activity.RESULT_CANCELED;
				}
				
				@Override
				protected void onPostExecute(Integer result) {
					removeCustomDialog(DIALOG_PLEASE_WAIT);
					if(RESULT_FAILED == result) {
						new CustomDialog.Builder()
						.setBodyTextViewData(R.string.fax_edit_failed_to_save_page)
						.setPositiveButtonData(R.string.fax_edit_retry)
						.setNegativeButtonData(R.string.Cancel)
						.setCancelable(false)
						.setClickListener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel closes the editor; the positive button repeats the whole
								// save.
								if(which == DialogInterface.BUTTON_NEGATIVE) {
									finish();
								}
								else {
									saveFaxPage();
								}
								dialog.dismiss();
							}
						})
						.build(FaxEditActivity.this)
						.show();
					}
				}
			};
			task.execute();
		}
		catch(Exception ex) {
			VayoLog.log(Level.WARNING, "Unable to save to file", ex);
		}
	}

}
