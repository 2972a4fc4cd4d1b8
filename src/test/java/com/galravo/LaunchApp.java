/*
 * Starts the activity the launch intent names, under Robolectric with StubbedApp's configuration,
 * and waits for pending answers. It then prints every visible, non-empty text in that activity's
 * window, marking disabled views.
 */
package com.galravo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Not a test: the README's start command. Starts the app from its manifest's launcher against the
 * fax service's stand-in and prints what its first screen shows.
 */
public class LaunchApp extends StubbedApp {

	@Test
	public void launch() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The intent names the activity only by class name, so the class is loaded by reflection
		// and narrowed to Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// After a one-second pause, waitFor with a condition that is already true idles the main
		// looper once, running the answers posted meanwhile.
		Thread.sleep(1000);
		waitFor(() -> true);
		System.out.println("=== " + launcher.getSimpleName() + " ===");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Returning here skips the whole subtree of an invisible view.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText() + (view.isEnabled() ? "" : "  (disabled)"));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
