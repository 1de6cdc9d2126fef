/*
 * Runs backup and restore through the screen's buttons and confirm dialogs while Top stays open.
 * It checks that a restore brings back exactly the backed-up books, and that a restore without a
 * file only says so.
 */
package com.torteno.studyhours;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BackUpTest extends AppTest {

	@Test
	public void restoreBringsBackTheBackedUpBooks() {
		Top top = top();
		addBook(top, "A");
		click(top, R.id.menu_button4);
		BackUp backUp = open(top, BackUp.class);
		assertTrue(text(backUp, R.id.file_dir).contains(backUp.getExternalFilesDir(null).getPath()));

		click(backUp, R.id.menu_button0);
		press(BUTTON_POSITIVE);
		assertEquals("バックアップしました", toast());
		// Top keeps its own connection open while the book is added and the backup restored.
		addBook(top, "B");
		click(backUp, R.id.menu_button1);
		press(BUTTON_POSITIVE);
		assertEquals("復元しました", toast());
		click(backUp, R.id.return_button);
		back(backUp, top);

		// Book B, added after the backup, is gone once Top reloads on the returned result.
		assertTrue(screen(top).contains("\nA\n"));
		assertFalse(screen(top).contains("\nB\n"));
		assertEquals(1, count(db.findAllBook()));
	}

	@Test
	public void restoreWithoutABackUpChangesNothing() {
		db.insertBook(1, "A");
		BackUp backUp = start(BackUp.class);
		click(backUp, R.id.menu_button1);
		press(BUTTON_POSITIVE);
		assertEquals("バックアップファイルがありません", toast());
		// The book inserted before stays, because nothing is deleted when there is no file.
		assertEquals(1, count(db.findAllBook()));
	}
}
