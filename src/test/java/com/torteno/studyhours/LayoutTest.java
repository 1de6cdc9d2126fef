/*
 * Renders screens with native graphics so that text layout and view sizes are real, then measures
 * labels and controls. assertWhole checks a label's text layout against the view's inner height.
 * assertReachable adds a window-bounds check unless a ScrollView ancestor makes the control
 * reachable by scrolling.
 */
package com.torteno.studyhours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** On the host's default screen (320x470 dp) with real text sizes, labels are whole and controls reachable. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutTest extends AppTest {

	/** The label is one line, and the line fits inside the view's padding. */
	private void assertWhole(TextView view) {
		String label = view.getText().toString();
		assertEquals(label + " wraps", 1, view.getLayout().getLineCount());
		// The text layout's height must fit the view's height less top and bottom padding,
		// otherwise the label is clipped.
		assertTrue(label + " cut", view.getLayout().getHeight()
				<= view.getHeight() - view.getTotalPaddingTop() - view.getTotalPaddingBottom());
	}

	/** The view has room and lies inside the window or inside a ScrollView. */
	private void assertReachable(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertWhole((TextView) view);
		// Climbs parents until one is not a View, which is the view root; any ScrollView on the
		// way makes the bounds check unnecessary.
		for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
			if (parent instanceof ScrollView) {
				return;
			}
		}
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The view's top in window coordinates plus its height must not pass the decor view's
		// bottom.
		assertTrue(view.getResources().getResourceEntryName(id) + " off the window",
				at[1] + view.getHeight() <= activity.getWindow().getDecorView().getHeight());
	}

	/**
	 * The prefix picks the year and month extra names each screen reads, "LOG_" for Input and
	 * "CURRENT_" for the others.
	 */
	private <T extends Activity> T start(Class<T> screen, String prefix) {
		return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("BOOK_ID", 1)
				.putExtra(prefix + "YEAR", 2030).putExtra(prefix + "MONTH", 1).putExtra("LOG_DAY", 1));
	}

	private TextView button(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	@Test
	public void rowButtonLabelsAreWhole() {
		db.insertBook(1, "A");
		Top top = top();
		// A log on the opened day gives Input a row, so its edit and delete buttons exist to
		// measure.
		db.insertLog(1, 2030, 1, 1, 1, 1, 30, "", 20300101);
		Input input = start(Input.class, "LOG_");
		SetTarget set = start(SetTarget.class, "CURRENT_");
		assertWhole(button(top, "変更"));
		assertWhole(button(top, "消去"));
		assertWhole(button(input, "編集"));
		assertWhole(button(input, "消去"));
		assertWhole(button(set, "編集"));
	}

	@Test
	public void graphAndCounterControlsAreReachable() {
		Graph graph = start(Graph.class, "CURRENT_");
		for (int id : new int[] {R.id.small_button, R.id.large_button, R.id.return_button}) {
			assertReachable(graph, id);
		}
		db.insertBook(1, "A");
		top();
		Counter counter = start(Counter.class);
		// The first click starts the session, which shows reset; the second stops it; the third
		// opens the save dialog.
		click(counter, R.id.main_button);
		assertReachable(counter, R.id.reset_button);
		assertReachable(counter, R.id.return_button);
		click(counter, R.id.main_button);
		assertReachable(counter, R.id.return_button);
		click(counter, R.id.main_button);
		TextView memo = (TextView) dialog().findViewById(R.id.dialog_memo);
		memo.setText("memo");
		// Running queued work lets the memo field lay out its new text before it is measured.
		idle();
		assertWhole(memo);
	}
}
