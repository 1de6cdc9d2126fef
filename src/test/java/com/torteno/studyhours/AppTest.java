/*
 * Gives every test a fresh DBManeger and helpers that act on screens as a user would. They start a
 * screen, click a view or a button found by its text, fill and confirm the latest dialog, follow
 * the intent a screen has just started, and hand a finished screen's result back to its parent.
 * Each action ends with idle, so posted work runs before the next assert. Screens are read back as
 * text by walking the view tree, and the cursor helpers close what they read, so cursorsLeftOpen
 * can count the cursors left open.
 */
package com.torteno.studyhours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the tests: drives the app's screens as a user does, under Robolectric, on the app's own
 * database (a new one for each test).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected DBManeger db;

	@Before
	public void setUpApp() {
		// The screens' AsyncTasks (deletes, reorder) run at once, so their result shows on idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Created before any screen starts, so a test can insert rows first and have the screen
		// show them.
		db = new DBManeger(RuntimeEnvironment.getApplication());
	}

	/** Starts a screen with this intent (null for none) and lets it settle. */
	protected <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup takes the screen through create, start and resume and makes it visible, so its
		// views can be clicked and read.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	protected <T extends Activity> T start(Class<T> screen) {
		return start(screen, null);
	}

	/** Starts Top as the launcher does. */
	protected Top top() {
		return start(Top.class);
	}

	/** Creates a book through Top's own dialog. */
	protected void addBook(Top top, String name) {
		click(top, R.id.group_button0);
		type(R.id.name, name);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Opens the screen that {@code from} has just started, with the intent it built. */
	protected <T extends Activity> T open(Activity from, Class<T> screen) {
		// Consumes the next started intent, so each call matches one startActivity, in order.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	/** Hands the result that {@code child} finished with back to {@code parent}. */
	protected void back(Activity child, Activity parent) {
		// The request is looked up by the intent the child was started with, so the child should
		// come from open on this same parent.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		idle();
	}

	protected void idle() {
		// Runs everything queued on the main looper, including posted UI updates and the AsyncTask
		// results that setUpApp makes run at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void click(View view) {
		view.performClick();
		idle();
	}

	protected void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	/** Clicks the first shown button with this text. */
	protected void click(Activity activity, String text) {
		Button button = find(activity.getWindow().getDecorView(), text);
		assertNotNull("no button " + text, button);
		click(button);
	}

	protected Button find(View view, String text) {
		// Hidden views and everything under them are skipped, so a GONE button is never matched.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The match is exact, on the whole text.
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			// The search goes depth first in child order, so the first match in layout order wins.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected AlertDialog dialog() {
		// The latest dialog built, even if it has already been dismissed; type and press always
		// act on it.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Types into a view of the latest dialog. */
	protected void type(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	/** Presses a button of the latest dialog (AlertDialog.BUTTON_POSITIVE ...). */
	protected void press(int which) {
		click(dialog().getButton(which));
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Every text shown on the screen, a line each. */
	protected String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			// Every visible TextView, buttons included, adds its text and a newline, so a test can
			// match a run such as \nA\n to pin a whole line.
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	protected String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected int count(Cursor cursor) {
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	/** The _id of the row at this position of a cursor. */
	protected int idAt(Cursor cursor, int position) {
		// Reads column 0, which the find queries return as the _id, then closes the cursor.
		cursor.moveToPosition(position);
		int id = cursor.getInt(0);
		cursor.close();
		return id;
	}

	protected int firstId(Cursor cursor) {
		return idAt(cursor, 0);
	}

	/** Cursors opened since the last ShadowCloseGuard.reset() and not closed: each keeps its guard open. */
	protected int cursorsLeftOpen() {
		int open = 0;
		// Each cursor not closed leaves one guard error whose message names AbstractCursor.close;
		// other guard errors are not counted.
		for (Throwable guard : ShadowCloseGuard.getErrors()) {
			if (String.valueOf(guard.getMessage()).contains("AbstractCursor.close")) {
				open++;
			}
		}
		return open;
	}
}
