/*
 * Checks the phone picker that the new-fax screen opens from its contact button, in its paged and
 * tabbed forms. The number history is seeded through app. Contacts come from an in-memory
 * PhoneBook provider registered under the contacts authority. The picker's lists are found by
 * walking its view tree, filtered through its search field and tapped, and the picker's result is
 * handed back to the form by hand. The form then either shows the chosen number in local digits or
 * refuses it with the invalid-number dialog.
 */
package com.galravo.fax2mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galravo.StubbedApp;
import com.galravo.fax2mail.Data.HistoricFaxNumber;
import com.galravo.fax2mail.UI.AbstractPickPhoneActivity;
import com.galravo.fax2mail.UI.NewFaxActivity;
import com.galravo.fax2mail.UI.PickPhoneActivityPaged;
import com.galravo.fax2mail.UI.PickPhoneActivityTabbed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

public class PickPhoneTest extends StubbedApp {

	@Test
	public void historyIsKeptFilteredAndPicked() {
		// Seeded in this order, and the list is expected to show them in the same order.
		for (String number : new String[] { "035551234", "045559876", "036667777" })
			app.getHistoricalList().add(new HistoricFaxNumber(number));
		// The history added before restartApp must still be listed after it.
		restartApp();
		NewFaxActivity fax = openNewFax();
		PickPhoneActivityPaged picker = openPicker(fax);
		ListView history = list(picker, true);
		assertEquals(Arrays.asList("035551234", "045559876", "036667777"), numbers(history));

		// 03 keeps the two numbers that start with it; the filtered list is awaited rather than
		// checked at once.
		search(history, "03");
		waitFor(() -> history.getCount() == 2);
		assertEquals(Arrays.asList("035551234", "036667777"), numbers(history));
		// Row 1 of the filtered list is 036667777, the third number of the full list.
		pick(fax, picker, history, 1);
		assertEquals("036667777", numberField(fax));
	}

	@Test
	public void contactsListFaxNumbersSearchedByName() {
		// Contacts are read from this provider, registered under the real contacts authority.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		// Dana has a work fax and a mobile, Ron a home fax and a work fax; the mobile number must
		// not be listed, while 12345 is listed although it is too short to send.
		contact("Dana Levi", Phone.TYPE_FAX_WORK, "+972-3-555-0303");
		contact("Dana Levi", Phone.TYPE_MOBILE, "0525550000");
		contact("Ron Cohen", Phone.TYPE_FAX_HOME, "097770000");
		contact("Ron Cohen", Phone.TYPE_FAX_WORK, "12345");
		NewFaxActivity fax = openNewFax();
		PickPhoneActivityPaged picker = openPicker(fax);
		ListView book = list(picker, false);
		// Only fax-type numbers appear, in the form they were stored.
		assertEquals(Arrays.asList("+972-3-555-0303", "097770000", "12345"), numbers(book));

		// Searching ron in lower case matches by contact name and leaves Ron's two fax numbers.
		search(book, "ron");
		waitFor(() -> book.getCount() == 2);
		// Row 1 is 12345, which the form refuses with the invalid-number dialog, leaving the
		// number field empty.
		pick(fax, picker, book, 1);
		assertEquals(fax.getString(R.string.new_fax_invalid_fax_number), dialogText());
		assertEquals("", numberField(fax));

		// A new picker is needed because the first one finished.
		picker = openPicker(fax);
		pick(fax, picker, list(picker, false), 0);
		// Dana's +972-3-555-0303 arrives in local form: punctuation dropped and 972 replaced by a
		// leading 0.
		assertEquals("035550303", numberField(fax));
	}

	@Test
	@Config(shadows = { RealTabHost.class, RealTabSpec.class })
	public void tabbedPickerReturnsANumber() {
		app.getHistoricalList().add(new HistoricFaxNumber("035551234"));
		// The tabbed picker is built directly, without going through the new-fax screen.
		PickPhoneActivityTabbed picker = Robolectric.buildActivity(PickPhoneActivityTabbed.class).setup().get();
		TabHost tabs = picker.findViewById(android.R.id.tabhost);
		// The second tab holds the history list checked here, and its list is looked up under the
		// tab's current view.
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		ListView history = tabs.getCurrentView().findViewById(R.id.pp_list);
		tap(history, 0);
		// A tapped row finishes the picker with RESULT_OK and the number under EXTRA_PHONE_NUMBER.
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("035551234", shadowOf(picker).getResultIntent()
				.getStringExtra(AbstractPickPhoneActivity.EXTRA_PHONE_NUMBER));
	}

