/*
 * Stores study records in a local SQLite database and gives create, read, update and delete
 * methods for its five tables: three lists of named entries ordered by a priority number, a log of
 * dated time entries that refer to those lists by id, and monthly target values per book id and
 * ctg1 id. Every method first takes the database from the inner helper and keeps it in the shared
 * db field, so the first call on a new install is the one that creates or upgrades the schema. No
 * table has foreign key constraints, so removing a list entry does not touch log or target rows
 * unless the caller also runs the matching deleteLogBy or deleteTargetByCtg1 method. The two
 * reorder methods rewrite several rows inside one transaction.
 */
package com.torteno.studyhours;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBManeger {
	/**
	 * Overwritten at the start of every public method with the helper's current database; no
	 * method here closes it, and the returned cursors read through it.
	 */
	private SQLiteDatabase db;
	static final String DB = "studyhours.db";
    /**
     * Handed to SQLiteOpenHelper; raising it makes existing installs run onUpgrade, which handles
     * only the step from 1 to 2.
     */
    private final int DB_VERSION = 2;
	
    private final String BOOK_TABLE = "book";
    /**
     * Fixes the column order of returned cursors (index 0 _id, 1 priority, 2 name), so callers
     * that read by index depend on this order.
     */
    private final String[] BOOK_COLUMNS = {"_id", "priority", "name"};
    /**
     * The "if not exists" clause lets the statement run against a database that already has the
     * table without raising an error.
     */
    private final String CREATE_BOOK_TABLE = "create table if not exists book" + 
    	"(_id integer primary key autoincrement not null," +
    	"priority integer not null," +
    	"name text not null)";
    private final String CTG1_TABLE = "ctg1";
    private final String[] CTG1_COLUMNS = {"_id", "priority", "name"};
    private final String CREATE_CTG1_TABLE = "create table if not exists ctg1" + 
    	"(_id integer primary key autoincrement not null," +
    	"priority integer not null," +
    	"name text not null)";
    private final String CTG2_TABLE = "ctg2";
    private final String[] CTG2_COLUMNS = {"_id", "priority", "name"};
    private final String CREATE_CTG2_TABLE = "create table if not exists ctg2" +
    	"(_id integer primary key autoincrement not null," +
    	"priority integer not null," +
    	"name text not null)";

    //LOG_TABLE
    private final String LOG_TABLE = "log";
    /**
     * book_id, ctg1_id and ctg2_id hold ids from the other tables, but the schema does not check
     * that those rows exist.
     */
    private final String[] LOG_COLUMNS = {"_id", "book_id", "year", "month", "day", "ctg1_id", "ctg2_id", "time", "memo", "sort_key"};
    private final String CREATE_LOG_TABLE = "create table if not exists log" +
    	"(_id integer primary key autoincrement not null," +
    	"book_id integer not null," +
    	"year integer not null," +
    	"month integer not null," +
    	"day integer not null," +
    	"ctg1_id integer not null," +
    	"ctg2_id integer not null," +
    	"time integer not null," +
    	"memo text not null," +
    	"sort_key integer not null)";

    //コンテンツごとの目標時間
    private final String TARGET_TABLE = "target";
    /**
     * One row holds a target value for a book id and ctg1 id pair in a given year and month;
     * nothing in the schema stops duplicates for the same key.
     */
    private final String[] TARGET_COLUMNS = {"_id", "book_id", "ctg1_id", "year", "month", "target"};
	private final String CREATE_TARGET_TABLE = "create table if not exists target" +
		"(_id integer primary key autoincrement not null," +
		"book_id integer not null," +
		"ctg1_id integer not null," +
		"year integer not null," +
		"month integer not null," +
		"target integer not null)";
	
	private DBHelper dbHelper;
	/**
	 * No database is opened here; the helper opens the file on the first get database call, which
	 * also runs onCreate or onUpgrade.
	 */
	public DBManeger(Context context){
		dbHelper = new DBHelper(context);
    }
	
    //BOOK_table
    public long insertBook(int priority, String name){
    	db = dbHelper.getWritableDatabase();
    	
        ContentValues values = new ContentValues();
        values.put("priority", priority);
        values.put("name", name);
        // insertOrThrow returns the new row id and throws SQLException when the insert fails (for
        // example a null name against the not null column), instead of returning -1.
        return db.insertOrThrow(BOOK_TABLE, null, values);
    }
    public int updateBook(int id, int priority, String name){
    	db = dbHelper.getWritableDatabase();
    	
        ContentValues values = new ContentValues();
        values.put("priority", priority);
        values.put("name", name);
        // Returns the number of rows changed, which is 0 when no row has this id.
        return db.update(BOOK_TABLE, values, "_id = ?", new String[] { Integer.toString(id) });
    }
    public int deleteBook(int id){
    	db = dbHelper.getWritableDatabase();
    	
        // Log rows that refer to this book stay in place; deleteLogByBook removes them.
        return db.delete(BOOK_TABLE, "_id = ?", new String[] { Integer.toString(id) });
    }
    public Cursor findBook(int id){
    	db = dbHelper.getReadableDatabase();
    	
        // The cursor holds at most one row, because _id is the primary key.
        return db.query(BOOK_TABLE, BOOK_COLUMNS, "_id = ?", new String[] { Integer.toString(id) }, null, null, null);
    }
    public Cursor findAllBook() {
    	db = dbHelper.getReadableDatabase();
    	
        // Rows with equal priority come back in an order SQLite does not fix.
        return db.query(BOOK_TABLE, BOOK_COLUMNS, null, null, null, null, "priority ASC");
    }
    
    //CTG1_table
    public long insertCtg1(int priority, String name){
    	db = dbHelper.getWritableDatabase();
    	
        ContentValues values = new ContentValues();
        values.put("priority", priority);
        values.put("name", name);
        return db.insertOrThrow(CTG1_TABLE, null, values);
    }
    public int updateCtg1(int id, int priority, String name){
    	db = dbHelper.getWritableDatabase();
    	
        ContentValues values = new ContentValues();
        values.put("priority", priority);
        values.put("name", name);
        return db.update(CTG1_TABLE, values, "_id = ?", new String[] { Integer.toString(id) });
    }
    public int deleteCtg1(int id){
    	db = dbHelper.getWritableDatabase();
    	
        // Log and target rows that use this id stay until deleteLogByCtg1 and deleteTargetByCtg1
        // are called.
        return db.delete(CTG1_TABLE, "_id = ?", new String[] { Integer.toString(id) });
    }
    public Cursor findCtg1(int id){
    	db = dbHelper.getReadableDatabase();
    	
        return db.query(CTG1_TABLE, CTG1_COLUMNS, "_id = ?", new String[] { Integer.toString(id) }, null, null, null);
    }
    public Cursor findAllCtg1() {
    	db = dbHelper.getReadableDatabase();
    	
        return db.query(CTG1_TABLE, CTG1_COLUMNS, null, null, null, null, "priority ASC");
    }
    
    //CTG2_table
    public long insertCtg2(int priority, String name){
    	db = dbHelper.getWritableDatabase();
    	
        ContentValues values = new ContentValues();
        values.put("priority", priority);
        values.put("name", name);
        return db.insertOrThrow(CTG2_TABLE, null, values);
    }
    public int updateCtg2(int id, int priority, String name){
    	db = dbHelper.getWritableDatabase();
    	
        ContentValues values = new ContentValues();
        values.put("priority", priority);
        values.put("name", name);
        return db.update(CTG2_TABLE, values, "_id = ?", new String[] { Integer.toString(id) });
    }
    public int deleteCtg2(int id){
    	db = dbHelper.getWritableDatabase();
    	
        return db.delete(CTG2_TABLE, "_id = ?", new String[] { Integer.toString(id) });
    }
    public Cursor findCtg2(int id){
    	db = dbHelper.getReadableDatabase();
    	
        return db.query(CTG2_TABLE, CTG2_COLUMNS, "_id = ?", new String[] { Integer.toString(id) }, null, null, null);
    }
    public Cursor findAllCtg2() {
    	db = dbHelper.getReadableDatabase();
    	
        return db.query(CTG2_TABLE, CTG2_COLUMNS, null, null, null, null, "priority ASC");
    }
    //ここから記録内容のテーブル
    //LOG_table
    public long insertLog(int book_id, int year, int month, int day, int ctg1_id, int ctg2_id, int time, String memo, int sort_key){
    	db = dbHelper.getWritableDatabase();
    	
        ContentValues values = new ContentValues();
        values.put("book_id", book_id);
        values.put("year", year);
        values.put("month", month);
        values.put("day", day);
        values.put("ctg1_id", ctg1_id);
        values.put("ctg2_id", ctg2_id);
        values.put("time", time);
        values.put("memo", memo);
        values.put("sort_key", sort_key);
        return db.insertOrThrow(LOG_TABLE, null, values);
    }
    public int updateLog(int id, int book_id, int year, int month, int day, int ctg1_id, int ctg2_id, int time, String memo, int sort_key){
    	db = dbHelper.getWritableDatabase();
    	
        ContentValues values = new ContentValues();
        values.put("book_id", book_id);
        values.put("year", year);
        values.put("month", month);
        values.put("day", day);
        values.put("ctg1_id", ctg1_id);
        values.put("ctg2_id", ctg2_id);
        values.put("time", time);
        values.put("memo", memo);
        values.put("sort_key", sort_key);
        return db.update(LOG_TABLE, values, "_id = ?", new String[] { Integer.toString(id) });
    }
    public int deleteLog(int id){
    	db = dbHelper.getWritableDatabase();
    	
        return db.delete(LOG_TABLE, "_id = ?", new String[] { Integer.toString(id) });
    }
    public int deleteLogByBook(int book_id){
    	db = dbHelper.getWritableDatabase();
    	
        // Returns how many log rows were removed, which is 0 if the book had none.
        return db.delete(LOG_TABLE, "book_id = ?", new String[] { Integer.toString(book_id) });
    }
    public int deleteLogByCtg1(int ctg1_id){
    	db = dbHelper.getWritableDatabase();
    	
        return db.delete(LOG_TABLE, "ctg1_id = ?", new String[] { Integer.toString(ctg1_id) });
    }
    public int deleteLogByCtg2(int ctg2_id){
    	db = dbHelper.getWritableDatabase();
    	
        return db.delete(LOG_TABLE, "ctg2_id = ?", new String[] { Integer.toString(ctg2_id) });
    }
    public Cursor findLog(int id){
    	db = dbHelper.getReadableDatabase();
    	
        return db.query(LOG_TABLE, LOG_COLUMNS, "_id = ?", new String[] { Integer.toString(id) }, null, null, null);
    }
    /**
     * Selection is raw WHERE text passed with no bound arguments, so any values in it must already
     * be quoted by the caller; null returns every log row, highest sort_key first.
     */
    public Cursor findLogBySelection(String Selection) {
    	db = dbHelper.getReadableDatabase();
    	
        return db.query(LOG_TABLE, LOG_COLUMNS, Selection, null, null, null, "sort_key DESC");
    }
    public Cursor findLogByLimitSelection(String Selection, String limit) {
    	db = dbHelper.getReadableDatabase();
    	
        // The first argument asks for DISTINCT, but _id is among the columns and is unique, so no
        // rows are merged. limit is SQL LIMIT text such as "10", or "20,10" to skip 20 rows and
        // take 10, applied after the ascending sort_key order.
        return db.query(true, LOG_TABLE, LOG_COLUMNS, Selection, null, null, null, "sort_key ASC", limit);
    }
    
    //コンテンツごとの目標時間
    //TARGET_table
    public long insertTarget(int book_id, int ctg1_id, int year, int month, int target){
    	db = dbHelper.getWritableDatabase();
    	
        ContentValues values = new ContentValues();
        values.put("book_id", book_id);
        values.put("ctg1_id", ctg1_id);
        values.put("year", year);
        values.put("month", month);
        values.put("target", target);
        // Same failure rule as the other inserts: a failed insert throws instead of returning -1.
        return db.insertOrThrow(TARGET_TABLE, null, values);
    }
    public int updateTarget(int id, int book_id, int ctg1_id, int year, int month, int target){
    	db = dbHelper.getWritableDatabase();
    	
        ContentValues values = new ContentValues();
        values.put("book_id", book_id);
        values.put("ctg1_id", ctg1_id);
        values.put("year", year);
        values.put("month", month);
        values.put("target", target);
        return db.update(TARGET_TABLE, values, "_id = ?", new String[] { Integer.toString(id) });
    }
    public int deleteTarget(int id){
    	db = dbHelper.getWritableDatabase();
    	
        return db.delete(TARGET_TABLE, "_id = ?", new String[] { Integer.toString(id) });
    }
    public int deleteTargetByCtg1(int ctg1_id){
    	db = dbHelper.getWritableDatabase();
    	
        // Removes targets for this ctg1 id across every book, year and month.
        return db.delete(TARGET_TABLE, "ctg1_id = ?", new String[] { Integer.toString(ctg1_id) });
    }
    public Cursor findTarget(int id){
    	db = dbHelper.getReadableDatabase();
    	
        return db.query(TARGET_TABLE, TARGET_COLUMNS, "_id = ?", new String[] { Integer.toString(id) }, null, null, null);
    }
    public Cursor findTargetBySelection(String Selection) {
    	db = dbHelper.getReadableDatabase();
    	
        // Matching targets come back with the highest ctg1_id first; null selection returns all of
        // them.
        return db.query(TARGET_TABLE, TARGET_COLUMNS, Selection, null, null, null, "ctg1_id DESC");
    }
  
    //Swap~
    public boolean changeCtg1Order(int num, int[] id, int[] priority, String[] name) {
    	db = dbHelper.getWritableDatabase();
        
    	boolean prop = true; //トランザクション
    	db.beginTransaction();
        try{
            for(int i = 0; i < num; i++){
            	ContentValues values = new ContentValues();
            	values.put("priority", priority[i]);
            	values.put("name", name[i]);
            	db.update(CTG1_TABLE, values, "_id = ?", new String[] { Integer.toString(id[i]) });
            }
            // Marks the transaction for commit; if an exception skips this line, endTransaction
            // rolls back every update made in the loop.
            db.setTransactionSuccessful();
        }
        catch(Exception e){
        	// Any exception in the loop, including an array index past its end, is caught here, so
        	// the caller learns of failure only through the false return.
        	prop = false;
        }
        finally {
        	// Runs on both paths, closing the transaction that beginTransaction opened.
        	db.endTransaction();
        }
        return prop;
    }
    /**
     * Same steps and failure rules as changeCtg1Order, applied to the ctg2 table.
     */
    public boolean changeCtg2Order(int num, int[] id, int[] priority, String[] name) {
    	db = dbHelper.getWritableDatabase();
        
    	boolean prop = true; //トランザクション
    	db.beginTransaction();
        try{
            for(int i = 0; i < num; i++){
            	ContentValues values = new ContentValues();
            	values.put("priority", priority[i]);
            	values.put("name", name[i]);
            	db.update(CTG2_TABLE, values, "_id = ?", new String[] { Integer.toString(id[i]) });
            }
            db.setTransactionSuccessful();
        }
        catch(Exception e){
        	prop = false;
        }
        finally {
        	db.endTransaction();
        }
        return prop;
    }

    /**
     * Inner class so that it can read the outer table statements and the DB name and version.
     */
    private class DBHelper extends SQLiteOpenHelper{
        public DBHelper(Context context) {
            // A null cursor factory makes queries use the default cursor type.
            super(context, DB, null, DB_VERSION);
        }
        //テーブル作成
        @Override
        public void onCreate(SQLiteDatabase db) {
        	// Runs only when the database file does not exist yet, creating all five tables at the
        	// current version.
        	db.execSQL(CREATE_BOOK_TABLE);
        	db.execSQL(CREATE_CTG1_TABLE);
        	db.execSQL(CREATE_CTG2_TABLE);
        	db.execSQL(CREATE_LOG_TABLE);
        	db.execSQL(CREATE_TARGET_TABLE);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// Only the step from version 1 to 2 changes the schema, by adding the target table;
        	// any other version pair leaves the schema as it is.
        	if(oldVersion == 1 && newVersion == 2){
        		db.execSQL(CREATE_TARGET_TABLE);
        	}
    	}
    }
}
