/*
 * Tests the Ctg1 and Ctg2 list screens and their order screens. It covers adding, renaming and
 * deleting with a confirm dialog, the cap of thirty rows, the order button that shows only from
 * two rows, and what a delete removes from logs and targets. Rows are read back from the screen's
 * main_layout or straight from the tables as _id:priority:name, so a reorder can be checked to
 * move ids and names while the priorities stay in place.
 */
package com.torteno.studyhours;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;

public class CategoryTest extends AppTest {

	/** The button with this text in a row built in main_layout, or null. */
	private Button rowButton(Activity a, int row, String text) {
		// Each row of main_layout holds its buttons in child 1; row is 0-based.
		ViewGroup inner = (ViewGroup) ((ViewGroup) a.findViewById(R.id.main_layout)).getChildAt(row);
		ViewGroup buttons = (ViewGroup) inner.getChildAt(1);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (text.contentEquals(((Button) buttons.getChildAt(i)).getText())) {
				return (Button) buttons.getChildAt(i);
			}
		}
		return null;
	}

	/** "_id:priority:name" of each row, in the cursor's order. */
	private String rows(Cursor c) {
		StringBuilder out = new StringBuilder();
		while (c.moveToNext()) {
			// Columns 0 to 2 are read as _id, priority and name, giving entries such as 1:5:A.
			out.append(c.getInt(0)).append(':').append(c.getInt(1)).append(':').append(c.getString(2)).append(' ');
		}
		c.close();
		// trim drops the last space, so an empty cursor gives an empty string.
		return out.toString().trim();
	}

	private void add(Activity a, String name) {
		click(a, R.id.regist_button);
		type(R.id.name, name);
		press(BUTTON_POSITIVE);
	}

	private void rename(Activity a, int row, String from, String to) {
		click(rowButton(a, row, "編集"));
		assertEquals(from, ((EditText) dialog().findViewById(R.id.name)).getText().toString());
		type(R.id.name, to);
		press(BUTTON_POSITIVE);
		assertEquals("更新しました", toast());
	}

	@Test
	public void subjectsAreAddedRenamedDeletedAndReordered() {
		Top top = top();
		click(top, R.id.group_button1);
		Ctg1 ctg1 = open(top, Ctg1.class);
		add(ctg1, "情報");
		assertEquals("新規に登録しました", toast());
		// The new row shows last, after the rows Top started with.
		assertTrue(screen(ctg1).contains("世界史\n編集\n消去\n情報\n編集\n消去\n"));
		rename(ctg1, 0, "英語", "English");
		assertTrue(screen(ctg1).contains("English\n編集\n消去\n国語\n"));

		click(rowButton(ctg1, 1, "消去"));
		// A Ctg1 delete warns that its targets and logs go with it.
		assertEquals("『国語』に関する目標設定＆勉強履歴データが全て消去されますが、よろしいですか？", dialogMessage());
		press(BUTTON_POSITIVE);
		assertFalse(screen(ctg1).contains("国語"));
		// Ten remain: the rows Top started with, plus 情報, minus 国語.
		assertEquals(10, count(db.findAllCtg1()));

		click(ctg1, R.id.order_button);
		Ctg1Order order = open(ctg1, Ctg1Order.class);
		// Moves row 0 down one place; nothing is saved until 登録.
		click(rowButton(order, 0, "▼"));
		click(order, R.id.regist_button);
		assertEquals("変更しました", dialogMessage());
		click(order, R.id.return_button);
		back(order, ctg1);
		assertTrue(screen(ctg1).contains("古文\n編集\n消去\nEnglish\n編集\n消去\n漢文\n"));
		click(ctg1, R.id.return_button);
		assertTrue(ctg1.isFinishing());
	}

	@Test
	public void categoriesAreAddedRenamedDeletedAndReordered() {
		Top top = top();
		click(top, R.id.group_button2);
		Ctg2 ctg2 = open(top, Ctg2.class);
		add(ctg2, "演習");
		assertEquals("新規に登録しました", toast());
		rename(ctg2, 0, "なし", "講義");
		assertTrue(screen(ctg2).contains("講義\n編集\n消去\n演習\n編集\n消去\n"));

		click(ctg2, R.id.order_button);
		Ctg2Order order = open(ctg2, Ctg2Order.class);
		click(rowButton(order, 0, "▼"));
		click(order, R.id.regist_button);
		assertEquals("変更しました", dialogMessage());
		click(order, R.id.return_button);
		back(order, ctg2);
		assertTrue(screen(ctg2).contains("演習\n編集\n消去\n講義\n編集\n消去\n"));

		click(rowButton(ctg2, 1, "消去"));
		// A Ctg2 delete warns only about time data.
		assertEquals("『講義』で登録している勉強時間データが全て消去されますが、よろしいですか？", dialogMessage());
		press(BUTTON_POSITIVE);
		assertFalse(screen(ctg2).contains("講義"));
		assertEquals(1, count(db.findAllCtg2()));
		click(ctg2, R.id.return_button);
		assertTrue(ctg2.isFinishing());
	}

	@Test
	public void deletingASubjectRemovesOnlyItsLogsAndTargets() {
		int a = (int) db.insertCtg1(1, "A");
		int b = (int) db.insertCtg1(2, "B");
		db.insertCtg2(1, "X");
		db.insertLog(1, 2026, 1, 2, a, 1, 30, "", 20260102);
		db.insertLog(1, 2026, 1, 3, b, 1, 40, "", 20260103);
		db.insertTarget(1, a, 2026, 1, 600);
		db.insertTarget(1, b, 2026, 1, 900);
		Ctg1 ctg1 = start(Ctg1.class);
		click(rowButton(ctg1, 1, "消去"));
		// Cancel leaves both rows.
		press(BUTTON_NEGATIVE);
		assertEquals(2, count(db.findAllCtg1()));

		click(rowButton(ctg1, 1, "消去"));
		press(BUTTON_POSITIVE);
		// B's log and target are removed with it, while A's stay.
		assertEquals(a + ":1:A", rows(db.findAllCtg1()));
		assertEquals(1, count(db.findLogBySelection(null)));
		assertEquals(1, count(db.findLogBySelection("ctg1_id = " + a)));
		assertEquals(1, count(db.findTargetBySelection(null)));
		assertEquals(1, count(db.findTargetBySelection("ctg1_id = " + a)));
		assertTrue(screen(ctg1).contains("A\n編集\n消去\n"));
		assertFalse(screen(ctg1).contains("B\n"));
	}

	@Test
	public void deletingACategoryRemovesItsLogsButNoTargets() {
		int a = (int) db.insertCtg1(1, "A");
		int x = (int) db.insertCtg2(1, "X");
		int y = (int) db.insertCtg2(2, "Y");
		db.insertLog(1, 2026, 1, 2, a, x, 30, "", 20260102);
		db.insertLog(1, 2026, 1, 3, a, y, 40, "", 20260103);
		db.insertTarget(1, a, 2026, 1, 600);
		Ctg2 ctg2 = start(Ctg2.class);
		click(rowButton(ctg2, 0, "消去"));
		press(BUTTON_POSITIVE);
		assertEquals(y + ":2:Y", rows(db.findAllCtg2()));
		assertEquals(1, count(db.findLogBySelection(null)));
		assertEquals(1, count(db.findLogBySelection("ctg2_id = " + y)));
		// The target names only a book and a Ctg1 row, so deleting X leaves it.
		assertEquals(1, count(db.findTargetBySelection(null)));
	}

	@Test
	public void namesAreRequiredNewRowsGoLastAndThirtyAtMost() {
		// Inserted with falling priorities: the new row must follow the highest, not the last inserted.
		for (int i = 1; i <= 29; i++) {
			// s1 gets 29, the highest priority, so the new row must get 30.
			db.insertCtg1(30 - i, "s" + i);
			db.insertCtg2(30 - i, "c" + i);
		}
		Activity[] screens = {start(Ctg1.class), start(Ctg2.class)};
		String[] caps = {"最大30科目です", "最大30カテゴリです"};
		for (int k = 0; k < 2; k++) {
			// An empty name is refused, with nothing inserted.
			add(screens[k], "");
			assertEquals("登録名が入力されていません", toast());
			add(screens[k], "new");
			String all = rows(k == 0 ? db.findAllCtg1() : db.findAllCtg2());
			assertTrue(all, all.endsWith(":30:new"));
			assertTrue(screen(screens[k]).contains((k == 0 ? "s1" : "c1") + "\n編集\n消去\nnew\n"));
			click(screens[k], R.id.regist_button);
			assertEquals(caps[k], toast());
			// The latest dialog is still the one from adding new, already dismissed.
			assertFalse("no dialog past the cap", dialog().isShowing());
			assertEquals(30, count(k == 0 ? db.findAllCtg1() : db.findAllCtg2()));
		}
	}

	@Test
	public void orderButtonShowsFromTwoRows() {
		Activity[] screens = {start(Ctg1.class), start(Ctg2.class)};
		String[] empty = {"科目が登録されていません", "自由にカテゴリを設定してください"};
		for (int k = 0; k < 2; k++) {
			Activity a = screens[k];
			View order = a.findViewById(R.id.order_button);
			// With no rows the order button is GONE and a hint is shown instead.
			assertEquals(View.GONE, order.getVisibility());
			assertTrue(screen(a).contains(empty[k]));
			add(a, "A");
			assertEquals(View.GONE, order.getVisibility());
			assertFalse(screen(a).contains(empty[k]));
			add(a, "B");
			// The button shows only from two rows, and hides again once one is deleted.
			assertEquals(View.VISIBLE, order.getVisibility());
			click(rowButton(a, 0, "消去"));
			press(BUTTON_POSITIVE);
			assertEquals(View.GONE, order.getVisibility());
			assertTrue(screen(a).contains("B\n編集\n消去\n"));
		}
	}

	@Test
	public void reorderSwapsIdsAndNamesWhilePrioritiesStayWithThePositions() {
		for (int k = 0; k < 2; k++) {
			String[] names = {"A", "B", "C"};
			for (int i = 0; i < 3; i++) {
				if (k == 0) {
					// Priorities 5, 7 and 9 leave gaps, so the test can see that they stay with
					// the positions rather than being renumbered.
					db.insertCtg1(5 + 2 * i, names[i]);
				} else {
					db.insertCtg2(5 + 2 * i, names[i]);
				}
			}
			Activity order = k == 0 ? start(Ctg1Order.class) : start(Ctg2Order.class);
			// Row 0 has no ▲ and the last row no ▼.
			assertTrue(screen(order).contains("A\n▼\nB\n▲\n▼\nC\n▲\n登録\n"));
			// ▼ on A, then ▲ on the last row, moves A from first to last: A B C becomes B A C,
			// then B C A.
			click(rowButton(order, 0, "▼"));
			click(rowButton(order, 2, "▲"));
			assertTrue(screen(order).contains("B\n▼\nC\n▲\n▼\nA\n▲\n登録\n"));
			assertEquals("nothing is saved before 登録", "1:5:A 2:7:B 3:9:C", rows(k == 0 ? db.findAllCtg1() : db.findAllCtg2()));
			click(order, R.id.regist_button);
			assertEquals("変更しました", dialogMessage());
			// Ids and names move while the priorities 5, 7 and 9 stay by position, so B (id 2) now
			// has 5.
			assertEquals("2:5:B 3:7:C 1:9:A", rows(k == 0 ? db.findAllCtg1() : db.findAllCtg2()));
		}
	}

	@Test
	public void returnGivesOkAndTopReseedsAnEmptiedTable() {
		Top top = top();
		click(top, R.id.group_button1);
		Ctg1 ctg1 = open(top, Ctg1.class);
		click(ctg1, R.id.order_button);
		Ctg1Order order = open(ctg1, Ctg1Order.class);
		// Moved but never saved.
		click(rowButton(order, 0, "▼"));
		click(order, R.id.return_button);
		assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
		back(order, ctg1);
		assertTrue("戻る without 登録 keeps the order", screen(ctg1).contains("英語\n編集\n消去\n国語\n"));
		click(ctg1, R.id.return_button);
		assertEquals(Activity.RESULT_OK, shadowOf(ctg1).getResultCode());
		back(ctg1, top);

		click(top, R.id.group_button2);
		Ctg2 ctg2 = open(top, Ctg2.class);
		click(rowButton(ctg2, 0, "消去"));
		press(BUTTON_POSITIVE);
		assertEquals(0, count(db.findAllCtg2()));
		click(ctg2, R.id.return_button);
		assertEquals(Activity.RESULT_OK, shadowOf(ctg2).getResultCode());
		back(ctg2, top);
		// Top refilled the emptied Ctg2 table with one row, なし at priority 0; the _id is stripped
		// because its value is not fixed.
		assertEquals(":0:なし", rows(db.findAllCtg2()).replaceAll("^\\d+", ""));
	}
}
