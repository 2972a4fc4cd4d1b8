/*
 * Round-trips credentials and fax settings through writeProperties and a restart of the
 * application object.
 */
package com.galravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galravo.fax2mail.Data.Credentials;
import com.galravo.fax2mail.Data.FaxSettings;

import org.junit.Test;

public class PropertiesTest extends StubbedApp {

	@Test
	public void credentialsAndFaxSettingsSurviveARestart() {
		FaxSettings settings = new FaxSettings();
		// The e-mail's '&' and the password's '<', '>' and '"' are characters that XML must
		// escape, so getting them back unchanged also covers escaping in the stored form.
		settings.setEmail1("a&b@example.com");
		settings.setDocType(FaxSettings.OutputDocType.TIFF);
		settings.setIsToNotifyBySMS(true);
		app.getProperties().setFaxSettings(settings);
		app.getProperties().setSaveCredentials(true);
		app.setSessionCredentials(new Credentials("alice", "p<w>\"d"));
		// Written before restartApp, because the restart rebuilds the properties from what was
		// stored.
		app.writeProperties();

		restartApp();

		Fax2MailProperties properties = app.getProperties();
		assertTrue(properties.isToSaveCredentials());
		assertEquals("alice", app.getSessionCredentials().getUserName());
		assertEquals("p<w>\"d", app.getSessionCredentials().getPassword());
		assertEquals("a&b@example.com", properties.getFaxSettings().getEmail1());
		assertEquals(FaxSettings.OutputDocType.TIFF, properties.getFaxSettings().getDocType());
		assertTrue(properties.getFaxSettings().isToNotifyBySMS());
	}
}
