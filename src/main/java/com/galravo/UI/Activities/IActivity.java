/*
 * Declares what activities offer their callers: a language switch, exit, showing and removing
 * dialogs by id, and a log tag.
 */
package com.galravo.UI.Activities;

import com.galravo.CommonApp;
import com.galravo.Data.Language;

public interface IActivity<App extends CommonApp> {

	void updateLanguageConfiguration(final Language language);
	
	void exit();

    void showCustomDialog(final int dialogId);

    void removeCustomDialog(final int dialogId);

    public String getLogModuleTag();


}
