/*
 * Finds the launcher activity the manifest declares, starts it, runs the main looper's queued
 * work, and then dumps visible text to standard output. It asserts nothing; it only gives a
 * readable picture of the first screen.
 */
package com.torteno.studyhours;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, run by `mvn -q test -Dtest=Launch` (its name keeps it out of the default test run):
 * finds the manifest's launcher activity, starts it under Robolectric and prints every text on its
 * screen and in any dialog showing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The package manager resolves the launcher from the merged manifest, so this follows
		// whichever activity carries the launcher category.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		// Running queued tasks lets dialogs posted during start-up appear before the dump.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + launcher.getSimpleName());
		print(activity.getWindow().getDecorView());
		// The shadow's list also holds dialogs already dismissed, hence the isShowing check.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("== dialog");
				print(dialog.getWindow().getDecorView());
			}
		}
	}

	/**
	 * Depth-first walk that drops a whole subtree as soon as a view is not VISIBLE, so text inside
	 * a GONE or INVISIBLE parent is never printed. Empty texts are skipped.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
