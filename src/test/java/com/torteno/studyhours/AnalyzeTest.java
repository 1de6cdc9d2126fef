/*
 * Checks the three analysis screens (total, per Ctg1 row, per Ctg2 row) against logs with known
 * minutes. One test walks the menu from Top through the calendar and the condition screens, using
 * the rows Top starts with. The others start each result screen directly, with the extras its
 * condition screen would put, over a seed whose minutes are distinct powers of two, so every
 * expected sum names exactly which logs were counted. hm builds the text a screen shows for a
 * time, and cursorsLeftOpen checks that each screen closes its cursors.
 */
package com.torteno.studyhours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Spinner;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

public class AnalyzeTest extends AppTest {

	private void log(int book, int y, int m, int d, int ctg1, int ctg2, int minutes) {
		// The last argument is the yyyymmdd sort key; for example, 2023, 3, 1 gives 20230301.
		db.insertLog(book, y, m, d, ctg1, ctg2, minutes, "", y * 10000 + m * 100 + d);
	}

	/**
	 * Must get a fresh cursor, positioned before its first row; it stores column 0 of each row at
	 * that row's position and closes the cursor.
	 */
	private int[] ids(Cursor cursor) {
		int[] ids = new int[cursor.getCount()];
		while (cursor.moveToNext()) {
			ids[cursor.getPosition()] = cursor.getInt(0);
		}
		cursor.close();
		return ids;
	}

	private Spinner spinner(Activity activity, int id) {
		return (Spinner) activity.findViewById(id);
	}

	private static String hm(int minutes) {
		// A time as screen() returns it, between line breaks; for example, 90 gives 1時間30分 and 0
		// gives 0時間0分.
		return "\n" + minutes / 60 + "時間" + minutes % 60 + "分\n";
	}

	/** Starts an analysis of book 1 with the extras its condition screen puts; returns its screen. */
	private String show(Class<? extends Activity> screen, int sy, int sm, int ey, int em, int ctg1Index, int ctg2Index) {
		// BOOK_ID is always 1, so logs of book 2 must never count.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
				.putExtra("BOOK_ID", 1)
				.putExtra("START_YEAR", sy).putExtra("START_MONTH", sm)
				.putExtra("END_YEAR", ey).putExtra("END_MONTH", em)
				.putExtra("CTG1_INDEX", ctg1Index).putExtra("CTG2_INDEX", ctg2Index);
		return screen(start(screen, intent));
	}

	private String spring(Class<? extends Activity> screen, int ctg1Index, int ctg2Index) {
		// March through May 2023 as whole months, from 3/1 to 5/31.
		return show(screen, 2023, 3, 2023, 5, ctg1Index, ctg2Index);
	}

	/**
	 * Subjects S0, S1, S2 and categories C0, C1 in priority order, their _ids in another order, so
	 * a filter position only works through the priority-ordered lists. Minutes are powers of two.
	 */
	private void seed() {
		// S2 is inserted first, so the _id order differs from the priority order.
		int s2 = (int) db.insertCtg1(2, "S2");
		int s0 = (int) db.insertCtg1(0, "S0");
		int s1 = (int) db.insertCtg1(1, "S1");
		int c1 = (int) db.insertCtg2(1, "C1");
		int c0 = (int) db.insertCtg2(0, "C0");
		// 2/28 and 6/1 lie just outside the spring range, while 3/1 and 5/31 lie just inside it.
		log(1, 2023, 2, 28, s0, c0, 1);
		log(1, 2023, 3, 1, s0, c0, 2);
		log(1, 2023, 5, 31, s1, c1, 4);
		log(1, 2023, 6, 1, s0, c0, 8);
		// Book 2, inside the range: its 16 must never appear in a sum for book 1.
		log(2, 2023, 4, 10, s0, c0, 16);
		log(1, 2023, 4, 10, s2, c0, 32);
		// 256 on 11/30 and 128 on 2024/1/1 sit on either side of December, so a December sum of 64
		// shows that both month ends hold.
		log(1, 2023, 11, 30, s1, c0, 256);
		log(1, 2023, 12, 31, s1, c0, 64);
		log(1, 2024, 1, 1, s1, c0, 128);
	}