	/** The contact button's fax: pick, started as the system resolves it. */
	private PickPhoneActivityPaged openPicker(NewFaxActivity fax) {
		fax.findViewById(R.id.new_fax_ibtn_pick_contact).performClick();
		// peek leaves the started intent in place, so pick can still take it with
		// getNextStartedActivityForResult when it hands the result back.
		Intent pick = shadowOf(fax).peekNextStartedActivityForResult().intent;
		// The intent is resolved through the package manager, so the test checks that the manifest
		// routes it to the paged picker.
		ResolveInfo info = app.getPackageManager().resolveActivity(pick, 0);
		assertEquals(PickPhoneActivityPaged.class.getName(), info.activityInfo.name);
		// The picker is built from a copy of that intent pointed at the resolved class, which
		// keeps its action and extras.
		return Robolectric.buildActivity(PickPhoneActivityPaged.class,
				new Intent(pick).setClassName(app, info.activityInfo.name)).setup().get();
	}

	/** Taps the row and hands the picker's result back to the form. */
	private static void pick(NewFaxActivity fax, Activity picker, ListView list, int row) {
		tap(list, row);
		assertTrue(picker.isFinishing());
		// The request intent the form started goes back with the picker's result.
		shadowOf(fax).receiveResult(shadowOf(fax).getNextStartedActivityForResult().intent,
				shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static void tap(ListView list, int row) {
		// The adapter's own id for the row is passed, so a listener that reads the id gets the
		// real one.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
	}

	private static void search(ListView list, String text) {
		((EditText) ((View) list.getParent()).findViewById(R.id.pp_et_search)).setText(text);
	}

	private static String numberField(NewFaxActivity fax) {
		return ((EditText) fax.findViewById(R.id.new_fax_et_fax_number)).getText().toString();
	}

	/** The numbers the list shows, top down. */
	private static List<String> numbers(ListView list) {
		List<String> numbers = new ArrayList<>();
		// getCount covers only the rows left after filtering; each row view is built fresh so its
		// number text can be read.
		for (int i = 0; i < list.getCount(); i++)
			numbers.add(((TextView) list.getAdapter().getView(i, null, list)
					.findViewById(R.id.pp_phone_number)).getText().toString());
		return numbers;
	}

	/** The history list (an ArrayAdapter) or the phone book list among the picker's pages. */
	private static ListView list(Activity picker, boolean history) {
		// The pages may fill in after setup, so the list is waited for before it is returned.
		waitFor(() -> find(picker.getWindow().getDecorView(), history) != null);
		return find(picker.getWindow().getDecorView(), history);
	}

	private static ListView find(View view, boolean history) {
		// Both lists share one id, so the adapter type decides which one matches.
		if (view.getId() == R.id.pp_list && (((ListView) view).getAdapter() instanceof ArrayAdapter) == history)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = find(((ViewGroup) view).getChildAt(i), history);
				if (found != null)
					return found;
			}
		return null;
	}

	private void contact(String name, int type, String number) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		// Type, number and contact name all go into the provider's single table as one row.
		values.put(Phone.TYPE, type);
		values.put(Phone.NUMBER, number);
		app.getContentResolver().insert(Phone.CONTENT_URI, values);
	}

	/** Robolectric's own TabHost shadow keeps tabs aside; these let the real TabHost run. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/**
	 * No methods are shadowed here, so every TabSpec call runs the framework code.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** The device's contacts as the picker reads them: phone rows with their contact's name. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * An in-memory database is created in onCreate, so each registration of the provider
		 * starts with no contacts.
		 */
		private SQLiteDatabase mDb;

		@Override
		public boolean onCreate() {
			mDb = SQLiteDatabase.create(null);
			// One flat table keeps the display name beside each phone row, so selections on the
			// phone columns and on the name both work without joins.
			mDb.execSQL("CREATE TABLE phones (" + Phone._ID + " INTEGER PRIMARY KEY, " + Phone.NUMBER + " TEXT, "
					+ Phone.TYPE + " INTEGER, " + ContactsContract.Contacts.DISPLAY_NAME + " TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The URI is ignored; projection, selection, arguments and order go straight to the
			// table.
			return mDb.query("phones", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row id, or -1 if the insert failed, is appended to the given URI.
			return ContentUris.withAppendedId(uri, mDb.insert("phones", null, values));
		}

		/**
		 * Type lookup, delete and update are not used by the tests and do nothing.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
