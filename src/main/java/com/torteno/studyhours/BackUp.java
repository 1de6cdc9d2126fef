/*
 * Lets the user copy the app's SQLite database to a file in the app's external files folder, and
 * later copy the rows from that file back into the live database. Each button first opens a
 * confirm dialog, and only its positive button runs backUp or restore. Each of those opens its own
 * connection, closes it in finally and reports the outcome as a toast. The file path is fixed once
 * in onCreate, so both actions always work on the same file.
 */
package com.torteno.studyhours;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import jp.co.cayto.appc.sdk.android.WebViewActivity;

/**
 * Backs up the app's database (DBManeger.DB) to the app's folder on external storage
 * and restores it from there. Both go through SQLite, so a DBManeger that another screen keeps
 * open sees the restored rows on its next query.
 */
public class BackUp extends Activity implements View.OnClickListener {

	/**
	 * Tables that restore empties and refills; a table left out here keeps its current rows. The
	 * backup must hold every listed table with the same column order, since the copy uses SELECT
	 * *.
	 */
	private static final String[] TABLES = {"book", "ctg1", "ctg2", "log", "target"};

	private Button backUpButton;
	private Button restoreButton;
	private Button returnButton;
	private TextView fileDir;

	private File backUpFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトルを非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 画面を常にON
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Null asks for the app's root external files folder; the same path is shown to the user
		// below.
		File dir = getExternalFilesDir(null);
		// The file is named after the database, so backup and restore always point at one fixed
		// file.
		backUpFile = new File(dir, DBManeger.DB);

		setContentView(R.layout.back_up);
		backUpButton = (Button)findViewById(R.id.menu_button0);
		backUpButton.setOnClickListener(this);
		restoreButton = (Button)findViewById(R.id.menu_button1);
		restoreButton.setOnClickListener(this);
		returnButton = (Button)findViewById(R.id.return_button);
		returnButton.setOnClickListener(this);
		fileDir = (TextView)findViewById(R.id.file_dir);
		fileDir.setText("保存先：" + dir.getPath());
	}

	public void onClick(View view) {
		if (view == backUpButton) {
			confirm("データをバックアップします。よろしいですか？", true);
		} else if (view == restoreButton) {
			confirm("バックアップからデータを復元します。現在のデータは消去されますが、よろしいですか？", false);
		} else if (view == returnButton) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * back_up picks which action the 実行 button runs; キャンセル only dismisses the dialog.
	 */
	private void confirm(String mg, final boolean back_up) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setIcon(R.drawable.icon);
		ad.setTitle("確認");
		ad.setMessage(mg);
		ad.setPositiveButton("実行", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which_button) {
				if (back_up) {
					backUp();
				} else {
					restore();
				}
			}
		});
		ad.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which_button) {
			}
		});
		ad.create();
		ad.show();
	}

	// バックアップ：データベースの写しを保存先に作る
	private void backUp() {
		SQLiteDatabase db = openOrCreateDatabase(DBManeger.DB, MODE_PRIVATE, null);
		try {
			// VACUUM INTO fails when the target file already exists, so any earlier backup is
			// removed first; the result of delete is ignored, which covers the first backup, when
			// there is no file yet.
			backUpFile.delete();
			// SQLite writes the copy itself, compacted, instead of the file being copied byte by
			// byte; the path is bound as a parameter.
			db.execSQL("VACUUM INTO ?", new Object[] { backUpFile.getPath() });
			showToast("バックアップしました");
		} catch (SQLException e) {
			showToast("バックアップに失敗しました");
		} finally {
			db.close();
		}
	}

	// 復元：全テーブルの中身をバックアップの中身に置き換える
	private void restore() {
		// Without a file nothing is attached or deleted, so the current data stays as it is.
		if (!backUpFile.exists()) {
			showToast("バックアップファイルがありません");
			return;
		}
		SQLiteDatabase db = openOrCreateDatabase(DBManeger.DB, MODE_PRIVATE, null);
		try {
			// ATTACH runs before the transaction because SQLite refuses to attach inside one; the
			// backup is then read as schema bk.
			db.execSQL("ATTACH DATABASE ? AS bk", new Object[] { backUpFile.getPath() });
			// All deletes and inserts share one transaction: if any table fails, endTransaction
			// without setTransactionSuccessful rolls every table back, so the data is never left
			// half restored.
			db.beginTransaction();
			try {
				for (String table : TABLES) {
					db.delete(table, null, null);
					// Table names come only from TABLES, so the concatenated SQL can only name
					// those five tables; SELECT * copies every column, ids included.
					db.execSQL("INSERT INTO " + table + " SELECT * FROM bk." + table);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			showToast("復元しました");
		} catch (SQLException e) {
			showToast("復元に失敗しました");
		} finally {
			// Closing the connection also drops the bk attachment.
			db.close();
		}
	}

	private void showToast(String mg) {
		Toast.makeText(this, mg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 0 and 1 are matched in onOptionsItemSelected, so changing one means changing
		// both.
		menu.add(0, 0, 0, "おすすめアプリ").setIcon(R.drawable.icon_app);
		menu.add(0, 1, 0, "ネット検索").setIcon(R.drawable.icon_search);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case 0:
			intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("type", "pr_list");
			startActivity(intent);
			break;
		case 1:
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://smart-search.jp/?fr=graceful"));
			startActivity(intent);
			break;
		}
		// Returns true for any id, so an unknown item is reported as handled too.
		return true;
	}
}
