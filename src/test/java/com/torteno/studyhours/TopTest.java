/*
 * Robolectric tests that start the Top screen through helpers inherited from AppTest. They check
 * what the screen shows, the toasts and dialogs it raises, a value it stores in preferences and
 * the intents it starts. The assertions fix the first-run seeding of the two category tables and
 * the book list rules: a non-empty name, five books at most, a new book placed after the highest
 * priority, and a deleted book taking its own logs with it. They also fix where each button, menu
 * item and the Back key lead.
 */
package com.torteno.studyhours;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import jp.co.cayto.appc.sdk.android.WebViewActivity;

public class TopTest extends AppTest {

	/**
	 * A first start fills the first category table with 10 rows and the second with 1, shows the
	 * prompt that appears while no book exists, and offers the shortcut in a dialog.
	 */
	@Test
	public void firstStartSeedsTablesAndOffersTheShortcut() {
		Top top = top();
		assertEquals(10, count(db.findAllCtg1()));
		assertEquals(1, count(db.findAllCtg2()));
		assertTrue(screen(top).contains("最初に管理簿を作成して下さい"));
		AlertDialog offer = dialog();
		assertTrue(offer.isShowing());
		assertTrue(((TextView) offer.findViewById(R.id.shortcut_design_text)).getText().toString().contains("ショートカット"));

		// Cancel stores a positive value under gmo_dialog in the StudyHours preferences. Starting
		// Top again raises no new dialog, so the latest dialog is still the one already answered.
		press(BUTTON_NEGATIVE);
		long shown = top.getSharedPreferences("StudyHours", Context.MODE_PRIVATE).getLong("gmo_dialog", 0);
		assertTrue(shown > 0);
		top();
		assertSame("the offer stays away after Cancel", offer, dialog());
	}

	/**
	 * A table that already has a row is not seeded, while the empty second table still gets its
	 * one row.
	 */
	@Test
	public void seedingLeavesATableWithRowsAlone() {
		db.insertCtg1(1, "数学");
		top();
		assertEquals(1, count(db.findAllCtg1()));
		assertEquals(1, count(db.findAllCtg2()));
	}

	@Test
	public void booksAreCreatedRenamedAndDeletedWithTheirLogs() {
		Top top = top();
		addBook(top, "A");
		assertEquals("新規に登録しました", toast());
		assertFalse(screen(top).contains("最初に管理簿を作成して下さい"));
		assertTrue(screen(top).contains("A\n"));

		click(top, "変更");
		assertEquals("A", ((EditText) dialog().findViewById(R.id.name)).getText().toString());
		type(R.id.name, "B");
		press(BUTTON_POSITIVE);
		assertEquals("更新しました", toast());
		assertTrue(screen(top).contains("B\n"));

		// One log goes to the book and one to an id one higher. After the delete exactly one log
		// remains, so only logs filed under the deleted book's id are removed.
		int book = firstId(db.findAllBook());
		db.insertLog(book, 2026, 1, 2, 1, 1, 30, "", 20260102);
		db.insertLog(book + 1, 2026, 1, 2, 1, 1, 40, "", 20260102);
		click(top, "消去");
		assertEquals("Bを消去します", dialogMessage());
		press(BUTTON_POSITIVE);
		assertEquals(0, count(db.findAllBook()));
		assertEquals(1, count(db.findLogBySelection(null)));
		assertTrue(screen(top).contains("最初に管理簿を作成して下さい"));
	}

	@Test
	public void bookNameMustNotBeEmptyAndFiveBooksAtMost() {
		Top top = top();
		addBook(top, "");
		assertEquals("登録名が入力されていません", toast());
		assertEquals(0, count(db.findAllBook()));
		// The sixth attempt is a bare click on the add button: the limit is reported by toast on
		// that click, and the count staying at 5 shows nothing was added.
		for (int i = 1; i <= 5; i++) {
			addBook(top, "book" + i);
		}
		click(top, R.id.group_button0);
		assertEquals("最大5冊です", toast());
		assertEquals(5, count(db.findAllBook()));
	}

	@Test
	public void newBookGoesAfterTheHighestPriority() {
		// Books are inserted with priorities 3 then 1, yet the list shows A before C, so it
		// follows priority rather than insertion order. D then appears after C, the row with
		// priority 3.
		db.insertBook(3, "C");
		db.insertBook(1, "A");
		Top top = top();
		addBook(top, "D");
		assertTrue(screen(top).contains("A\n変更\n消去\nC\n変更\n消去\nD\n"));
	}

	@Test
	public void topButtonsOpenTheirScreens() {
		Top top = top();
		click(top, R.id.menu_button0);
		open(top, Counter.class);
		click(top, R.id.menu_button1);
		open(top, TestTimerStart.class);
		click(top, R.id.group_button1);
		open(top, Ctg1.class);
		click(top, R.id.group_button2);
		open(top, Ctg2.class);

		// The two tool buttons start the partner list, marked with the pr_list type extra, and a
		// search page opened by its address.
		click(top, R.id.tool_button0);
		Intent partners = shadowOf(top).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), partners.getComponent().getClassName());
		assertEquals("pr_list", partners.getStringExtra("type"));
		click(top, R.id.tool_button1);
		assertEquals("http://smart-search.jp/?fr=graceful", shadowOf(top).getNextStartedActivity().getDataString());

		// Sharing goes through a chooser that wraps an ACTION_SEND intent whose text includes a
		// fixed title.
		click(top, R.id.menu_button3);
		Intent chooser = shadowOf(top).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("勉強じかん管理簿"));
	}

	@Test
	public void companionAppOpensWhenInstalledElseItsStorePage() {
		Top top = top();
		click(top, R.id.menu_button2);
		assertEquals("https://play.google.com/store/apps/details?id=com.torteno.smartcard",
				shadowOf(top).getNextStartedActivity().getDataString());

		// Registering a package with this name in Robolectric's package manager makes the same
		// button launch the companion's own activity instead of its store page.
		PackageInfo smartCard = new PackageInfo();
		smartCard.packageName = "com.torteno.smartcard";
		smartCard.applicationInfo = new android.content.pm.ApplicationInfo();
		smartCard.applicationInfo.packageName = smartCard.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(smartCard);
		click(top, R.id.menu_button2);
		assertEquals("com.torteno.smartcard.SmartCard",
				shadowOf(top).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuAndBackKey() {
		Top top = top();
		// Menu items 0 and 1 lead to the same targets as the two tool buttons.
		shadowOf(top).clickMenuItem(0);
		assertEquals(WebViewActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
		shadowOf(top).clickMenuItem(1);
		assertEquals("http://smart-search.jp/?fr=graceful", shadowOf(top).getNextStartedActivity().getDataString());

		// Back is consumed, since onKeyDown returns true, without finishing Top, while the third
		// menu item finishes it.
		assertTrue(top.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse("Back stays on Top", top.isFinishing());
		shadowOf(top).clickMenuItem(2);
		assertTrue(top.isFinishing());
	}
}
