/*
 * Covers the monthly target, progress and graph screens of book 1. It sets targets through the UI
 * or the database, logs study minutes, and reads the shown text or the recorded drawing. Drawn
 * overrides the Canvas drawing calls to record bar rectangles, progress point heights and the path
 * count. Bar height per logged hour therefore sets the scale that progress points are measured
 * against. Several cases cross from December into January to check year wrapping.
 */
package com.torteno.studyhours;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

public class TargetProgressGraphTest extends AppTest {

	/**
	 * Taken once per test; tests advance it by a month to work out the expected title after a
	 * next-month click.
	 */
	private final Calendar now = Calendar.getInstance();
	private final int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH) + 1;

	private StudyCalendar calendar() {
		db.insertBook(1, "A");
		Top top = top();
		click(top, "A");
		return open(top, StudyCalendar.class);
	}

	/**
	 * The id of the row at this position in findAllCtg1's order.
	 */
	private int subject(int index) {
		Cursor cursor = db.findAllCtg1();
		cursor.moveToPosition(index);
		int id = cursor.getInt(0);
		cursor.close();
		return id;
	}

	/** The one target row of book 1 for this subject and month. */
	private int target(int ctg1, int year, int month) {
		// Exactly one row is required, so a save that added a duplicate instead of updating would
		// fail here.
		Cursor cursor = db.findTargetBySelection("book_id = 1 AND ctg1_id = " + ctg1 + " AND year = " + year + " AND month = " + month);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		int target = cursor.getInt(cursor.getColumnIndex("target"));
		cursor.close();
		return target;
	}

	private void log(int year, int month, int day, int ctg1, int minutes) {
		// Book 1, category 1, and the date key as year × 10000 + month × 100 + day.
		db.insertLog(1, year, month, day, ctg1, 1, minutes, "", year * 10000 + month * 100 + day);
	}

	private <T extends Activity> T start(Class<T> screen, int year, int month) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("BOOK_ID", 1)
				.putExtra("CURRENT_YEAR", year).putExtra("CURRENT_MONTH", month);
		return start(screen, intent);
	}

	/** Keeps the graph's bars (rects), progress points (circles' y) and lines (paths). */
	private static class Drawn extends Canvas {
		final List<RectF> bars = new ArrayList<>();
		final List<Float> points = new ArrayList<>();
		int lines;

		Drawn() {
			// The bitmap only gives the canvas a size to draw into.
			super(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawRect(RectF rect, Paint paint) {
			bars.add(new RectF(rect));
		}

		@Override
		public void drawCircle(float x, float y, float radius, Paint paint) {
			points.add(y);
		}

		@Override
		public void drawPath(Path path, Paint paint) {
			lines++;
		}

		/**
		 * Assumes the graph draws one rectangle per day in day order, so day 1 is the first
		 * rectangle.
		 */
		float bar(int day) {
			return bars.get(day - 1).height();
		}
	}

	private Drawn draw(Graph graph) {
		Drawn canvas = new Drawn();
		((ViewGroup) graph.findViewById(R.id.graph_layout)).getChildAt(0).draw(canvas);
		return canvas;
	}

	private float between() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("StudyHours", Context.MODE_PRIVATE)
				.getFloat("default_between", -1);
	}

	private int days(int year, int month) {
		Calendar c = Calendar.getInstance();
		// Clearing first stops the current time of day from carrying into the date. Calendar
		// months are zero-based, hence month − 1.
		c.clear();
		c.set(year, month - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	@Test
	public void targetIsSetFromTheCalendar() {
		StudyCalendar cal = calendar();
		click(cal, R.id.target_button);
		SetTarget set = open(cal, SetTarget.class);
		assertEquals(y + "年" + m + "月", text(set, R.id.page_title));
		// Edits the first subject: 1 hour 30 minutes is stored as 90 minutes.
		click(set, "編集");
		type(R.id.target_hour, "1");
		type(R.id.target_minute, "30");
		press(BUTTON_POSITIVE);
		assertEquals("設定しました", toast());
		assertTrue(screen(set).contains("英語\n1時間30分\n"));
		assertEquals("《1時間30分》", text(set, R.id.target_sum));
		assertEquals(90, target(subject(0), y, m));

		click(set, "編集");
		// With both fields empty the save is refused, and the stored 90 remains.
		type(R.id.target_hour, "");
		type(R.id.target_minute, "");
		press(BUTTON_POSITIVE);
		assertEquals("目標時間が入力されていません", toast());
		assertEquals(90, target(subject(0), y, m));
	}

	@Test
	public void copyTakesLastMonthAndSavingUpdatesTheRow() {
		int eng = (int) db.insertCtg1(1, "英語"), jpn = (int) db.insertCtg1(2, "国語"), math = (int) db.insertCtg1(3, "数学");
		db.insertTarget(1, eng, 2029, 12, 120);
		db.insertTarget(1, jpn, 2029, 12, 45);
		db.insertTarget(2, math, 2029, 12, 999);
		db.insertTarget(1, eng, 2030, 1, 10);
		db.insertTarget(1, math, 2030, 1, 30);
		SetTarget set = start(SetTarget.class, 2030, 1);
		// Before the copy, 10 + 30 = 40 minutes.
		assertEquals("《0時間40分》", text(set, R.id.target_sum));
		click(set, R.id.copy_button);
		assertEquals("全ての目標時間を前月と同じに設定しますが、よろしいですか？", dialogMessage());
		press(BUTTON_POSITIVE);
		// The copy takes book 1's rows from the December before, crossing the year. Book 2's 999
		// is ignored, and a subject with no December row gets 0, so the sum is 120 + 45 + 0 = 165,
		// or 2 h 45 min.
		assertEquals(120, target(eng, 2030, 1));
		assertEquals(45, target(jpn, 2030, 1));
		assertEquals("no row in December gives 0", 0, target(math, 2030, 1));
		assertEquals("《2時間45分》", text(set, R.id.target_sum));

		ViewGroup row = (ViewGroup) ((ViewGroup) set.findViewById(R.id.list_layout)).getChildAt(1);
		// Row 1 of the list is the second subject, and child 1 of the row is its edit button. The
		// dialog opens with the stored 45 in the minute field.
		click((Button) row.getChildAt(1));
		assertEquals("45", ((EditText) dialog().findViewById(R.id.target_minute)).getText().toString());
		// 2 hours with an empty minute field saves 120, so an empty minute counts as 0.
		type(R.id.target_hour, "2");
		type(R.id.target_minute, "");
		press(BUTTON_POSITIVE);
		assertEquals(120, target(jpn, 2030, 1));
		assertTrue(screen(set).contains("国語\n2時間0分\n"));

		db.insertTarget(1, eng, 2030, 2, 50);
		// Copying into March reads February only: the subject with a February row gets 50, and one
		// without gets 0, even though it has a January target.
		SetTarget march = start(SetTarget.class, 2030, 3);
		click(march, R.id.copy_button);
		press(BUTTON_POSITIVE);
		assertEquals(50, target(eng, 2030, 3));
		assertEquals(0, target(jpn, 2030, 3));
	}

	@Test
	public void progressComparesTargetsWithStudiedTime() {
		StudyCalendar cal = calendar();
		db.insertTarget(1, subject(0), y, m, 120);
		log(y, m, 1, subject(0), 150);
		log(y, m, 1, subject(1), 30);
		click(cal, R.id.progress_button);
		Progress progress = open(cal, Progress.class);
		assertEquals(y + "年" + m + "月", text(progress, R.id.page_title));
		assertEquals("2時間0分", text(progress, R.id.sum_target));
		assertEquals("3時間0分", text(progress, R.id.sum_time));
		// Targets total 120 minutes against 180 studied, so the sum is 60 over and the rate is 180
		// / 120 = 150%.
		assertEquals("(超過)1時間0分", text(progress, R.id.sum_gap));
		assertEquals("150％", text(progress, R.id.sum_rate));
		String shown = screen(progress);
		assertTrue(shown, shown.contains("英語\n目標時間\n2時間0分\n勉強時間\n2時間30分\n進捗状況\n(超過)0時間30分\n進捗率\n125％\n"));
		// A subject with no target still lists its studied time, but its gap and rate show dashes.
		assertTrue(shown, shown.contains("国語\n目標時間\n0時間0分\n勉強時間\n0時間30分\n進捗状況\n--時間--分\n進捗率\n-----％\n"));

		click(progress, R.id.plus_button);
		now.add(Calendar.MONTH, 1);
		assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月", text(progress, R.id.page_title));
		assertEquals("0時間0分", text(progress, R.id.sum_time));
		assertEquals("--時間--分", text(progress, R.id.sum_gap));
		assertEquals("-----％", text(progress, R.id.sum_rate));
	}

	@Test
	public void progressGapRateAndYearEnds() {
		int eng = (int) db.insertCtg1(1, "英語"), jpn = (int) db.insertCtg1(2, "国語");
		db.insertTarget(1, eng, 2029, 12, 300);
		db.insertTarget(1, jpn, 2029, 12, 60);
		log(2029, 12, 5, eng, 100);
		log(2029, 12, 31, jpn, 60);
		// A book 2 log in the same month must not count toward book 1.
		db.insertLog(2, 2029, 12, 5, eng, 1, 500, "", 20291205);
		Progress progress = start(Progress.class, 2030, 1);
		assertEquals("-----％", text(progress, R.id.sum_rate));

		// Resetting the close guard limits the open-cursor count to the cursors made by the month
		// change.
		ShadowCloseGuard.reset();
		click(progress, R.id.minus_button);
		assertEquals("every cursor of the month is closed", 0, cursorsLeftOpen());
		assertEquals("2029年12月", text(progress, R.id.page_title));
		String shown = screen(progress);
		// 100 of 300 minutes leaves 200 short, 3 h 20 min, at 33% (33.3 truncated).
		assertTrue(shown, shown.contains("英語\n目標時間\n5時間0分\n勉強時間\n1時間40分\n進捗状況\n(未達)3時間20分\n進捗率\n33％\n"));
		assertTrue("a met target is 未達 0", shown.contains("国語\n目標時間\n1時間0分\n勉強時間\n1時間0分\n進捗状況\n(未達)0時間0分\n進捗率\n100％\n"));
		assertEquals("6時間0分", text(progress, R.id.sum_target));
		assertEquals("2時間40分", text(progress, R.id.sum_time));
		assertEquals("(未達)3時間20分", text(progress, R.id.sum_gap));
		// 160 of 360 minutes is 44.4%, shown as 44%, with 200 minutes short.
		assertEquals("44％", text(progress, R.id.sum_rate));

		click(progress, R.id.plus_button);
		assertEquals("2030年1月", text(progress, R.id.page_title));
		assertEquals("-----％", text(progress, R.id.sum_rate));
	}

	@Test
	public void graphDrawsBarsAndTheProgressLine() {
		StudyCalendar cal = calendar();
		db.insertTarget(1, subject(0), y, m, 120);
		log(y, m, 1, subject(0), 60);
		click(cal, R.id.graph_button);
		Graph graph = open(cal, Graph.class);
		assertEquals(y + "年" + m + "月", text(graph, R.id.page_title));
		Drawn canvas = draw(graph);
		assertEquals(days(y, m), canvas.bars.size());
		// 60 minutes at the default 0.5 h scale is two rows, so half the day-1 bar is one row.
		float row = canvas.bar(1) / 2;
		assertTrue(row > 0);
		assertEquals(1, canvas.lines);
		// 60 of 120 minutes is 50%, and that point sits 10 rows above the bar bottom, so 100% is
		// 20 rows up.
		assertEquals("50% on day 1", canvas.bars.get(0).bottom - 10 * row, canvas.points.get(0), 0.5);

		click(graph, R.id.small_button);
		// One step of the small button takes 0.1 h off the default scale.
		assertEquals(0.4f, between(), 0f);
		click(graph, R.id.plus_button);
		now.add(Calendar.MONTH, 1);
		assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月", text(graph, R.id.page_title));
		canvas = draw(graph);
		assertEquals(days(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1), canvas.bars.size());
		// With no targets the next month draws no line and no points, but still one bar per day.
		assertEquals(0, canvas.lines);
		assertEquals(0, canvas.points.size());
	}

	@Test
	public void graphLineSumsSubjectsAcrossYearEnds() {
		int eng = (int) db.insertCtg1(1, "英語"), jpn = (int) db.insertCtg1(2, "国語");
		db.insertTarget(1, eng, 2029, 12, 60);
		db.insertTarget(1, jpn, 2029, 12, 60);
		log(2029, 12, 1, eng, 60);
		log(2029, 12, 31, jpn, 60);
		Graph graph = start(Graph.class, 2030, 1);
		assertEquals(0, draw(graph).lines);

		ShadowCloseGuard.reset();
		click(graph, R.id.minus_button);
		assertEquals("every cursor of the month is closed", 0, cursorsLeftOpen());
		assertEquals("2029年12月", text(graph, R.id.page_title));
		Drawn canvas = draw(graph);
		assertEquals(31, canvas.bars.size());
		float row = canvas.bar(1) / 2, base = canvas.bars.get(0).bottom;
		// December targets total 120 minutes. The 60 on the 1st puts the cumulative line at 50%,
		// and it stays there up to day 30 (index 29).
		assertEquals(base - 10 * row, canvas.points.get(0), 0.5);
		assertEquals(base - 10 * row, canvas.points.get(29), 0.5);
		// The 60 minutes on the 31st bring the cumulative total to 120 of 120.
		assertEquals("cumulative 100% on the 31st", base - 20 * row, canvas.points.get(30), 0.5);

		click(graph, R.id.plus_button);
		assertEquals("2030年1月", text(graph, R.id.page_title));
		// January has no targets, so no line is drawn.
		assertEquals(0, draw(graph).lines);
	}

	@Test
	public void graphScaleStaysWithinLimitsAndIsRemembered() {
		log(2030, 2, 1, 1, 60);
		Graph graph = start(Graph.class, 2030, 2);
		float atHalf = draw(graph).bar(1);
		// Four steps of 0.1 go from the default 0.5 to 0.1, so a bar's height grows by 0.5 / 0.1 =
		// 5.
		for (int i = 0; i < 4; i++) {
			click(graph, R.id.small_button);
		}
		assertEquals(0.1f, between(), 0f);
		assertEquals(5 * atHalf, draw(graph).bar(1), 0.5);
		// A step below 0.1 is refused and the stored scale is not changed.
		click(graph, R.id.small_button);
		assertEquals("0.1h未満は設定できません", toast());
		assertEquals(0.1f, between(), 0f);

		// Nine steps of 0.1 go from 0.1 to 1.0, and the tenth is refused.
		for (int i = 0; i < 9; i++) {
			click(graph, R.id.large_button);
		}
		assertEquals(1.0f, between(), 0f);
		click(graph, R.id.large_button);
		assertEquals("1.0h超は設定できません", toast());
		assertEquals(1.0f, between(), 0f);

		Graph again = start(Graph.class, 2030, 2);
		// The reopened screen reads the stored 1.0 h, so the bar is 0.5 / 1.0, half the height it
		// had at the default.
		assertEquals("the stored 1.0h is read on opening", atHalf / 2, draw(again).bar(1), 0.5);
	}
}
