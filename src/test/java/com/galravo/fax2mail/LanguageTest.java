/*
 * Checks language switching. Picking a language on SetLanguageActivity, opened from MainActivity's
 * drawer, restarts MainActivity in that language. The choice is stored and applied again when the
 * app restarts under the device's locale. Drawer items are plain strings, so row reads them
 * straight from the adapter.
 */
package com.galravo.fax2mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.ListView;

import com.galravo.StubbedApp;
import com.galravo.fax2mail.UI.MainActivity;
import com.galravo.fax2mail.UI.SetLanguageActivity;
import com.galravo.utils.Utils;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LanguageTest extends StubbedApp {

	/** Picks the language on the screen MainActivity's last row opens, and returns the restarted MainActivity. */
	private static MainActivity choose(MainActivity main, int languageId) {
		// Row 4 of the drawer opens the language screen.
		shadowOf((ListView) main.findViewById(R.id.home_list_drawer)).performItemClick(4);
		final SetLanguageActivity language = next(main, SetLanguageActivity.class);
		language.findViewById(languageId).performClick();
		assertTrue(language.isFinishing());
		// The language screen's own result code is fed back to main, which finishes itself and
		// starts a fresh MainActivity in the new language.
		shadowOf(main).receiveResult(new Intent(main, SetLanguageActivity.class), shadowOf(language).getResultCode(), null);
		assertTrue(main.isFinishing());
		return next(main, MainActivity.class);
	}

	private static String row(Activity main, int position) {
		return (String) ((ListView) main.findViewById(R.id.home_list_drawer)).getAdapter().getItem(position);
	}

	@Test
	public void hebrewChosenHoldsAfterRestartThenEnglishChosenBack() {
		MainActivity main = loginToMain("alice", "alice123");
		assertEquals("Language", row(main, 4));
		main = choose(main, R.id.ls_hebrew);
		assertEquals("פקס חדש", row(main, 0));
		assertEquals("שפה", row(main, 4));
		assertEquals("שליחה", text(openNewFax(main), R.id.new_fax_btn_send));
		// isLanguageRTL becomes true for Hebrew, which is written right to left.
		assertTrue(Utils.isLanguageRTL(main));

		// A new process starts in the device's language; the stored choice is applied again.
		final Resources resources = app.getResources();
		final Configuration config = resources.getConfiguration();
		// Setting the configuration back to English before restartApp means the Hebrew row below
		// can only come from the stored choice.
		config.locale = Locale.ENGLISH;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
		restartApp();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("שפה", row(main, 4));

		// Choosing English again must undo both the strings and the text direction.
		main = choose(main, R.id.ls_english);
		assertEquals("New fax", row(main, 0));
		assertEquals("Send", text(openNewFax(main), R.id.new_fax_btn_send));
		assertFalse(Utils.isLanguageRTL(main));
	}
}
