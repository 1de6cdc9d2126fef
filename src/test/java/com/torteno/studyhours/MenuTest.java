/*
 * Opens every screen with one intent carrying all the extras any of them reads, then clicks the
 * first two options-menu items. The first must start the partner list WebViewActivity with type
 * "pr_list". The second must send an ACTION_VIEW intent to the search page with an fr parameter.
 */
package com.torteno.studyhours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import jp.co.cayto.appc.sdk.android.WebViewActivity;

public class MenuTest extends AppTest {

	@Test
	public void everyScreenMenuOpensPartnerAppsAndWebSearch() {
		db.insertBook(1, "A");
		top();
		Class<?>[] screens = {Top.class, StudyCalendar.class, Input.class, SetTarget.class, Progress.class,
				Graph.class, Analyze.class, AnalyzeConditionTotal.class, AnalyzeConditionCtg1.class,
				AnalyzeConditionCtg2.class, AnalyzeTotal.class, AnalyzeCtg1.class, AnalyzeCtg2.class, Ctg1.class,
				Ctg1Order.class, Ctg2.class, Ctg2Order.class, Counter.class, TestTimerStart.class,
				TestTimerStop.class, BackUp.class};
		for (Class<?> screen : screens) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
					.putExtra("BOOK_ID", 1).putExtra("CURRENT_YEAR", 2026).putExtra("CURRENT_MONTH", 4)
					.putExtra("LOG_YEAR", 2026).putExtra("LOG_MONTH", 4).putExtra("LOG_DAY", 1)
					.putExtra("START_YEAR", 2026).putExtra("START_MONTH", 1)
					.putExtra("END_YEAR", 2026).putExtra("END_MONTH", 4);
			Activity activity = start(screen.asSubclass(Activity.class), intent);
			shadowOf(activity).clickMenuItem(0);
			// getNextStartedActivity removes the intent it returns, so each check sees only what
			// the preceding click started.
			Intent partners = shadowOf(activity).getNextStartedActivity();
			assertEquals(screen.getSimpleName(), WebViewActivity.class.getName(), partners.getComponent().getClassName());
			assertEquals("pr_list", partners.getStringExtra("type"));
			shadowOf(activity).clickMenuItem(1);
			Intent search = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, search.getAction());
			assertTrue(screen.getSimpleName(), search.getDataString().startsWith("http://smart-search.jp/?fr="));
		}
	}
}
