/*
 * Drives the month calendar and the day input screens. The tests cover opening them from Top; each
 * day's time, running total and average; stepping months and days across month and year ends; and
 * adding, editing and deleting a day's entries up to the cap of thirty. year and month are
 * today's, so most tests run on the current month. Logs are inserted with their yyyymmdd sort key,
 * and dialogs are filled through the AppTest helpers.
 */
package com.torteno.studyhours;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CalendarInputTest extends AppTest {

	private final int year = Calendar.getInstance().get(Calendar.YEAR);
	/**
	 * The month the calendar opens on by default; Calendar.MONTH is 0-based, hence + 1.
	 */
	private final int month = Calendar.getInstance().get(Calendar.MONTH) + 1;

	/**
	 * For example, 2024, 1, 1 gives 20240101, the key the app stores with each log.
	 */
	private int key(int y, int m, int d) {
		return y * 10000 + m * 100 + d;
	}

	private LinearLayout rows(StudyCalendar cal) {
		return (LinearLayout) cal.findViewById(R.id.main_layout);
	}

	/** A day's time, running total and average. */
	private String row(StudyCalendar cal, int day) {
		// There is one row per day, in order, so day d is child d - 1; children 1 to 3 hold the
		// day's time, running total and average.
		LinearLayout row = (LinearLayout) rows(cal).getChildAt(day - 1);
		return ((TextView) row.getChildAt(1)).getText() + " " + ((TextView) row.getChildAt(2)).getText() + " "
				+ ((TextView) row.getChildAt(3)).getText();
	}

	private StudyCalendar calendar(int book) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudyCalendar.class).putExtra("BOOK_ID", book);
		return start(StudyCalendar.class, intent);
	}

	private Input input(int y, int m, int d) {
		// Adds one Ctg1 and one Ctg2 row, only on an empty table, so Input always has something to
		// pick; later calls reuse them.
		if (count(db.findAllCtg1()) == 0) {
			db.insertCtg1(1, "数学");
			db.insertCtg2(1, "演習");
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Input.class).putExtra("BOOK_ID", 1)
				.putExtra("LOG_YEAR", y).putExtra("LOG_MONTH", m).putExtra("LOG_DAY", d);
		return start(Input.class, intent);
	}

	private void add(Input input, String minutes, String memo) {
		// The minutes go in as text, so an empty string exercises the required-time check.
		click(input, "追加");
		type(R.id.dialog_time, minutes);
		type(R.id.dialog_memo, memo);
		press(BUTTON_POSITIVE);
	}

	private Intent opened(Activity from, int button, Class<?> screen) {
		click(from, button);
		// Takes the intent without starting the screen, so only the extras are checked.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void assertMonthExtras(Intent intent, int book) {
		assertEquals(book, intent.getIntExtra("BOOK_ID", -1));
		assertEquals(year, intent.getIntExtra("CURRENT_YEAR", -1));
		assertEquals(month, intent.getIntExtra("CURRENT_MONTH", -1));
	}

	@Test
	public void bookButtonOpensTheCalendarWhichLeadsToTheDayAndMonthScreens() {
		db.insertBook(1, "受験");
		Top top = top();
		int book = firstId(db.findAllBook());
		db.insertLog(book, year, month, 2, 1, 1, 135, "", key(year, month, 2));
		click(top, "受験");
		StudyCalendar cal = open(top, StudyCalendar.class);
		assertEquals(year + "/" + month, text(cal, R.id.current_year) + "/" + text(cal, R.id.current_month));
		// Day 2 holds 135 minutes (2時間15分), and its average is 135 / 2 = 67 (1時間7分), cut down to
		// whole minutes.
		assertEquals("2時間15分", text(cal, R.id.monthly_sum));
		assertEquals("2時間15分 2時間15分 1時間7分", row(cal, 2));

		// Child 2 is the row of day 3.
		click(rows(cal).getChildAt(2));
		Input input = open(cal, Input.class);
		assertEquals(year + "年" + month + "月3日", text(input, R.id.page_title));
		// Inserted behind the screen's back, so the calendar shows it only after the result is
		// handed back and it reloads.
		db.insertLog(book, year, month, 3, 1, 1, 30, "", key(year, month, 3));
		click(input, "戻る");
		assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
		back(input, cal);
		// Day 3: 30 minutes, a total of 135 + 30 = 165 (2時間45分) and an average of 165 / 3 = 55.
		assertEquals("0時間30分 2時間45分 0時間55分", row(cal, 3));
		assertEquals("2時間45分", text(cal, R.id.monthly_sum));

		assertMonthExtras(opened(cal, R.id.target_button, SetTarget.class), book);
		assertMonthExtras(opened(cal, R.id.progress_button, Progress.class), book);
		assertMonthExtras(opened(cal, R.id.graph_button, Graph.class), book);
		assertEquals(book, opened(cal, R.id.analyze_button, Analyze.class).getIntExtra("BOOK_ID", -1));

		// Renamed directly, so the new name shows in Top only if Top reloads on the calendar's
		// result.
		db.updateBook(book, 1, "資格");
		click(cal, "戻る");
		assertTrue(cal.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(cal).getResultCode());
		back(cal, top);
		assertTrue("Top shows the books again", screen(top).contains("資格\n"));

		// With the only Ctg2 row gone, opening a book is refused with a toast and nothing is
		// started.
		db.deleteCtg2(firstId(db.findAllCtg2()));
		click(top, "資格");
		assertEquals("科目又はカテゴリーが登録されていません", toast());
		assertNull(shadowOf(top).getNextStartedActivity());
	}

	@Test
	public void dayEntriesAreAddedEditedAndDeleted() {
		db.insertBook(1, "受験");
		Top top = top();
		click(top, "受験");
		StudyCalendar cal = open(top, StudyCalendar.class);
		click(rows(cal).getChildAt(4));
		Input input = open(cal, Input.class);

		// An empty time is rejected before any insert.
		add(input, "", "");
		assertEquals("勉強時間が入力されていません", toast());
		assertEquals(0, count(db.findLogBySelection(null)));

		click(input, "追加");
		((Spinner) dialog().findViewById(R.id.dialog_ctg1)).setSelection(1);
		type(R.id.dialog_time, "90");
		type(R.id.dialog_memo, "単語");
		press(BUTTON_POSITIVE);
		assertEquals("新規に登録しました", toast());
		Cursor log = db.findLogBySelection(null);
		assertEquals(1, log.getCount());
		log.moveToFirst();
		assertEquals(idAt(db.findAllCtg1(), 1), log.getInt(log.getColumnIndex("ctg1_id")));
		assertEquals(90, log.getInt(log.getColumnIndex("time")));
		assertEquals("単語", log.getString(log.getColumnIndex("memo")));
		// Child 4 was day 5, so the sort key is that day's yyyymmdd.
		assertEquals(key(year, month, 5), log.getInt(log.getColumnIndex("sort_key")));
		log.close();
		assertEquals("1時間30分", text(input, R.id.study_sum));
		assertTrue(screen(input).contains("国語\n【カテゴリ】\nなし\n【勉強時間】\n1時間30分\n【メモ】\n単語\n"));

		click(input, "編集");
		assertEquals("90", ((EditText) dialog().findViewById(R.id.dialog_time)).getText().toString());
		assertEquals(1, ((Spinner) dialog().findViewById(R.id.dialog_ctg1)).getSelectedItemPosition());
		type(R.id.dialog_time, "45");
		press(BUTTON_POSITIVE);
		assertEquals("更新しました", toast());
		// The edit replaces only the time; the memo and sort key stay.
		log = db.findLogBySelection("time = 45 AND memo = '単語' AND sort_key = " + key(year, month, 5));
		assertEquals(1, count(log));
		assertEquals("0時間45分", text(input, R.id.study_sum));

		click(input, "消去");
		assertEquals("データを消去します。よろしいですか？", dialogMessage());
		press(BUTTON_POSITIVE);
		assertEquals(0, count(db.findLogBySelection(null)));
		assertEquals("0時間0分", text(input, R.id.study_sum));
	}

	@Test
	public void calendarSumsTimeRunningTotalAndIntegerAverage() {
		// The number of days in the current month, which is also the number of calendar rows.
		int last = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
		db.insertLog(1, year, month, 1, 1, 1, 30, "", key(year, month, 1));
		db.insertLog(1, year, month, 1, 2, 1, 45, "", key(year, month, 1));
		db.insertLog(1, year, month, 3, 1, 1, 100, "", key(year, month, 3));
		// Book 2's log and next year's log must not count for book 1 this month.
		db.insertLog(2, year, month, 3, 1, 1, 500, "", key(year, month, 3));
		db.insertLog(1, year + 1, month, 3, 1, 1, 500, "", key(year + 1, month, 3));
		StudyCalendar cal = calendar(1);
		assertEquals(last, rows(cal).getChildCount());
		// Day 1 holds 30 + 45 = 75. Day 2 keeps the running 75 with an average of 75 / 2 = 37. Day
		// 3 reaches 175 with an average of 175 / 3 = 58. Each average uses integer division.
		assertEquals("1時間15分 1時間15分 1時間15分", row(cal, 1));
		assertEquals("0時間0分 1時間15分 0時間37分", row(cal, 2));
		assertEquals("1時間40分 2時間55分 0時間58分", row(cal, 3));
		// The last day averages 175 over the whole month; for example, 175 / 31 = 5 minutes.
		assertEquals("0時間0分 2時間55分 " + (175 / last / 60) + "時間" + (175 / last % 60) + "分", row(cal, last));
		assertEquals("2時間55分", text(cal, R.id.monthly_sum));
	}

	@Test
	public void monthsStepAcrossYearEnds() {
		db.insertLog(1, year, 12, 31, 1, 1, 30, "", key(year, 12, 31));
		db.insertLog(1, year + 1, 1, 31, 1, 1, 60, "", key(year + 1, 1, 31));
		StudyCalendar cal = calendar(1);
		// m is the 0-based index of the month shown after each click, so each step checks that
		// month's row count, up to December.
		for (int m = month; m < 12; m++) {
			click(cal, R.id.plus_button);
			assertEquals(new GregorianCalendar(year, m, 1).getActualMaximum(Calendar.DAY_OF_MONTH),
					rows(cal).getChildCount());
		}
		assertEquals(year + "/12/DECEMBER", text(cal, R.id.current_year) + "/" + text(cal, R.id.current_month)
				+ "/" + text(cal, R.id.current_month_e));
		assertEquals("0時間30分", text(cal, R.id.monthly_sum));

		click(cal, R.id.plus_button);
		assertEquals((year + 1) + "/1/JANUARY", text(cal, R.id.current_year) + "/" + text(cal, R.id.current_month)
				+ "/" + text(cal, R.id.current_month_e));
		assertEquals(31, rows(cal).getChildCount());
		// January 31: 60 minutes, and an average of 60 / 31 = 1.
		assertEquals("1時間0分 1時間0分 0時間1分", row(cal, 31));
		assertEquals("1時間0分", text(cal, R.id.monthly_sum));

		click(cal, R.id.minus_button);
		assertEquals(year + "/12", text(cal, R.id.current_year) + "/" + text(cal, R.id.current_month));
		assertEquals("0時間30分", text(cal, R.id.monthly_sum));
		// December 31 again: 30 / 31 is 0, so the average shows 0時間0分.
		assertEquals("0時間30分 0時間30分 0時間0分", row(cal, 31));
	}

	@Test
	public void daysStepAcrossMonthAndYearEnds() {
		db.insertLog(1, 2024, 1, 1, 1, 1, 20, "", 20240101);
		// Starts on 2023-12-31, one day before the only log.
		Input input = input(2023, 12, 31);
		assertEquals("0時間0分", text(input, R.id.study_sum));
		click(input, R.id.plus_button);
		assertEquals("2024年1月1日", text(input, R.id.page_title));
		assertEquals("0時間20分", text(input, R.id.study_sum));
		add(input, "15", "");
		// An entry made after stepping carries the new day's date and its key, 20240101.
		assertEquals(1, count(db.findLogBySelection("year = 2024 AND month = 1 AND day = 1 AND time = 15 AND sort_key = 20240101")));
		assertEquals("0時間35分", text(input, R.id.study_sum));
		click(input, R.id.minus_button);
		assertEquals("2023年12月31日", text(input, R.id.page_title));
		assertEquals("0時間0分", text(input, R.id.study_sum));

		input = input(2024, 3, 1);
		// 2024 is a leap year, so the day before March 1 is February 29.
		click(input, R.id.minus_button);
		assertEquals("2024年2月29日", text(input, R.id.page_title));
		click(input, R.id.plus_button);
		assertEquals("2024年3月1日", text(input, R.id.page_title));
	}

	@Test
	public void thirtyEntriesADayAtMost() {
		// 29 entries leave room for exactly one more.
		for (int i = 1; i <= 29; i++) {
			db.insertLog(1, 2024, 5, 10, 1, 1, 10, "m" + i, 20240510);
		}
		Input input = input(2024, 5, 10);
		add(input, "60", "last");
		assertEquals("新規に登録しました", toast());
		assertEquals(30, count(db.findLogBySelection("sort_key = 20240510")));
		// 29 × 10 + 60 = 350 minutes, shown as 5時間50分.
		assertEquals("5時間50分", text(input, R.id.study_sum));
		// Counts the 編集 buttons, one per entry shown.
		assertEquals(30, screen(input).split("編集\n", -1).length - 1);

		AlertDialog last = dialog();
		click(input, "追加");
		assertEquals("1日最大30件です。", toast());
		// At 30 entries the add button only shows a toast, so the latest dialog is still the
		// earlier one.
		assertSame("no entry dialog opens", last, dialog());
		assertEquals(30, count(db.findLogBySelection(null)));
	}
}
