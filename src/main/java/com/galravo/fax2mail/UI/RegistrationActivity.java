/*
 * Shows the registration layout under a fixed English header title, with no other behaviour.
 */
package com.galravo.fax2mail.UI;

import android.os.Bundle;

import com.galravo.fax2mail.R;

public class RegistrationActivity extends DecoratorActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration);

		mHeaderText.setText("Registration");
	}
}
