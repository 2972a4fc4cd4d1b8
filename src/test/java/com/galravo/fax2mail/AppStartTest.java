package com.galravo.fax2mail;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.TextView;

import com.galravo.StubbedApp;
import com.galravo.fax2mail.UI.HomeActivityOld;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends StubbedApp {

	@Test
	public void launcherShowsTheAgreement() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
		assertEquals(HomeActivityOld.class.getName(), info.activityInfo.name);

		HomeActivityOld home = Robolectric.buildActivity(HomeActivityOld.class, launch).setup().get();
		Button agree = home.findViewById(R.id.agreement_btn_agree);
		TextView text = home.findViewById(R.id.agreement_tv);
		waitFor(agree::isEnabled);
		String agreement = new String(Files.readAllBytes(Paths.get("stubs", "agreement.txt")), "UTF-8");
		assertEquals(agreement.trim(), text.getText().toString().trim());
	}
}
