/*
 * Lets a logged-in user compose and send a fax made of a destination number, an optional message
 * and up to MAX_DOCS_TO_ADD attached files. The files live in the application-wide FaxFileList,
 * which outlives this screen and is emptied by clearFormValues. Files come from the add drawer,
 * the file picker, the gallery, the camera, a saved scenario or another app's VIEW/SEND intent;
 * each passes through getFileFromUri and the addItemFromFile overloads, which check it, build a
 * thumbnail off the UI thread and append it to both the shared list and the gallery adapter.
 * Sending validates the form, optionally saves a scenario, and uploads through SendFaxTransaction;
 * when preview is checked it then polls with CheckFaxStatusTransaction before opening
 * FaxPreviewActivity. Child activities report back through onActivityResult keyed by the request
 * codes, and most messages are numbered dialogs built in onCreateDialog.
 */
package com.galravo.fax2mail.UI;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galravo.Syshelper.GoogleAnalytics.Event;
import com.galravo.Syshelper.GoogleAnalytics.TrackerFactory;
import com.galravo.UI.Activities.CustomDialog;
import com.galravo.fax2mail.Data.FaxFile;
import com.galravo.fax2mail.Data.FaxFile.MimeType;
import com.galravo.fax2mail.Data.FaxFileList;
import com.galravo.fax2mail.Data.FaxScenario;
import com.galravo.fax2mail.Data.HistoricFaxNumber;
import com.galravo.fax2mail.Data.SendFaxFinalize;
import com.galravo.fax2mail.Protocol.AbstractTransaction;
import com.galravo.fax2mail.Protocol.CheckFaxStatusTransaction;
import com.galravo.fax2mail.Protocol.CheckFaxStatusTransaction.Action;
import com.galravo.fax2mail.Protocol.ResponseError;
import com.galravo.fax2mail.Protocol.SendFaxTransaction;
import com.galravo.fax2mail.R;
import com.galravo.utils.FileUtils;
import com.galravo.utils.Utils;
import com.galravo.utils.VayoLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;

public class NewFaxActivity extends DecoratorActivity {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. They share
	 * no namespace with the dialog ids below, so ACTIVITY_REQUEST_LOGIN and
	 * DIALOG_SELECT_IMAGE_SOURCE both being 100 does not clash: one reaches onActivityResult, the
	 * other onCreateDialog.
	 */
	private static final int ACTIVITY_REQUEST_PICK_CONTACT = 1;
	private static final int ACTIVITY_REQUEST_PICK_IMAGE_FROM_CAMERA = 2;
	private static final int ACTIVITY_REQUEST_PICK_IMAGE_FROM_GALLERY = 3;
	private static final int ACTIVITY_REQUEST_PICK_DOCUMENT_FROM_FILES = 4;
	private static final int ACTIVITY_REQUEST_EDIT_FAX  = 5;
	private static final int ACTIVITY_REQUEST_PREVIEW_FAX = 6;
	private static final int ACTIVITY_REQUEST_PICK_FAX_NUMBER = 7;
	private static final int ACTIVITY_REQUEST_CHANGE_LANGUAGE = 8;
	private static final int ACTIVITY_REQUEST_LOGIN = 100;
	/**
	 * Dialog ids, either resolved in onCreateDialog or handed to CustomDialog.Builder for dialogs
	 * built on the spot; the blank-file, unsupported-type and preparing-image ids are used only in
	 * the latter way, inside addItemFromFile.
	 */
	private static final int DIALOG_SELECT_IMAGE_SOURCE = 100;
	private static final int DIALOG_FAX_SENDING_PROGRESS = 101;
	private static final int DIALOG_FAX_CHECKING_PREVIEW = 102;
	private static final int DIALOG_FAX_PHONE_NUMBER_IS_INVALID = 103;
	private static final int DIALOG_FAX_CONTENT_IS_EMPTY = 104;
	private static final int DIALOG_FAX_SUCCESSFULLY_SENT_TO_SERVER = 105;
	private static final int DIALOG_FAX_SENDING_FAILED = 106;
	private static final int DIALOG_FAX_GETTING_PREVIEW_FAILED = 107;
	private static final int DIALOG_FAX_SAVE_RECORD = 108;
	private static final int DIALOG_FAX_REACHED_MAXIMUM_DOCUMENT_COUNT = 109;
	private static final int DIALOG_FAX_FILE_MIME_TYPE_IS_NOT_SUPPORTED = 110;
	private static final int DIALOG_FAX_FILE_IS_BLANK = 111;
	private static final int DIALOG_FAX_PREPARING_FAX_IMAGE = 112;
	private static final int DIALOG_FAX_EXCEEDED_MAX_SIZE = 113;
	private static final int DIALOG_FAX_CONTENT_MESSAGE_IS_TOO_SHORT = 114;

	/**
	 * Upper bound in bytes for one attached file, checked after the file has been added to
	 * FaxFileList; a 6,000,000-byte file is removed again and DIALOG_FAX_EXCEEDED_MAX_SIZE is
	 * shown.
	 */
	private static final long MAX_FILE_SIZE = 5000000L;
	/**
	 * Camera captures are written under this name in the external storage root via EXTRA_OUTPUT
	 * and read back from the same path in onActivityResult.
	 */
	private static final String TMP_PHOTO_FILENAME = "tmpPhoto.jpg";
	/**
	 * Cap on attached files: the add button refuses once 3 are attached, and a SEND_MULTIPLE share
	 * adds at most its first 3 streams.
	 */
	private static final int MAX_DOCS_TO_ADD = 3;

	/**
	 * Screen name used as the category of every analytics event sent from this screen.
	 */
	private static final String GA_screen_name = "פקס חדש";

	private Button btn_faxLoadScenarios = null;
	private Button btn_add = null;
	private CheckBox chb_preview = null;
	private CheckBox chb_save = null;
	private Button btn_clear = null;
	private Button btn_send = null;
	private EditText et_faxNumber = null;
	private EditText et_faxMessage = null;
	private ImageButton ibtn_pickContact = null;
	private Gallery list_items = null;

	/**
	 * Removing a thumbnail by its gallery position removes the FaxFileList entry at the same
	 * index, so the adapter and the shared list must always be kept in the same order.
	 */
	private FaxListSpinnerAdapter mGalleryAdapter = null;

