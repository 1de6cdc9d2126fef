/*
 * Checks two database behaviours. First, a file built by hand at schema version 1 with only a book
 * table still keeps its books after DBManeger opens it, and it then accepts target rows. Second, a
 * subject reorder that fails partway leaves every row as it was.
 */
package com.torteno.studyhours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DBManegerTest extends AppTest {

	@Test
	public void upgradeFromVersionOneAddsTheTargetTableAndKeepsTheBooks() {
		Context context = RuntimeEnvironment.getApplication();
		// Deleting first makes the hand-built schema the only one on disk when DBManeger opens the
		// file.
		context.deleteDatabase("studyhours.db");
		SQLiteDatabase old = context.openOrCreateDatabase("studyhours.db", Context.MODE_PRIVATE, null);
		old.execSQL("create table book(_id integer primary key autoincrement not null,"
				+ "priority integer not null, name text not null)");
		old.execSQL("insert into book(priority, name) values (1, 'A')");
		// Marks the file as schema version 1, so opening it through DBManeger runs the upgrade
		// from that version.
		old.setVersion(1);
		old.close();

		DBManeger upgraded = new DBManeger(context);
		assertEquals(1, count(upgraded.findAllBook()));
		// Arguments are book, subject, year, month and target minutes, matching the columns
		// queried next.
		upgraded.insertTarget(1, 2, 2026, 4, 90);
		Cursor target = upgraded.findTargetBySelection("book_id = 1 AND month = 4");
		target.moveToFirst();
		assertEquals(90, target.getInt(target.getColumnIndex("target")));
		target.close();
	}

	@Test
	public void reorderIsAllOrNothing() {
		int first = (int) db.insertCtg1(1, "英語");
		int second = (int) db.insertCtg1(2, "数学");
		// A name array one short fails inside the loop, after the first row was written.
		assertFalse(db.changeCtg1Order(2, new int[] {second, first}, new int[] {1, 2}, new String[] {"X"}));
		// The second row keeps priority 2 and its name, and the first id still sorts first, so the
		// write made before the failure was undone.
		Cursor row = db.findCtg1(second);
		row.moveToFirst();
		assertEquals(2, row.getInt(1));
		assertEquals("数学", row.getString(2));
		row.close();
		assertEquals(first, firstId(db.findAllCtg1()));
	}
}