	@Test
	public void analyzeMenuOpensTheThreeAnalyses() {
		db.insertBook(1, "A");
		Top top = top();
		// The ids are read only after Top has started, because the asserts name the rows Top shows
		// (英語, なし).
		int book = firstId(db.findAllBook());
		int[] subject = ids(db.findAllCtg1());
		int category = ids(db.findAllCtg2())[0];
		// Dates come from today, so the logs fall in the month the condition screens preselect.
		Calendar now = Calendar.getInstance();
		int y = now.get(Calendar.YEAR);
		int m = now.get(Calendar.MONTH) + 1;
		log(book, y - 1, 12, 15, subject[0], category, 30);
		log(book, y, m, 1, subject[0], category, 90);
		log(book, y, m, 1, subject[4], category, 45);

		click(top, "A");
		StudyCalendar cal = open(top, StudyCalendar.class);
		click(cal, R.id.analyze_button);
		Analyze menu = open(cal, Analyze.class);

		click(menu, R.id.analyze_button0);
		AnalyzeConditionTotal total = open(menu, AnalyzeConditionTotal.class);
		assertEquals("英語", spinner(total, R.id.target_ctg1).getItemAtPosition(1));
		// Start year position 1 and month position 11 (December) must reach last year's December
		// log, so that 英語 totals 30 + 90 = 120 while the 45 under another row is filtered out.
		spinner(total, R.id.target_start_year).setSelection(1);
		spinner(total, R.id.target_start_month).setSelection(11);
		spinner(total, R.id.target_ctg1).setSelection(1);
		click(total, R.id.analyze_button);
		assertTrue(screen(open(total, AnalyzeTotal.class)).contains(hm(120)));

		click(menu, R.id.analyze_button1);
		AnalyzeConditionCtg1 bySubject = open(menu, AnalyzeConditionCtg1.class);
		// With the defaults only the current month counts, so 英語 shows 90, not 120.
		click(bySubject, R.id.analyze_button);
		String rows = screen(open(bySubject, AnalyzeCtg1.class));
		assertTrue(rows.contains("英語" + hm(90) + "国語" + hm(0)));
		assertTrue(rows.contains("数学" + hm(45) + "物理"));

		click(menu, R.id.analyze_button2);
		AnalyzeConditionCtg2 byCategory = open(menu, AnalyzeConditionCtg2.class);
		// Position 5 is subject[4], since position 0 means all; only its 45 shows, under なし.
		spinner(byCategory, R.id.target_ctg1).setSelection(5);
		click(byCategory, R.id.analyze_button);
		assertTrue(screen(open(byCategory, AnalyzeCtg2.class)).contains("なし" + hm(45)));
	}

	@Test
	public void totalTakesWholeMonthsOfTheBookAndFiltersByPosition() {
		seed();
		// Clears the guards left by seeding, so cursorsLeftOpen counts only cursors of the screen
		// started next.
		ShadowCloseGuard.reset();
		// Positions 0 mean all: book 1 has 2 (3/1), 4 (5/31) and 32 (4/10) in spring, while 1 and
		// 8 fall outside the months and 16 belongs to book 2.
		assertTrue(spring(AnalyzeTotal.class, 0, 0).contains(hm(2 + 4 + 32)));
		assertEquals("every cursor is closed", 0, cursorsLeftOpen());
		// an end month of December ends on the 31st, before next January
		assertTrue(show(AnalyzeTotal.class, 2023, 12, 2023, 12, 0, 0).contains(hm(64)));
		// Position 1 is S0 by priority, though S0 is not the lowest _id; position 3 is S2, with
		// its 32.
		assertTrue(spring(AnalyzeTotal.class, 1, 0).contains(hm(2)));
		assertTrue(spring(AnalyzeTotal.class, 3, 0).contains(hm(32)));
		// Category position 2 is C1, logged only on 5/31 with 4; S0 has no C1 logs, so the next
		// check gives 0.
		assertTrue(spring(AnalyzeTotal.class, 0, 2).contains(hm(4)));
		assertTrue(spring(AnalyzeTotal.class, 1, 2).contains(hm(0)));
	}

	@Test
	public void perSubjectRowsTakeWholeMonthsAndFilterByCategoryPosition() {
		seed();
		ShadowCloseGuard.reset();
		// Rows follow priority, each with its spring minutes.
		assertTrue(spring(AnalyzeCtg1.class, 0, 0).contains("S0" + hm(2) + "S1" + hm(4) + "S2" + hm(32)));
		assertEquals("every cursor is closed", 0, cursorsLeftOpen());
		// Category position 1 (C0) zeroes S1, whose only spring log is under C1.
		assertTrue(spring(AnalyzeCtg1.class, 0, 1).contains("S0" + hm(2) + "S1" + hm(0) + "S2" + hm(32)));
		assertTrue(spring(AnalyzeCtg1.class, 0, 2).contains("S0" + hm(0) + "S1" + hm(4) + "S2" + hm(0)));
		assertTrue(show(AnalyzeCtg1.class, 2023, 12, 2023, 12, 0, 0).contains("S0" + hm(0) + "S1" + hm(64) + "S2" + hm(0)));
	}

	@Test
	public void perCategoryRowsTakeWholeMonthsAndFilterBySubjectPosition() {
		seed();
		ShadowCloseGuard.reset();
		// C0 gathers S0's 2 and S2's 32; in the checks below, subject position 1 (S0) keeps only
		// C0's 2, and position 2 (S1) keeps only C1's 4.
		assertTrue(spring(AnalyzeCtg2.class, 0, 0).contains("C0" + hm(2 + 32) + "C1" + hm(4)));
		assertEquals("every cursor is closed", 0, cursorsLeftOpen());
		assertTrue(spring(AnalyzeCtg2.class, 1, 0).contains("C0" + hm(2) + "C1" + hm(0)));
		assertTrue(spring(AnalyzeCtg2.class, 2, 0).contains("C0" + hm(0) + "C1" + hm(4)));
		assertTrue(show(AnalyzeCtg2.class, 2023, 12, 2023, 12, 0, 0).contains("C0" + hm(64) + "C1" + hm(0)));
	}
}