	private int imageThumbnailSize = -1;//size used to scale the fax images shown in the gallery
	/**
	 * Set when another app opened this screen with VIEW, SEND or SEND_MULTIPLE; the success dialog
	 * and a confirmed preview then finish the screen instead of leaving it ready for another fax.
	 */
	private boolean mHaveToExitAfterSend = false;
	/**
	 * Rebuilt on every sendFax call and driven by the upload callbacks.
	 */
	private CustomDialog mSendingFaxDialog = null;
	/**
	 * Gallery position of the selected thumbnail, -1 when nothing is selected; the
	 * ACTIVITY_REQUEST_EDIT_FAX result uses it to refresh that thumbnail.
	 */
	private int mCurrentlySelectedId = -1;
	/**
	 * Kept so the preview step can read the fax id from the finished upload's result.
	 */
	private SendFaxTransaction mSendFaxTransaction = null;
	private CheckFaxStatusTransaction mCheckFaxTransaction = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.new_fax_description);

		//used when scaling images for the gallery thumbnails
		imageThumbnailSize = getResources().getDimensionPixelSize(R.dimen.gallery_thumbnail_scaling_size);


		// Login runs as a child activity while this screen goes on building its views; a non-OK
		// login result finishes this screen in onActivityResult.
		if (!getMyApplication().isLoggedIn()) {
			Intent loginIntent = getMyApplication().composeLoginFromIntent();
			loginIntent.putExtra(LoginActivity.EXTRA_RE_LOGIN, true);
			//start new login from screen
			startActivityForResult(loginIntent, ACTIVITY_REQUEST_LOGIN);
		}

		setContentView(R.layout.new_fax);
		mHeaderText.setText(R.string.new_fax_title);
		mHeaderButton0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mHeaderButton1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerList2))
					mDrawerLayout.closeDrawer(mDrawerList2);
			}
		});
		// The add drawer starts locked closed so it cannot be swiped open; btn_add opens it
		// programmatically, and changeDrawerLockState unlocks it only while it is open.
		mDrawerLayout = ((DrawerLayout)findViewById(R.id.drawer_layout));
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mDrawerLayout.setOnKeyListener(null);
		// A key listener sees both the down and the up event of a key, so one back press reaches
		// onKeyDown twice through here; the 100 ms back-key window there makes the second call a
		// no-op.
		mDrawerLayout.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				onKeyDown(keyCode, event);
				return true;
			}
		});

		TextView header = ((TextView)LayoutInflater.from(this).inflate(R.layout.drawer_header, null));
		header.setText(R.string.new_fax_drawer_title_add_file);

		// The header is added only when the inflated layout leaves it visible, and the click
		// listener is told the same, so row positions line up either way.
		if(header.getVisibility() != View.GONE)
			mDrawerList2.addHeaderView(header);
		mDrawerList2.setAdapter(new DrawerAdapter(DrawerType.ADD_FILE));
		mDrawerList2.setOnItemClickListener(new DrawerAdd_FileItemSelectionListener(header.getVisibility() != View.GONE));
		mDrawerList2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				changeDrawerLockState();
			}
		});

		//Init Views
		btn_faxLoadScenarios = (Button)findViewById(R.id.new_fax_btn_edit);
		btn_add = (Button)findViewById(R.id.new_fax_btn_add);
		btn_clear = (Button)findViewById(R.id.new_fax_btn_clear);
		btn_send = (Button)findViewById(R.id.new_fax_btn_send);
		chb_preview = (CheckBox)findViewById(R.id.new_fax_chb_preview);
		chb_save = (CheckBox)findViewById(R.id.new_fax_chb_save);
		et_faxNumber = (EditText)findViewById(R.id.new_fax_et_fax_number);
		et_faxMessage = (EditText)findViewById(R.id.new_fax_et_fax_message);
		ibtn_pickContact = (ImageButton)findViewById(R.id.new_fax_ibtn_pick_contact);
		list_items = (Gallery)findViewById(R.id.new_fax_galery_items);
		list_items.setFocusable(false);

		// Gallery adapter; hides the gallery once the last item is removed
		mGalleryAdapter = new FaxListSpinnerAdapter(this, new FaxListSpinnerAdapter.GalleryCallBack() {
			@Override
			public boolean onItemRemove(int i) {
				// Removal goes by gallery position, which must equal the FaxFileList index; the
				// gallery is hidden when the last file goes, and the return value tells the
				// adapter whether anything was removed.
				boolean removed = getMyApplication().getFaxFileList().remove(i) != null;
				if(getMyApplication().getFaxFileList().size() < 1)
					list_items.setVisibility(View.GONE);
				return removed;
			}
		});

		//assign to view
		list_items.setAdapter(mGalleryAdapter);
		list_items.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int selIndx, final long id) {
				mCurrentlySelectedId = selIndx;
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
				mCurrentlySelectedId = -1;
			}
		});

		chb_preview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				if (isChecked)
					TrackerFactory.getInstance(getBaseContext()).send(new Event(GA_screen_name, "buttons", "Preview", null));
			}
		});

		chb_save.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				if (isChecked)
					TrackerFactory.getInstance(getBaseContext()).send(new Event(GA_screen_name, "buttons", "Save", null));
			}
		});

		btn_faxLoadScenarios.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				TrackerFactory.getInstance(getBaseContext()).send(new Event(GA_screen_name, "buttons", "LoadScenario", null));

				Intent intent = new Intent(NewFaxActivity.this, PickFileActivity.class);
				intent.setAction(Intent.ACTION_PICK);
				intent.setData(Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
				intent.putExtra(PickFileActivity.EXTRA_PICK_FAX_SCENARIOS, true);
				startActivityForResult(intent, ACTIVITY_REQUEST_PICK_DOCUMENT_FROM_FILES);
			}
		});

		btn_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				TrackerFactory.getInstance(getBaseContext()).send(new Event(GA_screen_name, "buttons", "AttachFile", null));

				// With 3 or more files attached the drawer stays closed and only the limit dialog
				// appears.
				if(getMyApplication().getFaxFileList().size() >= MAX_DOCS_TO_ADD)
					showCustomDialog(DIALOG_FAX_REACHED_MAXIMUM_DOCUMENT_COUNT);
				else{
					if(mDrawerLayout != null)
						mDrawerLayout.openDrawer(mDrawerList2);
				}
			}
		});

		btn_clear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				TrackerFactory.getInstance(getBaseContext()).send(new Event(GA_screen_name, "buttons", "Clear", null));

				clearFormValues();
			}

		});

		btn_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				TrackerFactory.getInstance(getBaseContext()).send(new Event(GA_screen_name, "buttons", "SendFax", null));

				// The number is normalised before validation, so "+972-3-5551234" is checked as
				// "035551234"; the message is trimmed, so whitespace alone counts as no message.
				final String phoneNumber = adjustPhoneNumber(et_faxNumber.getText().toString());
				final String message = et_faxMessage.getText().toString().trim();

				if (!validateFormValues(phoneNumber, message, getMyApplication().getFaxFileList()))
					return;

				// The number enters the history as soon as validation passes, before the save
				// dialog, so it stays there even if the user then declines and nothing is sent.
				getMyApplication().getHistoricalList().add(new HistoricFaxNumber(phoneNumber));

				// With save checked, sending is left to the DIALOG_FAX_SAVE_RECORD handler, which
				// stores the scenario first and then calls sendFax itself.
				if (chb_save.isChecked()) {
					showCustomDialog(DIALOG_FAX_SAVE_RECORD);
				} else {
					sendFax(phoneNumber, message);
				}
			}
		});

		chb_preview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
			}
		});

		ibtn_pickContact.setOnClickListener(new OnClickListener() {
			
			@Override
			@TargetApi(Build.VERSION_CODES.ECLAIR)
			public void onClick(View v) {
				// The fax: scheme URI selects a picker for fax numbers; the chosen number is read
				// from AbstractPickPhoneActivity.EXTRA_PHONE_NUMBER in the
				// ACTIVITY_REQUEST_PICK_FAX_NUMBER branch.
				TrackerFactory.getInstance(getBaseContext()).send(new Event(GA_screen_name, "buttons", "AddFromContacts", null));

				// User needs to have 'fax' type handler
				startActivityForResult(new Intent(Intent.ACTION_PICK,Uri.fromParts("fax","", null)), ACTIVITY_REQUEST_PICK_FAX_NUMBER);
			}
		});

		// Empties the application-wide file list left from any earlier visit before the incoming
		// files below are added.
		clearFormValues();

		// Launches from other apps carry one file (VIEW data or a single SEND stream) or several
		// (SEND_MULTIPLE); each is converted to a File and added with the blank check.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			mHaveToExitAfterSend = true;
			// Clears any default-app choices recorded for this package, so the system asks again
			// the next time a matching file is opened.
			getPackageManager().clearPackagePreferredActivities(getPackageName());
			//keep the document count within MAX_DOCS_TO_ADD
			if(isValidToAdd())
				addItemFromFile(getFileFromUri(getIntent().getData()), true);
		} else if(Intent.ACTION_SEND.equals(getIntent().getAction())) {
			mHaveToExitAfterSend = true;
			//keep the document count within MAX_DOCS_TO_ADD
			if(isValidToAdd())
				addItemFromFile(getFileFromUri((Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM)), true);
		} else if(Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
			mHaveToExitAfterSend = true;
			// Counts only the incoming streams, not files already attached: with 5 streams the
			// first 3 are added, and the fourth shows the limit dialog and ends the loop.
			int fcnt = 0;
			for(Uri furi : getIntent().<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM))
				if(++fcnt <= MAX_DOCS_TO_ADD)//add all that is possible
					addItemFromFile(getFileFromUri(furi), true);
				else{//just show dialog to the user if there are more to process
					showCustomDialog(DIALOG_FAX_REACHED_MAXIMUM_DOCUMENT_COUNT);
					break;
				}
		}
	}

	/**
	 * Refuses only when the list holds more than MAX_DOCS_TO_ADD entries: with 3 files, 3 - 1 >= 3
	 * is false and the add goes ahead; with 4 it shows the limit dialog and returns false.
	 */
	private boolean isValidToAdd(){
		if(getMyApplication().getFaxFileList().size() - 1>= MAX_DOCS_TO_ADD){
			showCustomDialog(DIALOG_FAX_REACHED_MAXIMUM_DOCUMENT_COUNT);
			return false;
		}
		return true;
	}

	/**
	 * Uploads the shared file list with the number and message; the transaction reports through
	 * the callbacks below, which drive the progress dialog and then lead either to preview polling
	 * or to the success dialog.
	 */
	private void sendFax(final String phoneNumber, final String message) {
		mSendingFaxDialog = new CustomDialog(this, CustomDialog.DialogType.PROGRESS_DETERMINATE, null);
		mSendingFaxDialog.setMessage(chb_preview.isChecked() ? R.string.new_fax_preparing_preview : R.string.new_fax_sending_fax);
		mSendingFaxDialog.setProgressPercentCountFormat(getResources().getString(R.string.new_fax_uploading));
		//Empty format to prevent showing 'x/y'
		mSendingFaxDialog.setProgressItemCountFormat("");
		mSendingFaxDialog.setCancelable(false);

		// The last argument is 1 when a preview is requested and 0 for a plain send.
		final SendFaxFinalize sendFaxFinalize = new SendFaxFinalize(getMyApplication().getServiceStatus().getSid(), phoneNumber, message, chb_preview.isChecked() ? 1 : 0);
		// the uploads carry the session key in their page path
		sendFaxFinalize.mSessionKey = getMyApplication().getServiceStatus().getSessionKey();
		mSendFaxTransaction = new SendFaxTransaction(getMyApplication().getFaxFileList(),
				sendFaxFinalize,
				new SendFaxTransaction.ISendFaxConnection() {

					@Override
					public void progressChanged(SendFaxTransaction link,
							SendFaxTransaction.Progress progress) {
						// Bytes sent over total bytes, scaled to percent: 256,000 of 1,024,000
						// gives 25. When both counts are 0 the float division yields NaN, which
						// Math.round turns into 0.
						int percentage = Math.round(((float)progress.totalByteProgress/(float)progress.totalBytes)*100);
						mSendingFaxDialog.setProgress(percentage);
					}

					@Override
					public void onConnectionStart(SendFaxTransaction link) {
						mSendingFaxDialog.show();
						// The maximum is 100 because progressChanged reports percentages, not
						// bytes.
						mSendingFaxDialog.setMax(100);
					}

					@Override
					public void onConnectionEnd(SendFaxTransaction link) {
						if (mSendingFaxDialog != null)
							mSendingFaxDialog.dismiss();
						// With preview requested the fax is not final yet: the status transaction
						// waits for the server's preview of this fax id, and the result from
						// FaxPreviewActivity decides what happens next.
						if (chb_preview.isChecked()) {
							mCheckFaxTransaction = new CheckFaxStatusTransaction(
									getMyApplication().getServiceStatus(),
									mSendFaxTransaction.getSendFaxResult().getFaxID(),
									Action.WAIT_FOR_PREVIEW,
									new AbstractTransaction.IConnection<CheckFaxStatusTransaction>() {


										@Override
										public void onConnectionStart(CheckFaxStatusTransaction link) {
											showCustomDialog(DIALOG_FAX_CHECKING_PREVIEW);
										}

										@Override
										public void onConnectionEnd(CheckFaxStatusTransaction link) {
											removeCustomDialog(DIALOG_FAX_CHECKING_PREVIEW);
											// The outcome comes back under
											// ACTIVITY_REQUEST_PREVIEW_FAX, where OK clears the
											// form and other non-cancel results report a failed
											// send.
											startActivityForResult(new Intent(NewFaxActivity.this, FaxPreviewActivity.class), ACTIVITY_REQUEST_PREVIEW_FAX);
										}

										@Override
										public void onConnectionError(CheckFaxStatusTransaction link,
												ResponseError resultError, Exception e) {
											removeCustomDialog(DIALOG_FAX_CHECKING_PREVIEW);
											showCustomDialog(DIALOG_FAX_GETTING_PREVIEW_FAILED);
										}

										@Override
										public void onConnectionAborted(CheckFaxStatusTransaction link) {
											removeCustomDialog(DIALOG_FAX_CHECKING_PREVIEW);

										}
									});
							mCheckFaxTransaction.connect();


						} else {
							// Without preview the upload completes the send, so the form and the
							// attached files are cleared at once.
							showCustomDialog(DIALOG_FAX_SUCCESSFULLY_SENT_TO_SERVER);
							clearFormValues();
						}
					}

					@Override
					public void onConnectionError(SendFaxTransaction link, ResponseError resultError,
							Exception e) {
						if (mSendingFaxDialog != null)
							mSendingFaxDialog.dismiss();
						// The form is left as it was, so the user can retry without re-entering
						// anything.
						showCustomDialog(DIALOG_FAX_SENDING_FAILED);
					}

					@Override
					public void onConnectionAborted(SendFaxTransaction link) {
						if (mSendingFaxDialog != null)
							mSendingFaxDialog.dismiss();

					}
				});
		mSendFaxTransaction.connect();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		CustomDialog dialog;
		switch (id) {
		// Full-screen translucent chooser offering stored files, the gallery and the camera, the
		// same three sources as the add drawer; each button removes the dialog before starting its
		// activity, and the help button only removes it.
		case DIALOG_SELECT_IMAGE_SOURCE: {
			View v = View.inflate(this, R.layout.new_fax_select_item, null);
			v.findViewById(R.id.fs_btn_stored_files).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					NewFaxActivity.this.removeCustomDialog(DIALOG_SELECT_IMAGE_SOURCE);
					Intent chooser = new Intent(NewFaxActivity.this, PickFileActivity.class);
					chooser.setAction(Intent.ACTION_PICK);
					chooser.setData(Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
					startActivityForResult(chooser, ACTIVITY_REQUEST_PICK_DOCUMENT_FROM_FILES);
				}
			});
			v.findViewById(R.id.fs_btn_gallery).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					NewFaxActivity.this.removeCustomDialog(DIALOG_SELECT_IMAGE_SOURCE);
					Intent intent = new Intent();
					intent.setType("image/*");
					// Launching through createChooser lets the user pick among the apps that
					// answer an image pick.
					intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);//All gallery displayed files are local
					intent.setAction(Intent.ACTION_PICK);
					startActivityForResult(Intent.createChooser(intent, getResources().getText(R.string.new_fax_chooser_title_get_image)), ACTIVITY_REQUEST_PICK_IMAGE_FROM_GALLERY);
				}
			});
			v.findViewById(R.id.fs_btn_camera).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					NewFaxActivity.this.removeCustomDialog(DIALOG_SELECT_IMAGE_SOURCE);
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), TMP_PHOTO_FILENAME)));
					startActivityForResult(intent, ACTIVITY_REQUEST_PICK_IMAGE_FROM_CAMERA);
				}
			});
			v.findViewById(R.id.fs_btn_help).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					NewFaxActivity.this.removeCustomDialog(DIALOG_SELECT_IMAGE_SOURCE);
				}
			});
			Dialog selectDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			selectDialog.addContentView(v, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			return selectDialog;
		}
			case DIALOG_FAX_CHECKING_PREVIEW:
				dialog = new CustomDialog.Builder(id)
				.setDialogType(CustomDialog.DialogType.PROGRESS_INDETERMINATE)
				.setBodyTextViewData(R.string.new_fax_checking_preview)
				.setCancelable(false)
				.build(this);
				break;
			case DIALOG_FAX_PHONE_NUMBER_IS_INVALID:
				TrackerFactory.getInstance(getBaseContext()).send(new Event(GA_screen_name, "שגיאה", "Invalid phone number", null));
				dialog = new CustomDialog.Builder(id)
				.setDialogType(CustomDialog.DialogType.WARNING)
				.setBodyTextViewData(R.string.new_fax_invalid_fax_number)
				.setPositiveButtonData(R.string.OK)
				.build(this);
				break;
			case DIALOG_FAX_CONTENT_IS_EMPTY:
				TrackerFactory.getInstance(getBaseContext()).send(new Event(GA_screen_name, "שגיאה", "Content is missing", null));
				dialog = new CustomDialog.Builder(id)
				.setDialogType(CustomDialog.DialogType.WARNING)
				.setBodyTextViewData(R.string.new_fax_content_is_empty)
				.build(this);

				break;
			case DIALOG_FAX_SUCCESSFULLY_SENT_TO_SERVER:
				TrackerFactory.getInstance(this).send(new Event("Fax", "Successfully sent to server", null, null));
				// Not cancelable, so it can only be left through its button, which also finishes
				// the screen when another app opened it.
				dialog = new CustomDialog.Builder(id)
				.setDialogType(CustomDialog.DialogType.INFO)
				.setBodyTextViewData(R.string.new_fax_sending_success)
				.setCancelable(false)
				.setClickListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (mHaveToExitAfterSend)
							finish();
					}
				})
				.build(this);
				break;
			case DIALOG_FAX_SENDING_FAILED:
				TrackerFactory.getInstance(getBaseContext()).send(new Event(GA_screen_name, "שגיאה", "Failed to send fax", null));
				dialog = new CustomDialog.Builder(id)
				.setDialogType(CustomDialog.DialogType.NDEF)
				.setBodyTextViewData(R.string.new_fax_sending_failed)
				.setNegativeButtonData(R.string.OK)
				.setClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				})
				.build(this);
				break;
			case DIALOG_FAX_GETTING_PREVIEW_FAILED:
				TrackerFactory.getInstance(getBaseContext()).send(new Event(GA_screen_name, "שגיאה", "Fax preview failed", null));
				dialog = new CustomDialog.Builder(id)
				.setDialogType(CustomDialog.DialogType.INFO)
				.setBodyTextViewData(R.string.new_fax_getting_preview_failed)
				.build(this);
				break;
			case DIALOG_FAX_SAVE_RECORD:
				View view = LayoutInflater.from(this).inflate(R.layout.new_fax_save_edit_box, null);
				// Holds the scenario name typed by the user; it is read when Accept is pressed.
				final EditText et = (EditText)view.findViewById(R.id.new_fax_et_save_fax);
				dialog = new CustomDialog.Builder(id)
				.setAdditionalView(view)
				.setTitleTextViewData(R.string.new_fax_record)
				.setPositiveButtonData(R.string.Accept)
				.setNegativeButtonData(R.string.Decline)
				.setClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// These are the raw field texts; the normalised number and trimmed message
						// from the send button are not passed into this dialog.
						final String phoneNumber = et_faxNumber.getText().toString();
						final String message = et_faxMessage.getText().toString();
						// Only Accept saves and sends; Decline just dismisses, so nothing is sent
						// and the user must press send again.
						if(which == DialogInterface.BUTTON_POSITIVE){
							String name = et.getText().toString().trim();
							// An empty or blank name shows a notice and sends nothing.
							if(TextUtils.isEmpty(name)){
								TrackerFactory.getInstance(getBaseContext()).send(new Event(GA_screen_name, "שגיאה", "Scenario name is not specified", null));
								//name was not specified
								new CustomDialog.Builder()
								.setDialogType(CustomDialog.DialogType.INFO)
								.setBodyTextViewData(R.string.new_fax_record_name_incorrect)
								.build(NewFaxActivity.this).show();
							}
							else if(!getMyApplication().getRecordManager().isScenarioFileNameAvailable(name)){
								// A name already in use asks for confirmation; OK overwrites the
								// record and sends, Cancel sends nothing.
								TrackerFactory.getInstance(getBaseContext()).send(new Event(GA_screen_name, "שגיאה", "File already exist", null));
								//ask the user whether to overwrite
								new CustomDialog.Builder()
								.setDialogType(CustomDialog.DialogType.INFO)
								.setBodyTextViewData(R.string.new_fax_record_name_is_unavailable)
								.setPositiveButtonData(R.string.OK)
								.setNegativeButtonData(R.string.Cancel)
								.setClickListener(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(which == DialogInterface.BUTTON_POSITIVE){
											getMyApplication().getRecordManager().addRecord(et.getText().toString(), new FaxScenario(phoneNumber, message, getMyApplication().getFaxFileList()));
											sendFax(phoneNumber, message);
										}
										dialog.dismiss();
									}
								}).build(NewFaxActivity.this).show();
							}else{
								//add to records
								getMyApplication().getRecordManager().addRecord(et.getText().toString(), new FaxScenario(phoneNumber, message, getMyApplication().getFaxFileList()));
								sendFax(phoneNumber, message);
							}
						}
						dialog.dismiss();
					}
				})
				.build(this);
				break;
			case DIALOG_FAX_REACHED_MAXIMUM_DOCUMENT_COUNT:
				TrackerFactory.getInstance(getBaseContext()).send(new Event(GA_screen_name, "שגיאה", "You have reached maximum attach limit", null));
				dialog = new CustomDialog.Builder(id)
				.setTitleTextViewData(R.string.DIALOG_TITLE_WARNING)
				.setBodyTextViewData(R.string.new_fax_dialog_message_reached_max_docs)
				.setPositiveButtonData(R.string.OK)
				.setClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.build(this);

				break;
			case DIALOG_FAX_EXCEEDED_MAX_SIZE:
				TrackerFactory.getInstance(getBaseContext()).send(new Event(GA_screen_name, "שגיאה", "You have exceeded maximum document size", null));
				// The limit is shown in the message as MAX_FILE_SIZE formatted by Utils.toKBMB.
				dialog = new CustomDialog.Builder(id)
				.setDialogType(CustomDialog.DialogType.WARNING)
				.setBodyTextViewData(String.format(getResources().getString(R.string.new_fax_dialog_message_file_exceeded_max_size), Utils.toKBMB(MAX_FILE_SIZE, true)))
				.build(this);

				break;
			case DIALOG_FAX_CONTENT_MESSAGE_IS_TOO_SHORT:
				TrackerFactory.getInstance(getBaseContext()).send(new Event(GA_screen_name, "שגיאה", "Message content is too short", null));
				dialog = new CustomDialog.Builder(id)
				.setDialogType(CustomDialog.DialogType.WARNING)
				.setBodyTextViewData(R.string.new_fax_content_message_is_too_short)
				.build(this);
				break;
			default:
				return super.onCreateDialog(id);
		}
		return dialog;
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// The login result is handled apart from the switch; a failed or cancelled login closes
		// this screen.
		if(requestCode == ACTIVITY_REQUEST_LOGIN){
			if(resultCode != RESULT_OK)
				finish();
		}else switch (requestCode) {
		case ACTIVITY_REQUEST_PICK_CONTACT:
			Vector<String> faxNumbers = new Vector<String>();
			if (resultCode == RESULT_OK) {

				Cursor cursor = null;
				try {
					// Looks up the picked contact's home and work fax numbers, matching
					// RAW_CONTACT_ID against the last segment of the returned URI; each number is
					// normalised and kept only if isPhoneNumberValid accepts it.
					cursor = getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
							ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ? AND ("
									+ ContactsContract.CommonDataKinds.Phone.TYPE + " = "
									+ ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME
									+ " OR "
									+ ContactsContract.CommonDataKinds.Phone.TYPE
									+ " = "
									+ ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK
									+ ")",
							new String[] { String.valueOf(data.getData().getLastPathSegment()) }, null);
					while (cursor.moveToNext()) {
						String fn = adjustPhoneNumber(cursor.getString(0));
						if(isPhoneNumberValid(fn))
							faxNumbers.add(fn);
					}
					
					// No usable number shows a warning, several open a list to choose from, and
					// exactly one fills the field directly.
					if (faxNumbers.size() < 1) {
						new CustomDialog.Builder()
						.setDialogType(CustomDialog.DialogType.WARNING)
						.setBodyTextViewData(R.string.new_fax_no_valid_fax_number_found)
						.build(this).show();
					}
					else if (faxNumbers.size() > 1) {
						new AlertDialog.Builder(this).setItems(faxNumbers.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								et_faxNumber.setText(faxNumbers.get(which));
							}
						}).create().show();
					}
					else {
						et_faxNumber.setText(faxNumbers.get(0));
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				// This path returns before super.onActivityResult, unlike the other branches.
				return;
			}
			break;
		case ACTIVITY_REQUEST_PICK_IMAGE_FROM_CAMERA: {
			try {
				if (resultCode == RESULT_OK) {
					// The camera wrote the capture to the path given as EXTRA_OUTPUT; without that
					// file there is nothing to add.
					File tmpPhoto = new File(Environment.getExternalStorageDirectory(), TMP_PHOTO_FILENAME);
					if(!tmpPhoto.exists())
						return;
					// Added with the blank check but not as a temporary file, so the photo is not
					// deleted after its thumbnail is built.
					addItemFromFile(tmpPhoto, true);
				}
			} catch (Exception e) {
				VayoLog.log(Level.WARNING, "Picking picture from camera result with error", e);
			}
			break;
		}
		case ACTIVITY_REQUEST_PICK_IMAGE_FROM_GALLERY:
			// The picked image URI is turned into a File, copied into private storage when it is
			// neither a file nor a media URI.
			if (resultCode == RESULT_OK)
				addItemFromFile(getFileFromUri(data.getData()), true);
			break;
		case ACTIVITY_REQUEST_PICK_DOCUMENT_FROM_FILES:
			if(resultCode != RESULT_OK)break;
			try{
				// A picked scenario replaces the whole form: current files are cleared, number and
				// message are filled from it, and its files are then added one by one. Any failure
				// here, such as missing extras, is ignored.
				FaxFile ff = (FaxFile) data.getSerializableExtra(PickFileActivity.EXTRA_FAX_FILE);
				if(ff.getMimeType() == FaxFile.MimeType.fax_scenario){
					clearFileList();
					et_faxNumber.setText(ff.getFaxScenario().getPhoneNumber());
					et_faxMessage.setText(ff.getFaxScenario().getMessage());
				}
				addItemFromFile(ff);
			} catch (Exception e) {
				// Ignore exception
			}
			break;
		case ACTIVITY_REQUEST_PREVIEW_FAX:
			if (resultCode == RESULT_OK) {
				clearFormValues();
				if (mHaveToExitAfterSend)
					finish();
			} else {
				// Cancelling the preview leaves the form as it is for changes; any other non-OK
				// result counts as a failed send.
				if (resultCode != RESULT_CANCELED)
					showCustomDialog(DIALOG_FAX_SENDING_FAILED);
			}
			break;
		case ACTIVITY_REQUEST_PICK_FAX_NUMBER:
			try{
				// The result code is not checked here; when the picker returns no data the
				// exception is caught and the form stays unchanged.
				String faxNumber = adjustPhoneNumber(data.getExtras().getString(AbstractPickPhoneActivity.EXTRA_PHONE_NUMBER));
				if(!TextUtils.isEmpty(faxNumber) && isPhoneNumberValid(faxNumber)){
					//workaround
					if(faxNumber.startsWith("972"))faxNumber.replaceFirst("972", "0");
					et_faxNumber.setText(faxNumber);
				}
				else new CustomDialog.Builder()
				.setDialogType(CustomDialog.DialogType.WARNING)
				.setBodyTextViewData(R.string.new_fax_invalid_fax_number)
				.build(this).show();
			}catch(Exception e){
				// Ignore exception
			}
			break;
		case ACTIVITY_REQUEST_EDIT_FAX:
			// Any result except cancel refreshes the thumbnail at the selected gallery position
			// from the bitmap FaxFileList holds for that index.
			if(resultCode != RESULT_CANCELED)
				mGalleryAdapter.updateItem(mCurrentlySelectedId, getMyApplication().getFaxFileList().getBitmap(mCurrentlySelectedId));
			break;
		case ACTIVITY_REQUEST_CHANGE_LANGUAGE:
			// The screen is restarted so its texts reload in the new language.
			restart();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps a URI to a local File. File URIs map directly; media-provider content URIs map through
	 * their DATA column path; other content URIs are copied into the private tmpFaxes directory.
	 * The result is null for a null URI, any other scheme, or anything that cannot be resolved.
	 */
	private File getFileFromUri(Uri uri){
		Cursor returnCursor = null;

		if (uri == null)
			return null;

		VayoLog.log(Level.INFO, "Processing uri conversion to File uri[" + uri + "]");

		if("file".equals(uri.getScheme())){
			return new File(URI.create(uri.toString()));
		} else if ("content".equals(uri.getScheme())) {
			// Media-provider URIs expose a file path in the DATA column, so no copy is needed.
			if("media".equals(uri.getHost())){
				try {
					returnCursor = getContentResolver().query(uri, new String[]{ MediaStore.Images.Media.DATA }, null, null, null);
					if(returnCursor != null && returnCursor.moveToFirst()){
						return new File(returnCursor.getString(0));
					}
				}finally{
					if(returnCursor != null)
						returnCursor.close();
				}
			}else{
				// The query only applies to a single document, so it returns at most one row.
				String filename = null;
				Long size = 0L;
				try {
					// moveToFirst() returns false if the cursor has 0 rows.
					returnCursor = getContentResolver().query(
							uri,
							new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE },
							null, null, null);
					if (returnCursor != null && returnCursor.moveToFirst()) {
						// Note it's called "Display Name".  This is
						// provider-specific, and might not necessarily be the file name.
						filename = returnCursor.getString(0);
						size = returnCursor.getLong(1);
					}
				} finally {
					if(returnCursor != null)
						returnCursor.close();
				}
				// Without a display name there is no name for the local copy, so the URI is given
				// up.
				if(filename == null){
					VayoLog.log(Level.WARNING, "Unable to resolve content uri name of uri:" + uri);
					return null;
				}
				
				try {
					// getDir creates the directory when needed, private to the app.
					File tmpDir = getDir("tmpFaxes", Context.MODE_PRIVATE);
					// Only the last path segment of the display name is used, and the canonical
					// parent must be the temp directory itself, so a name with directory parts or
					// one resolving elsewhere cannot put the copy outside it.
					File tmpFile = new File(tmpDir, new File(filename).getName());
					File tmpParent = tmpFile.getCanonicalFile().getParentFile();
					if(tmpParent == null || !tmpParent.equals(tmpDir.getCanonicalFile())){
						VayoLog.log(Level.WARNING, "Unable to resolve content uri name of uri:" + uri);
						return null;
					}
					// An earlier copy with the same display name is overwritten.
					FileUtils.copyStreams(getContentResolver().openInputStream(uri), new FileOutputStream(tmpFile));
					return tmpFile;
				} catch (Exception e) {
					VayoLog.log(Level.WARNING, "Unable to resolve content uri: " + uri);
					return null;
				}
			}
		} else {
			return null;
		}
		// Reached when the media query returns no row.
		return null;
	}

	/**
	 * Entry for files returned by the file picker: a scenario expands into its files, added
	 * without the blank check, while other files keep the mime type the picker determined.
	 */
	private void addItemFromFile(final FaxFile file){
		if(file.getMimeType() == FaxFile.MimeType.fax_scenario){
			for(File f : file.getFaxScenario())
				addItemFromFile(f, false);
		}else
			addItemFromFile(file, file.getMimeType(), true);
	}

	/**
	 * Overload for plain files: not temporary, mime type guessed from the extension.
	 */
	private void addItemFromFile(final File file, final boolean checkBlank){
		addItemFromFile(file, false, checkBlank);
	}

	private void addItemFromFile(final File file, final MimeType mimeType, final boolean checkBlank){
		addItemFromFile(file, mimeType, false, checkBlank);
	}

	/**
	 * Guesses the mime type from the file's extension; a null result is rejected by the main
	 * overload as unsupported.
	 */
	private void addItemFromFile(final File file, final boolean fileIsTempoaray, final boolean checkBlank){
		addItemFromFile(file, MimeType.guessFromExtension(file), fileIsTempoaray, checkBlank);
	}

	/**
	 * Checks synchronously on the UI thread for a null file, an empty file when checkBlank is set,
	 * and an unsupported type; each rejection shows its own dialog and adds nothing. Otherwise the
	 * thumbnail is built and the file registered in the background.
	 */
	private void addItemFromFile(final File file, final MimeType mimeType, final boolean fileIsTempoaray, final boolean checkBlank){
		if(file == null){
			VayoLog.log(Level.WARNING, "File can't be null");
			return;
		} else if(checkBlank && file.length() < 1) {
			new CustomDialog.Builder(DIALOG_FAX_FILE_IS_BLANK)
			.setBodyTextViewData(String.format(getString(R.string.new_fax_dialog_message_file_is_blank), file.getName()))
			.setNegativeButtonData(R.string.OK)
			.setClickListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).build(this).show();
			return;
		} else if(mimeType == null) {
			new CustomDialog.Builder(DIALOG_FAX_FILE_MIME_TYPE_IS_NOT_SUPPORTED)
			.setBodyTextViewData(String.format(getString(R.string.new_fax_dialog_message_mime_not_supported), file.getName()))
			.setNegativeButtonData(R.string.OK)
			.setClickListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).build(this).show();
			return;
		}

		// The background task adds to the shared FaxFileList, while the gallery and its visibility
		// change only in onPostExecute on the UI thread.
		new AsyncTask<Void, Void, Bitmap>(){

			Dialog progressDialog = null;
			Exception exception = null;
			// Dialog id to show on failure; it stays -1 for failures without a dedicated message,
			// which then show nothing.
			int errorDialog = -1;
			@Override
			protected void onPreExecute() {
				progressDialog = new CustomDialog.Builder(DIALOG_FAX_PREPARING_FAX_IMAGE)
				.setBodyTextViewData(R.string.new_fax_dialog_message_preparing_fax_image)
				.setDialogType(CustomDialog.DialogType.PROGRESS_INDETERMINATE)
				.setCancelable(false)
				.build(NewFaxActivity.this);
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				try{
					progressDialog.dismiss();
				}catch(Exception ignore){}
				try{
					if(exception == null){
						// Non-image types reach here with a null bitmap, passed alongside the mime
						// type's resource id.
						mGalleryAdapter.addItem(bitmap, mimeType.resourceId);
						list_items.setVisibility(View.VISIBLE);
					}else if(errorDialog!=-1) {
						showCustomDialog(errorDialog);
					}
				}finally{
					// Runs on every outcome: the bitmap is recycled and a temporary source file is
					// deleted, whether or not the add succeeded.
					if(bitmap != null) bitmap.recycle();
					if(fileIsTempoaray && file != null) file.delete();//clear temporary file
				}
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					Bitmap thumbnail = null;

					// Only non-TIFF images get a decoded thumbnail; other types, TIFF included,
					// are added without one.
					if("image".equals(mimeType.getContent()) && !("tiff".equals(mimeType.extension) || "tif".equals(mimeType.extension))){
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferQualityOverSpeed = true;
						options.inSampleSize = 1;
						// For JPEG and PNG a bounds-only decode reads the size first, and
						// Utils.calculateInSampleSize picks a subsampling factor against a square
						// of imageThumbnailSize, so the second decode yields a small bitmap; other
						// image types decode at full size.
						if(mimeType == MimeType.image_jpeg || mimeType == MimeType.image_jpg || mimeType == MimeType.image_png){
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(file.getAbsolutePath(), options);
							options.inSampleSize = Utils.calculateInSampleSize(options, new Rect(0,0, imageThumbnailSize, imageThumbnailSize));
							options.inJustDecodeBounds = false;
							options.inPreferQualityOverSpeed = false;
						}
						thumbnail = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
						if(thumbnail == null){
							VayoLog.log(Level.SEVERE, "Unable to decode image from File[" + file + "]");
							return null;
						}
					}
					// The size check runs on the FaxFile returned by the add, so an oversized file
					// is removed again before the exception carries the error to onPostExecute.
					FaxFile ff = getMyApplication().getFaxFileList().add(file, mimeType);
					if(ff.length() > MAX_FILE_SIZE){
						getMyApplication().getFaxFileList().remove(ff);
						errorDialog = DIALOG_FAX_EXCEEDED_MAX_SIZE;
						throw new Exception("Maximum file size exceeded " + MAX_FILE_SIZE);
					}

					return thumbnail;
				} catch (Exception e) {
					exception = e;
					VayoLog.log(Level.SEVERE, "Failed to process file: " + file, e);
				}
				return null;
			}
		}.execute();
	}
	

	/**
	 * Empties the shared list and the gallery adapter together so their indexes stay aligned.
	 */
	private void clearFileList(){
		getMyApplication().getFaxFileList().clear();
		mGalleryAdapter.clear();
		list_items.setVisibility(View.GONE);
	}

	/**
	 * Also unchecks preview and save, so the next send starts as a plain send.
	 */
	private void clearFormValues() {
		chb_preview.setChecked(false);
		chb_save.setChecked(false);
		et_faxNumber.setText("");
		et_faxMessage.setText("");
		clearFileList();
	}

	/**
	 * Normalises a number: null becomes empty, dialing symbols are stripped, and a leading 972 is
	 * dropped, with a local 0 added when 2 to 9 follows. For example "972-3-5551234" becomes
	 * "035551234", while "97212" becomes "12" because 1 does not match. Spaces inside the number
	 * are kept.
	 */
	private static String adjustPhoneNumber(String phoneNumber){
		phoneNumber = phoneNumber == null ? "" : phoneNumber.trim();
		//Remove dialing symbols
		phoneNumber = phoneNumber.replaceAll("[\\^\\*\\+\\-_pwPW#]", "");
		if(phoneNumber.startsWith("972")) {
			phoneNumber = phoneNumber.replaceFirst("972", "");
			// Strip the country code and restore the leading zero of the local number
			if(phoneNumber.matches("^[2-9].+$"))
				phoneNumber = "0" + phoneNumber;
		}
		return phoneNumber;
	}

	/**
	 * Accepts 9 to 12 digits only, so a number still holding spaces or brackets fails; "035551234"
	 * with 9 digits passes.
	 */
	private boolean isPhoneNumberValid(String phoneNumber){
		if (TextUtils.isEmpty(phoneNumber))
			return false;
		else
			return phoneNumber.matches("^\\d{9,12}$");
	}

	/**
	 * Checks in order and shows the first failing dialog: invalid number, then neither message nor
	 * files, then a non-empty message under 6 characters; "Hello" with files attached still fails
	 * on length.
	 */
	private boolean validateFormValues(final String phoneNumber, final String message, final FaxFileList list) {
		if (!isPhoneNumberValid(phoneNumber))
			showCustomDialog(DIALOG_FAX_PHONE_NUMBER_IS_INVALID);
		else if (TextUtils.isEmpty(message) && (list == null || list.size() < 1))
			showCustomDialog(DIALOG_FAX_CONTENT_IS_EMPTY);
		else if (!TextUtils.isEmpty(message) && message.length() < 6)
			showCustomDialog(DIALOG_FAX_CONTENT_MESSAGE_IS_TOO_SHORT);
		else
			return true;
		return false;
	}

	/**
	 * Time of the last handled back press, for the 100 ms window in onKeyDown.
	 */
	private long recievedKeyBackEventTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){//ignore back events repeated within 100ms
			if(System.currentTimeMillis() - recievedKeyBackEventTime < 100)return true;
			else recievedKeyBackEventTime = System.currentTimeMillis();
			// Back first closes whichever drawer is open; only with both closed does it finish the
			// screen.
			if(mDrawerLayout.isDrawerOpen(mDrawerList)){
				mDrawerLayout.closeDrawer(mDrawerList);
				return true;
			}
			if(mDrawerLayout.isDrawerOpen(mDrawerList2)){
				mDrawerLayout.closeDrawer(mDrawerList2);
				return true;
			}
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Maps drawer rows to the three sources. Without a header the rows start at 0, so the position
	 * is shifted up to keep cases 1 to 3 for files, gallery and camera.
	 */
	private final class DrawerAdd_FileItemSelectionListener implements AdapterView.OnItemClickListener{
		private final boolean withHeader;

		public DrawerAdd_FileItemSelectionListener(boolean withHeader) {
			this.withHeader = withHeader;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(!withHeader)position++;
			switch(position){
			case 1:
				TrackerFactory.getInstance(getBaseContext()).send(new Event(GA_screen_name, "סוג קובץ", "File", null));
				Intent chooser = new Intent(NewFaxActivity.this, PickFileActivity.class);
				chooser.setAction(Intent.ACTION_PICK);
				chooser.setData(Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
				startActivityForResult(chooser, ACTIVITY_REQUEST_PICK_DOCUMENT_FROM_FILES);
				break;
			case 2:
				TrackerFactory.getInstance(getBaseContext()).send(new Event(GA_screen_name, "סוג קובץ", "Gallery", null));
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);//All gallery displayed files are local
				intent.setAction(Intent.ACTION_PICK);
				startActivityForResult(Intent.createChooser(intent, getResources().getText(R.string.new_fax_chooser_title_get_image)), ACTIVITY_REQUEST_PICK_IMAGE_FROM_GALLERY);
				break;
			case 3:
				TrackerFactory.getInstance(getBaseContext()).send(new Event(GA_screen_name, "סוג קובץ", "Camera", null));
				Intent cintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), TMP_PHOTO_FILENAME)));
				startActivityForResult(cintent, ACTIVITY_REQUEST_PICK_IMAGE_FROM_CAMERA);
			}
			// Position 0 is the header row, which neither launches anything nor closes the drawer.
			if(position > 0)
				mDrawerLayout.closeDrawer(mDrawerList2);
		}
	}
	/**
	 * Row adapter for the drawer: text from the DrawerType's string array and the icon at the same
	 * position in its icon array; a missing icon or text is logged and the row is shown without
	 * it.
	 */
	private class DrawerAdapter extends ArrayAdapter<String>{
		final DrawerType mDType;
		private DrawerAdapter(final DrawerType dType) {
			super(NewFaxActivity.this, R.layout.drawer_record,
					NewFaxActivity.this.getResources().getStringArray(dType.textResources));
			mDType = dType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_record, null);
			try{
				((ImageView)convertView.findViewById(R.id.dr_ico_content_icon)).setImageResource(mDType.ico_resources[position]);
			}catch(Exception e){
				VayoLog.log(Level.WARNING, "Ico resource for position " + position + " of " + mDType + " is not available");
			}
			try{
				((TextView)convertView.findViewById(R.id.dr_tv_text)).setText(getItem(position));
			}catch(Exception e){
				VayoLog.log(Level.WARNING, "Text resource for position " + position + " of " + mDType + " is not available");
			}
			return convertView;
		}
	}
	/**
	 * Icon order must match the string array order and the click positions in
	 * DrawerAdd_FileItemSelectionListener: stored files, gallery, camera.
	 */
	private enum DrawerType{
		ADD_FILE(R.array.drawer_add_file_list, new int[]{ R.drawable.ico_drawer_stored_files, R.drawable.ico_drawer_gallery, R.drawable.ico_drawer_camera });

		final int textResources;
		final int[] ico_resources;
		private DrawerType(int text, int[] ico) {
			this.textResources = text;
			this.ico_resources = ico;
		}
	}

	/**
	 * Called on focus changes of the drawer list. After a 100 ms delay, on the UI thread, the
	 * drawer is unlocked while open so it can be swiped shut, and locked closed otherwise so it
	 * cannot be swiped open. Each call starts its own Timer.
	 */
	private void changeDrawerLockState(){
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(mDrawerLayout.isDrawerOpen(mDrawerList2))
							mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
						else
							mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					}
				});
			}
		}, 100);
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		//Restart from the home screen instead of restoring this screen's state
		Intent reloadIntent = new Intent(this, HomeActivityOld.class);
		// CLEAR_TASK with NEW_TASK removes every activity in the task, this one included, before
		// HomeActivityOld starts.
		reloadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(reloadIntent);
		finish();
	}
}
