/*
 * Names the selectable UI languages by language code; System has no code of its own and takes the
 * default Locale's, and isMe checks a stored code against an entry.
 */
package com.galravo.Data;

import java.util.Locale;

/**
 * UI language, stored by name in the properties. System follows the device: its name is the
 * device's current language code.
 */
public enum Language {
	System(null),
	English("en"),
	Hebrew("he");

	private final String mName;
	public final boolean isEnabled = true;

	Language(String name) {
		mName = name;
	}

	public String getName() {
		// Evaluated on every call, so System follows later changes to the default locale.
		return mName != null ? mName : Locale.getDefault().getLanguage();
	}

	/**
	 * Compares language codes through Locale, so "he" and its legacy form "iw" match.
	 */
	public boolean isMe(String language) {
		return new Locale(getName()).getLanguage().equals(new Locale(language).getLanguage());
	}
}
