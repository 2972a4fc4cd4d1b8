/*
 * Drives the new-fax screen under Robolectric: logging in, attaching files from Downloads or from
 * another app's content provider, reloading saved faxes, sending, and then checking what the fax
 * service reports. The helpers write real files to the emulated external storage and open
 * whichever picker the screen starts. They tap a row by name and hand the picker's result back to
 * the screen with receiveResult, because Robolectric does not pass results between activities.
 * Sent faxes are read back as today's outgoing list through GetFaxListTransaction, so tests
 * compare counts taken before and after a send. All tests share the app state reached through app,
 * such as the attached file list and the number history.
 */
package com.galravo.fax2mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galravo.StubbedApp;
import com.galravo.fax2mail.Data.FaxFile;
import com.galravo.fax2mail.Data.FaxStatusListType;
import com.galravo.fax2mail.Data.FaxStatusRecord;
import com.galravo.fax2mail.Protocol.GetFaxListTransaction;
import com.galravo.fax2mail.UI.FaxListActivity;
import com.galravo.fax2mail.UI.LoginActivity;
import com.galravo.fax2mail.UI.MainActivity;
import com.galravo.fax2mail.UI.NewFaxActivity;
import com.galravo.fax2mail.UI.PickFileActivity;
import com.galravo.fax2mail.UI.SetLanguageActivity;
import com.galravo.fax2mail.UI.SettingsActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class NewFaxTest extends StubbedApp {
	/**
	 * Typing +972-3-5550202 is expected to come back as this number: country code 972 written as a
	 * leading 0, punctuation dropped. It also serves as a valid number to type directly.
	 */
	private static final String BOB = "035550202";

	/** A file in the Downloads folder with the given content and modification time. */
	private static File download(String name, String content, long modified) throws Exception {
		// mkdirs is called because the public Downloads folder may not exist yet on fresh emulated
		// storage; an existing folder is left as is.
		final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		final File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes("UTF-8"));
		}
		// The time is set after the write, since writing would update it again; the picker test
		// orders rows by these times.
		file.setLastModified(modified);
		return file;
	}

	private static void clickRow(ListView list, int position) {
		// The row view is built through the adapter, and the position is passed as both position
		// and id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static Gallery gallery(Activity newFax) {
		return newFax.findViewById(R.id.new_fax_galery_items);
	}

	/** Starts the picker the screen asked for (files or saved faxes), picks the named row and hands the result back. */
	private static PickFileActivity pick(NewFaxActivity newFax, String name) {
		final PickFileActivity picker = next(newFax, PickFileActivity.class);
		final ListView list = picker.findViewById(R.id.pfile_list_view);
		// Rows are matched by FaxFile name, so ordering does not matter; the click passes a null
		// view, and the test relies on the picker's handler not needing it.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((FaxFile) list.getAdapter().getItem(i)).getName().equals(name)) {
				list.performItemClick(null, i, i);
				// The picker's own start intent, result code and result data go back to the
				// screen, as Android would deliver them when the picker finishes.
				shadowOf(newFax).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
				return picker;
			}
		// Reached when no row carries the name, for example a file whose extension the picker does
		// not list.
		throw new AssertionError(name + " is not listed");
	}

	private static void attachFromDownloads(NewFaxActivity newFax, String name) {
		// The count is taken before attaching, so the wait ends only once this one file has joined
		// the gallery, not on files already there.
		final int before = gallery(newFax).getCount();
		// Row 1 of the side drawer opens the file picker on Downloads.
		clickRow(newFax.findViewById(R.id.list_drawer2), 1);
		pick(newFax, name);
		waitFor(() -> gallery(newFax).getCount() == before + 1);
	}

	private static FaxStatusRecord[] sentToday() {
		// Both range ends are built from the current moment; the list is read right after
		// connect(false) returns, on the test thread.
		final GetFaxListTransaction list = new GetFaxListTransaction(FaxStatusListType.OUT, new GregorianCalendar(), new GregorianCalendar(), null);
		list.connect(false);
		return list.getFaxStatusList().getFaxStatusList();
	}

	@Test
	public void homeRowsOpenTheirScreensAndBackAsks() {
		final MainActivity main = loginToMain("alice", "alice123");
		final ListView rows = main.findViewById(R.id.home_list_drawer);
		final String[] texts = main.getResources().getStringArray(R.array.home_settings_list);
		// Expected screen for each drawer row, in row order; rows 1 and 2 open the same list
		// screen and differ only in the IN or OUT extra checked below.
		final Class<?>[] screens = {NewFaxActivity.class, FaxListActivity.class, FaxListActivity.class, SettingsActivity.class, SetLanguageActivity.class};
		assertEquals(5, rows.getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			// Each row view is built fresh, so its text and icon can be checked against the string
			// array entry at the same index.
			final View row = rows.getAdapter().getView(i, null, rows);
			assertEquals(texts[i], ((TextView) row.findViewById(R.id.dr_tv_text)).getText().toString());
			assertNotNull(((ImageView) row.findViewById(R.id.dr_ico_content_icon)).getDrawable());
			clickRow(rows, i);
			// getNextStartedActivity removes the intent it returns, so each loop step sees only
			// the activity its own click started.
			final Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			if (i == 1 || i == 2)
				assertEquals(i == 1 ? FaxStatusListType.IN : FaxStatusListType.OUT, started.getSerializableExtra("EXTRA_FAX_STATUS_LIST_TYPE"));
		}
		// Back on the home screen asks for confirmation: the exit question becomes the latest
		// dialog, and the activity is not finishing yet.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.new_fax_dialog_message_exit), dialogText());
		assertFalse(main.isFinishing());
	}

	@Test
	public void withoutLoginTheLoginFormComesFirstAndCancellingCloses() {
		// The screen is built without logging in, so its setup starts the login form first.
		final NewFaxActivity newFax = Robolectric.buildActivity(NewFaxActivity.class).setup().get();
		final Intent login = shadowOf(newFax).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// A RESULT_CANCELED with no data, as when the user leaves the login form, must close the
		// new-fax screen.
		shadowOf(newFax).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertTrue(newFax.isFinishing());
	}

	@Test
	public void faxWithMessageAndFileIsHeldByTheService() throws Exception {
		final NewFaxActivity newFax = openNewFax();
		download("contract.pdf", "%PDF-1.4 contract", System.currentTimeMillis());
		attachFromDownloads(newFax, "contract.pdf");
		// The count is taken before sending, so the check below holds whatever the outgoing list
		// already holds today.
		final int before = sentToday().length;

		send(newFax, "+972-3-5550202", "Hello Bob, the contract is attached");
		dialogShowing(newFax.getString(R.string.new_fax_sending_success));

		final FaxStatusRecord[] sent = sentToday();
		// Exactly one new record is expected; sent[0] is expected to be this fax, so the list is
		// expected newest first.
		assertEquals(before + 1, sent.length);
		assertEquals(BOB, sent[0].getFaxNumber());
		// Two pages are expected: the one attached file plus one for the typed message.
		assertEquals(2, sent[0].getPagesTotal());
		// The history keeps the number in the same local form.
		assertTrue(app.getHistoricalList().getRawList().stream().anyMatch(h -> BOB.equals(h.number)));
		// After a successful send the form is cleared: number field empty, attachment list empty
		// and the gallery hidden.
		assertEquals("", text(newFax, R.id.new_fax_et_fax_number));
		assertEquals(0, app.getFaxFileList().size());
		assertEquals(View.GONE, gallery(newFax).getVisibility());
	}

	@Test
	public void invalidNumberAndShortMessageShowTheirDialogs() {
		final NewFaxActivity newFax = openNewFax();
		// An eight-digit number is refused even with a long enough message.
		send(newFax, "12345678", "Hello there");
		assertEquals(newFax.getString(R.string.new_fax_invalid_fax_number), dialogText());
		// With a valid number, a two-character message brings the too-short dialog instead, so the
		// number check does not hide it.
		send(newFax, BOB, "Hi");
		assertEquals(newFax.getString(R.string.new_fax_content_message_is_too_short), dialogText());
	}

	@Test
	public void storedFileIsPickedNewestFirstAndRemoved() throws Exception {
		final NewFaxActivity newFax = openNewFax();
		// Distinct modification times fix the order: new.txt is newer than old.txt, and notes.xyz,
		// the newest, is used to check that its extension is not offered.
		download("old.txt", "old letter", 1000000L);
		download("new.txt", "new letter", 2000000L);
		download("notes.xyz", "unsupported", 3000000L);
		clickRow(newFax.findViewById(R.id.list_drawer2), 1);
		final PickFileActivity picker = next(newFax, PickFileActivity.class);
		final ListView list = picker.findViewById(R.id.pfile_list_view);
		// The picker is started on the Downloads folder, given as a file URI in the intent's data.
		assertEquals(Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)), picker.getIntent().getData());
		// Two rows: the .xyz file is left out even though it is the newest.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("new.txt", ((FaxFile) list.getAdapter().getItem(0)).getName());
		((EditText) picker.findViewById(R.id.pf_et_search)).setText("old");
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		shadowOf(newFax).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		waitFor(() -> gallery(newFax).getCount() == 1);
		assertEquals(1, app.getFaxFileList().size());
		// The listed file is kept, to check below that removing it from the gallery also deletes
		// it from disk.
		final File copy = app.getFaxFileList().get(0);

		// The delete button sits inside the row view the gallery adapter builds, so the row is
		// built and its button clicked directly.
		gallery(newFax).getAdapter().getView(0, null, gallery(newFax)).findViewById(R.id.gallery_btn_delete).performClick();
		assertEquals(0, gallery(newFax).getCount());
		assertEquals(0, app.getFaxFileList().size());
		assertFalse(copy.exists());

		// A working copy already gone from disk still leaves the list, and a later copy keeps clear of a listed one.
		attachFromDownloads(newFax, "new.txt");
		attachFromDownloads(newFax, "old.txt");
		// delete() returning true proves the copy existed, so the gallery removal below really
		// meets a missing file.
		assertTrue(app.getFaxFileList().get(0).delete());
		gallery(newFax).getAdapter().getView(0, null, gallery(newFax)).findViewById(R.id.gallery_btn_delete).performClick();
		// One entry is left, the copy for old.txt.
		assertEquals(1, app.getFaxFileList().size());
		attachFromDownloads(newFax, "new.txt");
		// The two File entries are compared, so a second copy reusing the listed path would fail
		// here.
		assertNotEquals(app.getFaxFileList().get(0), app.getFaxFileList().get(1));
	}

	/** Ticks 'Save', sends and names the fax in the dialog that asks for a name. */
	private void sendSaved(NewFaxActivity newFax, String name, String message) {
		((CheckBox) newFax.findViewById(R.id.new_fax_chb_save)).setChecked(true);
		// With Save ticked, sending is expected to open the naming dialog, which is the latest
		// dialog once send returns.
		send(newFax, BOB, message);
		final Dialog save = ShadowDialog.getLatestDialog();
		((EditText) save.findViewById(R.id.new_fax_et_save_fax)).setText(name);
		// The left button confirms the name.
		save.findViewById(R.id.dialog_leftButton).performClick();
	}

	@Test
	public void savedFaxIsLoadedBackAndItsNameIsTaken() throws Exception {
		final NewFaxActivity first = openNewFax();
		download("invoice.pdf", "%PDF-1.4 invoice", System.currentTimeMillis());
		attachFromDownloads(first, "invoice.pdf");
		// nanoTime makes the name unique for each run, so a fax saved by an earlier run under the
		// same name cannot bring the name-taken dialog early.
		final String name = "monthly" + System.nanoTime() + "-refs";
		sendSaved(first, name, "Monthly invoice");
		dialogShowing(first.getString(R.string.new_fax_sending_success));

		// The saved fax is loaded into a screen built after restartApp, not into the one that sent
		// it.
		restartApp();
		final NewFaxActivity newFax = Robolectric.buildActivity(NewFaxActivity.class).setup().get();
		// The edit button opens the picker on saved faxes, listed under their name with the .fs
		// suffix.
		newFax.findViewById(R.id.new_fax_btn_edit).performClick();
		pick(newFax, name + ".fs");
		// Loading restores the number, the message and the one attached file.
		waitFor(() -> gallery(newFax).getCount() == 1);
		assertEquals(BOB, text(newFax, R.id.new_fax_et_fax_number));
		assertEquals("Monthly invoice", text(newFax, R.id.new_fax_et_fax_message));
		assertEquals(1, app.getFaxFileList().size());

		// Saving again under the same name is refused with the name-unavailable dialog.
		sendSaved(newFax, name, "Monthly invoice");
		assertEquals(newFax.getString(R.string.new_fax_record_name_is_unavailable), dialogText());
	}

	/** Another app's files, offered through content URIs as a file provider does. */
	public static class SharingApp extends ContentProvider {
		/**
		 * The single file served for every URI; the test sets it before registering the provider.
		 */
		static File sFile;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row with only the display name and size, whatever the URI asks for; MatrixCursor
			// ignores values for columns outside the projection.
			final MatrixCursor cursor = new MatrixCursor(projection);
			cursor.newRow().add(OpenableColumns.DISPLAY_NAME, sFile.getName()).add(OpenableColumns.SIZE, sFile.length());
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The file is always opened read-only, whatever mode is requested.
			return ParcelFileDescriptor.open(sFile, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		/**
		 * The remaining operations do nothing; the test only queries and opens files.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void sharedFilesAreAttachedAndTheScreenClosesAfterSending() throws Exception {
		loginToMain("alice", "alice123");
		// One file is shared through a file URI and one through the provider's content URI, so
		// both kinds of stream get attached.
		final File shared = download("shared.pdf", "%PDF-1.4 shared", System.currentTimeMillis());
		SharingApp.sFile = download("provided.pdf", "%PDF-1.4 provided", System.currentTimeMillis());
		// Registered under the authority used in the content URI below.
		Robolectric.setupContentProvider(SharingApp.class, "other.app.files");
		final Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, NewFaxActivity.class).setType("application/pdf")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(Uri.fromFile(shared), Uri.parse("content://other.app.files/1"))));
		// The screen is started by the share intent itself, as when another app sends it files.
		final NewFaxActivity newFax = Robolectric.buildActivity(NewFaxActivity.class, share).setup().get();
		// Both streams end up in the gallery.
		waitFor(() -> gallery(newFax).getCount() == 2);

		// Sent with an empty message; the attachments alone are enough.
		send(newFax, BOB, "");
		// Confirming the success dialog finishes a screen that was opened by a share.
		dialogShowing(newFax.getString(R.string.new_fax_sending_success)).findViewById(R.id.dialog_leftButton).performClick();
		assertTrue(newFax.isFinishing());
	}
}
