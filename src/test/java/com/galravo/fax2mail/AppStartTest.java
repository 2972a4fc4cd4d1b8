/*
 * Drives the app's first screens through Robolectric, rewriting the service config and calling
 * restartApp between steps. The agreement screen must fetch its text before Agree enables. A
 * failed fetch offers Try again, and a confirmed agreement persists, so later starts go straight
 * to login. Two tests check network settings read from the config: every issuer entry is kept, and
 * with system trust checking off a self-signed server is still refused. Tests that change static
 * NetSettings fields set them back, since static fields would otherwise carry into later tests in
 * the same JVM.
 */
package com.galravo.fax2mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.TextView;

import com.galravo.Network.NetSettings;
import com.galravo.StubbedApp;
import com.galravo.fax2mail.UI.HomeActivityOld;
import com.galravo.fax2mail.UI.LoginActivity;
import com.galravo.fax2mail.UI.RegistrationActivity;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AppStartTest extends StubbedApp {

	@Test
	public void launcherShowsTheAgreement() throws Exception {
		// The launcher intent must resolve to HomeActivityOld, so the manifest's launcher entry is
		// checked rather than assumed.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
		assertEquals(HomeActivityOld.class.getName(), info.activityInfo.name);

		HomeActivityOld home = Robolectric.buildActivity(HomeActivityOld.class, launch).setup().get();
		Button agree = home.findViewById(R.id.agreement_btn_agree);
		TextView text = home.findViewById(R.id.agreement_tv);
		// Agree enabling is taken as the sign that the agreement has arrived; comparing the text
		// before that would race the fetch.
		waitFor(agree::isEnabled);
		// Both sides are trimmed, so leading or trailing whitespace from the file or the view
		// doesn't fail the comparison.
		String agreement = new String(Files.readAllBytes(Paths.get("stubs", "agreement.txt")), "UTF-8");
		assertEquals(agreement.trim(), text.getText().toString().trim());
	}

	@Test
	public void failedFetchRetriesThenAgreeIsKeptAndLaterStartsGoToLogin() throws Exception {
		// Binding port 0 gets a free port, and the socket closes when the try ends, so the config
		// names a port nothing listens on and the fetch fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			writeConfig(app, closed.getLocalPort());
		}
		restartApp();
		HomeActivityOld home = Robolectric.buildActivity(HomeActivityOld.class).setup().get();
		Button agree = home.findViewById(R.id.agreement_btn_agree);
		assertEquals(home.getString(R.string.agreement_unable_to_retrieve_text), dialogText());
		// The failed fetch leaves Agree disabled; the dialog's left button is Try again and its
		// right one Exit.
		assertFalse(agree.isEnabled());
		Dialog failed = ShadowDialog.getLatestDialog();
		Button tryAgain = failed.findViewById(R.id.dialog_leftButton);
		assertEquals(home.getString(R.string.agreement_try_again), tryAgain.getText().toString());
		assertEquals(home.getString(R.string.agreement_exit), ((Button) failed.findViewById(R.id.dialog_rightButton)).getText().toString());

		// Try again succeeds only because the app is pointed back at the stub first, so this
		// exercises the retry path rather than the first fetch.
		pointAppAtStub();
		tryAgain.performClick();
		waitFor(agree::isEnabled);
		agree.performClick();
		LoginActivity login = next(home, LoginActivity.class);
		login.findViewById(R.id.login_tv_new_user).performClick();
		next(login, RegistrationActivity.class);

		// The stored confirmation must survive the restart and send Home straight on to Login.
		restartApp();
		assertTrue(app.getProperties().isAgreementConfirmed());
		next(Robolectric.buildActivity(HomeActivityOld.class).setup().get(), LoginActivity.class);
	}

	@Test
	public void everyIssuerOfTheConfigIsKept() throws Exception {
		// Both issuer entries sit in one config string and must both be parsed, in order, into
		// X500Principal values.
		writeConfig(app, "", "<issuer>CN=One</issuer> <issuer>CN=Two,O=Galravo</issuer>");
		restartApp();
		assertEquals(Arrays.asList(new X500Principal("CN=One"), new X500Principal("CN=Two,O=Galravo")),
				Arrays.asList(NetSettings.mRestrictToSubjectIssuers));
		// The issuer list is a static field, so it is reset here to keep it out of later tests.
		NetSettings.mRestrictToSubjectIssuers = null;
	}

	@Test
	public void untrustedCertificateIsRefusedWithSystemTrustCheckOff() throws Exception {
		final File store = new File("target/untrusted.p12");
		// Any earlier store is deleted first, because keytool -genkeypair fails when the keystore
		// already holds its default alias.
		store.delete();
		assertEquals(0, new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-keystore", store.getPath(), "-storepass", "changeit").start().waitFor());
		final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(store, "changeit".toCharArray()), "changeit".toCharArray());
		final SSLContext tls = SSLContext.getInstance("TLS");
		// Null trust managers and random source take the defaults; the server only needs its own
		// key.
		tls.init(keys.getKeyManagers(), null, null);
		final AtomicInteger handshakes = new AtomicInteger();
		try (ServerSocket server = tls.getServerSocketFactory().createServerSocket(0)) {
			// The accept loop counts handshakes that complete. When a client aborts,
			// startHandshake throws and the exception is swallowed, so the loop keeps accepting
			// until the server socket closes.
			final Thread thread = new Thread(() -> {
				while (!server.isClosed())
					try (Socket client = server.accept()) {
						((SSLSocket) client).startHandshake();
						handshakes.incrementAndGet();
					} catch (Exception e) {
					}
			});
			// Daemon, so a thread still blocked in accept can't keep the test JVM alive.
			thread.setDaemon(true);
			thread.start();
			// This turns secure connections on and system trust checking off, and sets the SSL
			// port to this server; the empty second argument adds no issuers.
			writeConfig(app, "useSecureWifiConnection=\"true\" isToVerifySystemTrust=\"false\" ssl_port=\""
					+ server.getLocalPort() + "\"", "");
			restartApp();
			HomeActivityOld home = Robolectric.buildActivity(HomeActivityOld.class).setup().get();
			dialogShowing(home.getString(R.string.agreement_unable_to_retrieve_text));
			// Zero completed handshakes shows the app aborted the TLS handshake itself, so no
			// request travelled over the untrusted connection.
			assertEquals(0, handshakes.get());
		} finally {
			// These flags are static and set from the config, so they are put back to false and
			// true before later tests run.
			NetSettings.USE_SECURE_CONNECTION = false;
			NetSettings.mIsToVerifySystemTrust = true;
		}
	}
}
