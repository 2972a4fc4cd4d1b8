/*
 * Lets the user choose English or Hebrew. A choice is saved through the application and the screen
 * finishes with RESULT_OK, which the home screen uses to restart itself.
 */
package com.galravo.fax2mail.UI;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.galravo.Data.Language;
import com.galravo.fax2mail.R;

public class SetLanguageActivity extends DecoratorActivity {

    private RadioGroup mRadioGroup = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.language_settings);

        mRadioGroup = (RadioGroup) findViewById(R.id.ls_radio_group);

        // A stored language name of "he" selects Hebrew; any other value selects English.
        int languageMenuItemId = "he".equals(getMyApplication().getProperties().getLanguage().getName()) ? R.id.ls_hebrew : R.id.ls_english;
        // Checked before the listener is attached, so showing the current language does not save
        // it and close the screen.
        mRadioGroup.check(languageMenuItemId);

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.ls_english:
                        setAndSaveLanguage(Language.English);
                        break;
                    case R.id.ls_hebrew:
                        setAndSaveLanguage(Language.Hebrew);
                        break;
                }
            }
        });
    }

    private void setAndSaveLanguage(Language language) {
        getMyApplication().setLanguage(language);

        setResult(RESULT_OK);
        finish();
    }
}
