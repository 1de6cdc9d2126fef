/*
 * Drives the Counter and timer screens through clicks and checks what they show and what they
 * leave in the "StudyHours" preferences, the log table and the alarm service. The counter tests
 * seed the five session keys directly, so each case starts from a chosen mix of start, restart and
 * stop times, saved milliseconds and pause flag, then reads the keys back after each click. The
 * timer tests follow one alarm from the start screen to the stop screen it launches, and check the
 * 1 to 180 minute limits.
 */
package com.torteno.studyhours;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Calendar;

public class CounterTimerTest extends AppTest {

	/**
	 * One minute in milliseconds, 60,000, used to build seeded times and expected counts.
	 */
	private static final long MIN = 60000L;

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("StudyHours", Context.MODE_PRIVATE);
	}

	/**
	 * Writes every key the Counter reads on opening; commit() is synchronous, so the next started
	 * screen sees the values. Tests pass 0 for stop_time while the session is still running or
	 * paused.
	 */
	private void seedCounter(long start, long restart, long stop, long saved, boolean paused) {
		prefs().edit().putLong("start_time", start).putLong("restart_time", restart).putLong("stop_time", stop)
				.putLong("save_counter", saved).putBoolean("pause_flag", paused).commit();
	}

	/**
	 * Allows three seconds between the test's own clock reading and the one the screen takes
	 * during the click.
	 */
	private void assertNear(long expected, long actual) {
		assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) <= 3000);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Comparing against the dialog shown before the click makes sure a refusal shows a new dialog
	 * rather than passing on one left from an earlier refusal. The displayed minutes must stay
	 * unchanged.
	 */
	private void refused(Activity timer, int button, String message, String value) {
		AlertDialog before = dialog();
		click(timer, button);
		assertNotSame(before, dialog());
		assertEquals(message, dialogMessage());
		assertEquals(value, text(timer, R.id.timer_data));
	}

	@Test
	public void counterRecordsAStudySessionFromTop() {
		db.insertBook(1, "A");
		db.insertBook(2, "B");
		Top top = top();
		db.insertCtg2(2, "復習");
		click(top, R.id.menu_button0);
		Counter counter = open(top, Counter.class);
		assertEquals("START", text(counter, R.id.main_button));
		click(counter, R.id.main_button);
		assertEquals("電池消費を抑えるため本ページを閉じることをオススメします！", toast());
		assertEquals("STOP", text(counter, R.id.main_button));
		click(counter, R.id.pause_button);
		assertEquals("再開", text(counter, R.id.pause_button));
		click(counter, R.id.pause_button);
		assertEquals("休憩", text(counter, R.id.pause_button));
		click(counter, R.id.main_button);
		assertEquals("勉強時間保存", text(counter, R.id.main_button));
		assertEquals("終了時刻", text(counter, R.id.current_time_name));

		click(counter, R.id.main_button);
		// Start and stop happen within the same minute, so the elapsed time truncates to 0
		// minutes.
		assertEquals("0", ((EditText) dialog().findViewById(R.id.dialog_time)).getText().toString());
		// Position 1 is the second entry of each spinner, and the saved log must carry the id of
		// the second row of each matching find-all query.
		for (int id : new int[] {R.id.dialog_book, R.id.dialog_ctg1, R.id.dialog_ctg2}) {
			((Spinner) dialog().findViewById(id)).setSelection(1);
		}
		type(R.id.dialog_time, "25");
		type(R.id.dialog_memo, "memo");
		press(BUTTON_POSITIVE);
		assertEquals("新規に登録しました", dialogMessage());
		Cursor log = db.findLogBySelection(null);
		assertEquals(1, log.getCount());
		log.moveToFirst();
		// Log columns as read here: 1 book, 2 to 4 year, month and day, 5 subject, 6 category, 7
		// minutes, 8 memo, 9 the yyyymmdd key.
		assertEquals(idAt(db.findAllBook(), 1), log.getInt(1));
		assertEquals(idAt(db.findAllCtg1(), 1), log.getInt(5));
		assertEquals(idAt(db.findAllCtg2(), 1), log.getInt(6));
		assertEquals(25, log.getInt(7));
		assertEquals("memo", log.getString(8));
		log.close();

		click(counter, R.id.reset_button);
		assertEquals("START", text(counter, R.id.main_button));
	}

	@Test
	public void counterStateComesBackWhenReopened() {
		Counter first = start(Counter.class);
		click(first, R.id.main_button);
		// Each start builds a new screen, so the running, paused and stopped states below must be
		// rebuilt from the stored keys alone.
		Counter running = start(Counter.class);
		assertEquals("STOP", text(running, R.id.main_button));
		assertEquals("休憩", text(running, R.id.pause_button));
		assertEquals(View.VISIBLE, running.findViewById(R.id.pause_button).getVisibility());
		assertEquals(text(first, R.id.start_time), text(running, R.id.start_time));

		click(running, R.id.pause_button);
		Counter paused = start(Counter.class);
		assertEquals("STOP", text(paused, R.id.main_button));
		assertEquals("再開", text(paused, R.id.pause_button));

		click(paused, R.id.main_button);
		Counter stopped = start(Counter.class);
		assertEquals("勉強時間保存", text(stopped, R.id.main_button));
		assertEquals(View.GONE, stopped.findViewById(R.id.pause_button).getVisibility());
		assertEquals("終了時刻", text(stopped, R.id.current_time_name));
		// The paused screen's current-time field stops at the moment of the stop click, and the
		// reopened screen shows that same end time.
		assertEquals(text(paused, R.id.current_time), text(stopped, R.id.current_time));

		click(stopped, R.id.reset_button);
		Counter reset = start(Counter.class);
		assertEquals("START", text(reset, R.id.main_button));
		assertEquals(View.GONE, reset.findViewById(R.id.pause_button).getVisibility());
	}

	@Test
	public void counterStopsTickingOnceClosed() {
		ActivityController<Counter> counter = Robolectric.buildActivity(Counter.class).setup();
		click(counter.get(), R.id.return_button);
		// After leaving and full teardown, running pending tasks must leave nothing scheduled on
		// the main looper (ZERO means no task is queued), so no repeating tick outlives the
		// screen.
		counter.pause().stop().destroy();
		idle();
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void counterCountsOnlyTheStudyStretches() {
		// Rounded down to whole seconds, so the seeded stretches are whole minutes and the
		// displayed seconds can only be 0 or 1.
		long now = System.currentTimeMillis() / 1000 * 1000;
		// Started 60 minutes ago, resumed 50 minutes ago, paused with 10 minutes saved: the count
		// shows the saved 10:00, and the rest is 60 − 10 = 50 minutes.
		seedCounter(now - 60 * MIN, now - 50 * MIN, 0, 10 * MIN, true);
		Counter counter = start(Counter.class);
		assertEquals("10分0秒", text(counter, R.id.count_time));
		assertTrue(text(counter, R.id.rest_time).matches("50分[01]秒"));

		// Resuming keeps save_counter and moves restart_time to now. Pausing again adds only the
		// few milliseconds since then.
		click(counter, R.id.pause_button);
		assertEquals(10 * MIN, prefs().getLong("save_counter", -1));
		assertNear(now, prefs().getLong("restart_time", 0));
		click(counter, R.id.pause_button);
		long saved = prefs().getLong("save_counter", -1);
		assertNear(10 * MIN, saved);
		click(counter, R.id.main_button);
		assertEquals("stop while paused adds nothing", saved, prefs().getLong("save_counter", -1));
		assertNear(now, prefs().getLong("stop_time", 0));

		now = System.currentTimeMillis() / 1000 * 1000;
		// Running with 3 minutes saved and resumed 5 minutes ago gives 3 + 5 = 8 minutes, and
		// stopping stores that sum.
		seedCounter(now - 10 * MIN, now - 5 * MIN, 0, 3 * MIN, false);
		counter = start(Counter.class);
		assertTrue(text(counter, R.id.count_time).matches("8分[01]秒"));
		click(counter, R.id.main_button);
		assertNear(8 * MIN, prefs().getLong("save_counter", -1));
	}

	@Test
	public void savingNeedsABookAndDatesTheLogByTheStart() {
		// The session starts at 23:30 three days back and ends two hours later, after midnight.
		// The log must take the start day.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, -3);
		start.set(Calendar.HOUR_OF_DAY, 23);
		start.set(Calendar.MINUTE, 30);
		long t = start.getTimeInMillis();
		// 5,399,000 ms is 1 h 29 min 59 s. Against the stopped two-hour span that leaves 30 min 1
		// s of rest, and it saves as 89 minutes because the seconds are truncated.
		seedCounter(t, t, t + 2 * 60 * MIN, 5399000, false);
		top();
		Counter counter = start(Counter.class);
		assertEquals("1時間29分59秒", text(counter, R.id.count_time));
		assertEquals("30分1秒", text(counter, R.id.rest_time));
		click(counter, R.id.main_button);
		// With no book registered, the save is refused with a message and no log is written.
		assertEquals("管理簿、科目又はカテゴリが登録されていません", dialogMessage());

		db.insertBook(1, "A");
		counter = start(Counter.class);
		click(counter, R.id.main_button);
		int y = start.get(Calendar.YEAR), m = start.get(Calendar.MONTH) + 1, d = start.get(Calendar.DATE);
		assertEquals(y + "年" + m + "月" + d + "日", shadowOf(dialog()).getTitle().toString());
		assertEquals("89", ((EditText) dialog().findViewById(R.id.dialog_time)).getText().toString());
		press(BUTTON_POSITIVE);
		Cursor log = db.findLogBySelection(null);
		log.moveToFirst();
		assertEquals(y, log.getInt(2));
		assertEquals(m, log.getInt(3));
		assertEquals(d, log.getInt(4));
		assertEquals(89, log.getInt(7));
		// The date key packs year, month and day as year × 10000 + month × 100 + day.
		assertEquals(y * 10000 + m * 100 + d, log.getInt(9));
		log.close();
	}

	@Test
	public void timerFromTopSchedulesTheAlarmAndStopCancelsIt() {
		Top top = top();
		click(top, R.id.menu_button1);
		TestTimerStart timer = open(top, TestTimerStart.class);
		assertEquals("1分間", text(timer, R.id.timer_data));
		// Starting from the default 1 minute, +10 then +1 gives 12.
		click(timer, R.id.plus10_button);
		click(timer, R.id.plus1_button);
		assertEquals("12分間", text(timer, R.id.timer_data));

		long now = System.currentTimeMillis();
		click(timer, R.id.start_button);
		assertTrue(toast().startsWith("タイマー開始（12分）"));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The alarm is an RTC_WAKEUP wake-up at start plus 12 minutes. Its PendingIntent opens
		// TestTimerStop directly.
		assertNear(now + 12 * MIN, alarm.triggerAtTime);
		assertTrue(shadowOf(alarm.operation).isActivityIntent());
		assertEquals(TestTimerStop.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// The countdown may already have ticked below 12 minutes, so either minute value is
		// accepted.
		assertTrue(text(timer, R.id.timer_data).matches("あと1[12]分\\d+秒"));
		assertEquals(View.VISIBLE, timer.findViewById(R.id.stop_button).getVisibility());
		assertEquals(View.INVISIBLE, timer.findViewById(R.id.plus1_button).getVisibility());

		click(timer, R.id.stop_button);
		assertEquals("タイマー停止", toast());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals("12分間", text(timer, R.id.timer_data));
		assertEquals(View.VISIBLE, timer.findViewById(R.id.start_button).getVisibility());
		// Stopping cancels the alarm and zeroes target_time, and the display goes back to the
		// chosen minutes.
		assertEquals(0, prefs().getLong("target_time", -1));
	}

	@Test
	public void timerMinutesStayWithinOneTo180() {
		// 11 − 10 = 1 is allowed. From 2, the −10 step is refused outright rather than clamped to
		// 1.
		prefs().edit().putInt("timer_data", 11).commit();
		TestTimerStart timer = start(TestTimerStart.class);
		click(timer, R.id.minus10_button);
		assertEquals("1分間", text(timer, R.id.timer_data));
		refused(timer, R.id.minus1_button, "1分未満は設定できません", "1分間");
		click(timer, R.id.plus1_button);
		refused(timer, R.id.minus10_button, "1分未満は設定できません", "2分間");
		click(timer, R.id.minus1_button);
		assertEquals("1分間", text(timer, R.id.timer_data));

		// 170 + 10 = 180 is allowed. From 179, the +10 step is refused whole.
		prefs().edit().putInt("timer_data", 170).commit();
		timer = start(TestTimerStart.class);
		click(timer, R.id.plus10_button);
		assertEquals("180分間", text(timer, R.id.timer_data));
		refused(timer, R.id.plus1_button, "180分超は設定できません", "180分間");
		click(timer, R.id.minus1_button);
		refused(timer, R.id.plus10_button, "180分超は設定できません", "179分間");
		click(timer, R.id.plus1_button);
		assertEquals("180分間", text(timer, R.id.timer_data));
	}

	@Test
	public void timerEndClearsTheTimerVibratesPlaysAndReturns() {
		MediaPlayer[] player = new MediaPlayer[1];
		// Captures the MediaPlayer the stop screen creates. The info provider gives every source
		// default media info, so the shadow player can reach STARTED.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		prefs().edit().putInt("timer_data", 5).commit();
		ActivityController<TestTimerStart> start = Robolectric.buildActivity(TestTimerStart.class).setup();
		TestTimerStart timer = start.get();
		idle();
		click(timer, R.id.start_button);

		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// Opens the stop screen with the exact intent the alarm would fire.
		TestTimerStop stop = Robolectric.buildActivity(TestTimerStop.class, shadowOf(alarm.operation).getSavedIntent())
				.setup().get();
		// The stop screen clears both stored times but keeps the chosen 5 minutes for the next
		// run.
		assertEquals(0, prefs().getLong("target_time", -1));
		assertEquals(0, prefs().getLong("current_time", -1));
		assertEquals(5, prefs().getInt("timer_data", -1));
		Vibrator vibrator = (Vibrator) stop.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] {1000, 500, 1000, 500, 1000, 500}, shadowOf(vibrator).getPattern());
		// Three 1 s pulses with 0.5 s gaps, played once (repeat −1).
		assertEquals(-1, shadowOf(vibrator).getRepeat());
		assertEquals(R.raw.timer, shadowOf(player[0]).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());

		click(stop, R.id.return_button);
		assertEquals(Activity.RESULT_OK, shadowOf(stop).getResultCode());
		assertTrue(stop.isFinishing());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
		// Pausing and resuming the start screen makes it reread the cleared state and show the
		// idle 5-minute setup.
		start.pause().resume();
		idle();
		assertEquals("5分間", text(timer, R.id.timer_data));
		assertEquals(View.VISIBLE, timer.findViewById(R.id.start_button).getVisibility());
	}
}
