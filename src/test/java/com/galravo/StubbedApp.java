/*
 * Helpers drive screens as a user would. next replays the intent an activity started, and waitFor
 * idles the main looper until a condition holds, so a test goes on only after worker-thread
 * answers have been handled.
 */
package com.galravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galravo.fax2mail.R;
import com.galravo.fax2mail.UI.HomeActivityOld;
import com.galravo.fax2mail.UI.LoginActivity;
import com.galravo.fax2mail.UI.MainActivity;
import com.galravo.fax2mail.UI.NewFaxActivity;

import faxstub.FaxServiceStub;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Base of the tests that run the app against the fax service's stand-in: one stub per sandbox, and
 * the app pointed at it through its own config.xml in the external files folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubbedApp {
	/**
	 * Static, so the first setup starts the stub and later tests reuse it, together with the port
	 * that start returned.
	 */
	protected static FaxServiceStub sStub;
	private static int sPort;
	protected Fax2MailApp app;

	@Before
	public void pointAppAtStub() throws Exception {
		if (sStub == null) {
			sStub = new FaxServiceStub(new File("stubs"));
			sPort = sStub.start(0);
		}
		app = (Fax2MailApp) RuntimeEnvironment.getApplication();
		// The config goes to the external files folder, so external storage is marked mounted
		// before writing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeConfig(app, sPort);
		// Read after writing, so the app's network settings point at this stub's port in every
		// test.
		app.readConfig(app);
	}

	/** Writes the config.xml that CommonApp.readConfig reads from the external files folder. */
	public static void writeConfig(CommonApp<?, ?, ?> app, int port) throws Exception {
		// For port 8080, networkSettings gets the fixed host, port="8080" and no content.
		writeConfig(app, "port=\"" + port + "\"", "");
	}

	/** Writes config.xml with the given attributes, besides the host, and content of its networkSettings tag. */
	public static void writeConfig(CommonApp<?, ?, ?> app, String attributes, String content) throws Exception {
		try (FileWriter writer = new FileWriter(app.composeApplicationExternalFile("config.xml"))) {
			// attributes is inserted unescaped, so callers pass ready XML text such as
			// port="8080"; try-with-resources closes the writer, so the file is complete before
			// readConfig runs.
			writer.write("<appConfig><networkSettings host=\"127.0.0.1\" " + attributes + ">" + content + "</networkSettings></appConfig>");
		}
	}

	/** Restarts the application object: it reads its configuration and properties again. */
	protected void restartApp() {
		// Calls onCreate again on the same object; nothing is torn down first.
		app.onCreate();
	}

	/** Runs the main looper until the condition holds: transactions answer from a worker thread. */
	public static void waitFor(BooleanSupplier condition) {
		// The fifteen-second deadline runs from the first call. Each round idles the looper,
		// checks the condition and sleeps 20 ms, so a condition that is already true returns after
		// a single idle.
		final long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling first runs the callbacks that worker threads posted, which the condition
			// often depends on.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("condition not reached in time");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Waits until a request begun after the given dialog has shown the activity's progress dialog
	 * and removed it (Robolectric's removeDialog forgets a dialog without dismissing it).
	 */
	public static void waitForAnswer(Activity activity, Dialog before) {
		// The latest dialog must differ from before, showing that something new appeared, and
		// dialog id 0 must no longer be registered with the activity.
		waitFor(() -> ShadowDialog.getLatestDialog() != before && shadowOf(activity).getDialogById(0) == null);
	}

	/** Starts, as the system would, the activity that the given one started last, of the given class. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		// Robolectric takes the intent off its queue here, so each call gets the next one; a class
		// mismatch fails the test before anything is built.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume, as the system would.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** The body text of the dialog shown last, once one is showing. */
	public static String dialogText() {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return dialogBody();
	}

	private static String dialogBody() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(R.id.dialog_body_text)).getText().toString();
	}

	/** Waits until the latest dialog shows the given text, and returns it. */
	public static Dialog dialogShowing(String text) {
		// dialogText already waits for a showing dialog; this outer wait repeats it until the text
		// matches.
		waitFor(() -> text.equals(dialogText()));
		return ShadowDialog.getLatestDialog();
	}

	/** Fills the new fax form's number and message as a user types them, and presses Send. */
	public static void send(NewFaxActivity newFax, String number, String message) {
		((EditText) newFax.findViewById(R.id.new_fax_et_fax_number)).setText(number);
		((EditText) newFax.findViewById(R.id.new_fax_et_fax_message)).setText(message);
		newFax.findViewById(R.id.new_fax_btn_send).performClick();
	}

	/** The text of the given view of the activity. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Fills the login form and sends it, waiting until the answer has been handled. */
	public static void submitLogin(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.sign_in_et_username)).setText(user);
		((EditText) login.findViewById(R.id.sign_in_et_password)).setText(password);
		login.findViewById(R.id.login_btn_login).performClick();
		final String pleaseWait = login.getString(R.string.please_wait);
		// Done when login is finishing, as on success, or when a dialog other than the please-wait
		// one shows, such as an error.
		waitFor(() -> login.isFinishing() || (ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && !pleaseWait.equals(dialogBody())));
	}

	/** From the launcher, with the agreement confirmed, through the login form to the home screen. */
	protected MainActivity loginToMain(String user, String password) {
		// Set before the home screen is built, and that screen then starts LoginActivity.
		app.getProperties().setAgreementConfirmed(true);
		HomeActivityOld home = Robolectric.buildActivity(HomeActivityOld.class).setup().get();
		LoginActivity login = next(home, LoginActivity.class);
		submitLogin(login, user, password);
		// Robolectric does not deliver the login's result to the home screen, so it is handed over
		// here; the home screen then starts MainActivity.
		shadowOf(home).receiveResult(new Intent(home, LoginActivity.class), shadowOf(login).getResultCode(), null);
		return next(home, MainActivity.class);
	}

	/** Logged in as alice, the home screen's first row opens the new fax form. */
	protected NewFaxActivity openNewFax() {
		return openNewFax("alice", "alice123");
	}

	/** Logged in as the given account, the home screen's first row opens the new fax form. */
	protected NewFaxActivity openNewFax(String user, String password) {
		return openNewFax(loginToMain(user, password));
	}

	/** The home screen's first row opens the new fax form. */
	protected static NewFaxActivity openNewFax(MainActivity main) {
		((ListView) main.findViewById(R.id.home_list_drawer)).performItemClick(null, 0, 0);
		// The click on row 0 has started NewFaxActivity, which next checks and builds.
		return next(main, NewFaxActivity.class);
	}
}
