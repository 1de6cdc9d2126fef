/*
 * Shows, adds, edits and deletes the study-log entries of one book for one day, and totals their
 * minutes. onCreate reads the book id and date from the intent extras, sizes the shared arrays,
 * then runs loadData, setLayout and showData in that order. The first fills parallel arrays from
 * the database, the second builds one block of views per entry, and the third writes names, times
 * and the total into those views. Every date move, save or delete ends in resetLayout, which
 * repeats the same three steps so that arrays and views always match the current day.
 */
package com.torteno.studyhours;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import jp.co.cayto.appc.sdk.android.WebViewActivity;

/**
 * One listener serves every button on the page, including the per-row edit and delete buttons
 * created in setLayout, and onClick tells them apart by object identity.
 */
public class Input extends Activity implements View.OnClickListener {

	// 変数の宣言
	private int[] ctg1_id;
	/**
	 * Parallel to ctg1_id, so index i of both arrays describes the same subject category. Both
	 * arrays are sized once in onCreate, and ctg1_num counts the entries loadData filled.
	 */
	private String[] ctg1_name;
	private int ctg1_num;
	/**
	 * Second category list, kept in the same parallel layout as the ctg1 arrays.
	 */
	private int[] ctg2_id;
	private String[] ctg2_name;
	private int ctg2_num;

	/**
	 * Book and date come from the launching intent; a missing extra reads as 0 from Bundle.getInt.
	 */
	private int book_id;
	private int log_year;
	private int log_month;
	private int log_day;
	/**
	 * Date packed as year*10000 + month*100 + day, so month 3, day 7 adds 307; it must be
	 * recomputed whenever the year, month or day changes.
	 */
	private int log_sort_key;
	/**
	 * Row position chosen in the delete dialog, held here because the dialog callback runs after
	 * onClick has returned.
	 */
	private int delete_index;
	/**
	 * Row arrays hold MyConst.MAX_LOG slots, but only the first log_num are valid for the current
	 * day.
	 */
	private int[] log_id;
	private int log_num;
	private int[] log_ctg1_id;
	private int[] log_ctg2_id;
	private int[] log_time;
	/**
	 * Total of log_time for the day, in minutes.
	 */
	private int study_sum;

	/**
	 * Row being edited; read by registLog and its save handler only when new_flag is false.
	 */
	private int update_index;
	/**
	 * Spinner positions read from the dialog, used as indexes into ctg1_id and ctg2_id.
	 */
	private int dialog_ctg1_select;
	private int dialog_ctg2_select;
	private int dialog_time;
	private String dialog_memo;
	/**
	 * True when the dialog creates an entry, false when it edits row update_index.
	 */
	private boolean new_flag;

	/**
	 * Category names resolved by showData from the ids of each row.
	 */
	private String[] log_memo;
	private String[] log_ctg1_name;
	private String[] log_ctg2_name;

	private DBManeger dbManeger;

	/**
	 * Sizes read with getDimension, so they are already in pixels and are applied with
	 * COMPLEX_UNIT_PX.
	 */
	private float font_xx_small_sp;
	private float font_x_small_sp;
	private float font_small_sp;
	private float font_medium_sp;
	private float font_large_sp;
	private float font_x_large_sp;
	private float font_xx_large_sp;
	/**
	 * Multiplier used to turn the fixed widths and heights in setLayout into pixels.
	 */
	private float scaled_density;

	// インスタンスの宣言
	private TextView pageTitle;
	private ImageButton minusButton;
	private ImageButton plusButton;
	private Button registButton;
	private Button returnButton;
	private LinearLayout listLayout;
	private TextView studySum;
	/**
	 * Reused for every row while building, so after setLayout these hold only the views of the
	 * last row.
	 */
	private LinearLayout innerLayout;
	private LinearLayout dataLayout;
	private TextView dataTitle;
	/**
	 * Per-row text views, indexed like the data arrays, that showData fills.
	 */
	private TextView[] logCtg1;
	private TextView[] logCtg2;
	private TextView[] logTime;
	private TextView[] logMemo;
	private LinearLayout buttonLayout;
	private Button[] updateButton;
	private Button[] deleteButton;
	/**
	 * Widgets of the currently open edit dialog, replaced each time registLog inflates a new one.
	 */
	private Spinner dialogCtg1;
	private Spinner dialogCtg2;
	private EditText dialogTime;
	private EditText dialogMemo;

	/**
	 * The steps below must run in this order: arrays and fonts are needed before setLayout builds
	 * views, and views must exist before showData writes to them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getIntent().getExtras();
		this.book_id = bundle.getInt("BOOK_ID");
		this.log_year = bundle.getInt("LOG_YEAR");
		this.log_month = bundle.getInt("LOG_MONTH");
		this.log_day = bundle.getInt("LOG_DAY");
		// With month 12 and day 31 the key ends in 1231, so keys sort in date order.
		this.log_sort_key = log_year * 10000 + log_month * 100 + log_day;

		this.dbManeger = new DBManeger(this);

		// タイトルレイアウト
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 画面スリープモード
		this.getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Viewの宣言//
		this.logCtg1 = new TextView[MyConst.MAX_LOG];
		this.logCtg2 = new TextView[MyConst.MAX_LOG];
		this.logTime = new TextView[MyConst.MAX_LOG];
		this.logMemo = new TextView[MyConst.MAX_LOG];
		this.updateButton = new Button[MyConst.MAX_LOG];
		this.deleteButton = new Button[MyConst.MAX_LOG];

		// dataの宣言
		this.log_id = new int[MyConst.MAX_LOG];
		this.log_ctg1_id = new int[MyConst.MAX_LOG];
		this.log_ctg2_id = new int[MyConst.MAX_LOG];
		this.log_time = new int[MyConst.MAX_LOG];
		this.log_memo = new String[MyConst.MAX_LOG];
		this.log_ctg1_name = new String[MyConst.MAX_LOG];
		this.log_ctg2_name = new String[MyConst.MAX_LOG];

		// This cursor is used only for its row count, which fixes the length of the category
		// arrays; loadData later fills them.
		Cursor cursor = this.dbManeger.findAllCtg1();
		this.ctg1_id = new int[cursor.getCount()];
		this.ctg1_name = new String[cursor.getCount()];
		cursor.close();

		cursor = this.dbManeger.findAllCtg2();
		this.ctg2_id = new int[cursor.getCount()];
		this.ctg2_name = new String[cursor.getCount()];
		cursor.close();

		// Reads density and font sizes first because every view built in setLayout depends on
		// them.
		getResData();
		// レイアウトの設定
		loadData();
		setLayout();
		showData();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reads the display's scaled density and the seven font dimensions into fields.
	 */
	private void getResData() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.scaled_density = metrics.scaledDensity;

		this.font_xx_small_sp = this.getResources().getDimension(
				R.dimen.font_xx_small_sp);
		this.font_x_small_sp = this.getResources().getDimension(
				R.dimen.font_x_small_sp);
		this.font_small_sp = this.getResources().getDimension(
				R.dimen.font_small_sp);
		this.font_medium_sp = this.getResources().getDimension(
				R.dimen.font_medium_sp);
		this.font_large_sp = this.getResources().getDimension(
				R.dimen.font_large_sp);
		this.font_x_large_sp = this.getResources().getDimension(
				R.dimen.font_x_large_sp);
		this.font_xx_large_sp = this.getResources().getDimension(
				R.dimen.font_xx_large_sp);
	}

	/**
	 * Refills the category arrays and the day's rows from the database; entries beyond the new
	 * counts keep old values but are never read.
	 */
	private void loadData() {
		// データの読み込み
		Cursor cursor;
		String selection;

		cursor = this.dbManeger.findAllCtg1();
		this.ctg1_num = cursor.getCount();
		// On an empty cursor the count is 0, so the loop never reads from it.
		cursor.moveToFirst();
		for (int i = 0; i < ctg1_num; i++) {
			this.ctg1_id[i] = cursor.getInt(cursor.getColumnIndex("_id"));
			this.ctg1_name[i] = cursor.getString(cursor.getColumnIndex("name"));
			cursor.moveToNext();
		}
		cursor.close();

		cursor = this.dbManeger.findAllCtg2();
		this.ctg2_num = cursor.getCount();
		cursor.moveToFirst();
		for (int i = 0; i < ctg2_num; i++) {
			this.ctg2_id[i] = cursor.getInt(cursor.getColumnIndex("_id"));
			this.ctg2_name[i] = cursor.getString(cursor.getColumnIndex("name"));
			cursor.moveToNext();
		}
		cursor.close();

		// Selects rows of the current book and day by matching the packed sort key; both values
		// are ints, so the string has only digits.
		selection = "book_id = " + String.valueOf(this.book_id)
				+ " AND sort_key = " + String.valueOf(this.log_sort_key);
		cursor = this.dbManeger.findLogBySelection(selection);
		this.log_num = cursor.getCount();
		cursor.moveToFirst();
		// Rows fill positions 0 to log_num - 1 in cursor order, which becomes the order of the
		// list on screen.
		for (int i = 0; i < log_num; i++) {
			this.log_id[i] = cursor.getInt(cursor.getColumnIndex("_id"));
			this.log_ctg1_id[i] = cursor.getInt(cursor
					.getColumnIndex("ctg1_id"));
			this.log_ctg2_id[i] = cursor.getInt(cursor
					.getColumnIndex("ctg2_id"));
			this.log_time[i] = cursor.getInt(cursor.getColumnIndex("time"));
			this.log_memo[i] = cursor.getString(cursor.getColumnIndex("memo"));
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * Builds the page from the layout resource. Calling setContentView again on every reset throws
	 * away earlier views, so the list starts empty and all listeners are set again.
	 */
	private void setLayout() {

		this.setContentView(R.layout.input);

		this.pageTitle = (TextView) this.findViewById(R.id.page_title);

		this.minusButton = (ImageButton) this.findViewById(R.id.minus_button);
		this.minusButton.setOnClickListener(this);

		this.plusButton = (ImageButton) this.findViewById(R.id.plus_button);
		this.plusButton.setOnClickListener(this);

		this.registButton = (Button) this.findViewById(R.id.regist_button);
		this.registButton.setOnClickListener(this);

		this.returnButton = (Button) this.findViewById(R.id.return_button);
		this.returnButton.setOnClickListener(this);

		this.listLayout = (LinearLayout) this.findViewById(R.id.list_layout);

		this.studySum = (TextView) this.findViewById(R.id.study_sum);

		// Each row gets an outer vertical block with labelled lines for subject, category, time
		// and an optional memo, then a line of buttons. Backgrounds alternate between two table
		// colors.
		for (int i = 0; i < this.log_num; i++) {
			this.innerLayout = new LinearLayout(this);
			this.setLLParams(innerLayout, LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 0);
			this.innerLayout.setOrientation(LinearLayout.VERTICAL);
			this.innerLayout.setPadding(getResources().getDimensionPixelSize(
					R.dimen.padding_medium_dp), getResources()
					.getDimensionPixelSize(R.dimen.padding_medium_dp),
					getResources()
							.getDimensionPixelSize(R.dimen.padding_medium_dp),
					getResources()
							.getDimensionPixelSize(R.dimen.padding_medium_dp));
			this.innerLayout.setGravity(Gravity.CENTER_VERTICAL
					| Gravity.LEFT);

			this.dataLayout = new LinearLayout(this);
			this.setLLParams(dataLayout, LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 0);
			this.dataLayout.setOrientation(LinearLayout.HORIZONTAL);
			this.dataLayout.setPadding(0, getResources()
					.getDimensionPixelSize(R.dimen.padding_x_small_dp), 0,
					getResources().getDimensionPixelSize(
							R.dimen.padding_x_small_dp));
			this.dataLayout.setGravity(Gravity.TOP | Gravity.LEFT);
			this.dataLayout.setBackgroundResource(R.color.table_color1);

			this.dataTitle = new TextView(this);
			// Label width is fixed at 100 scaled units, so a density of 2 gives 200 pixels.
			this.setLLParams(dataTitle, (int) (100 * scaled_density),
					LinearLayout.LayoutParams.WRAP_CONTENT, 0);
			this.dataTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					font_medium_sp);
			this.dataTitle.setTextColor(getResources().getColor(R.color.color1));
			this.dataTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			this.dataTitle.setText("【勉強科目】");

			this.logCtg1[i] = new TextView(this);
			this.setLLParams(logCtg1[i], LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			this.logCtg1[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,
					font_medium_sp);
			this.logCtg1[i]
					.setTextColor(getResources().getColor(R.color.color1));
			this.logCtg1[i]
					.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// Left blank here; showData sets the text after the names are resolved.
			this.logCtg1[i].setText("");

			this.dataLayout.addView(dataTitle);
			this.dataLayout.addView(logCtg1[i]);
			this.innerLayout.addView(dataLayout);

			this.dataLayout = new LinearLayout(this);
			this.setLLParams(dataLayout, LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 0);
			this.dataLayout.setOrientation(LinearLayout.HORIZONTAL);
			this.dataLayout.setPadding(0, getResources()
					.getDimensionPixelSize(R.dimen.padding_x_small_dp), 0,
					getResources().getDimensionPixelSize(
							R.dimen.padding_x_small_dp));
			this.dataLayout.setGravity(Gravity.TOP | Gravity.LEFT);
			this.dataLayout.setBackgroundResource(R.color.table_color2);

			this.dataTitle = new TextView(this);
			this.setLLParams(dataTitle, (int) (100 * scaled_density),
					LinearLayout.LayoutParams.WRAP_CONTENT, 0);
			this.dataTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					font_medium_sp);
			this.dataTitle.setTextColor(getResources().getColor(R.color.color1));
			this.dataTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			this.dataTitle.setText("【カテゴリ】");

			this.logCtg2[i] = new TextView(this);
			this.setLLParams(logCtg2[i], LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			this.logCtg2[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,
					font_medium_sp);
			this.logCtg2[i]
					.setTextColor(getResources().getColor(R.color.color1));
			this.logCtg2[i]
					.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			this.logCtg2[i].setText("");

			this.dataLayout.addView(dataTitle);
			this.dataLayout.addView(logCtg2[i]);
			this.innerLayout.addView(dataLayout);

			this.dataLayout = new LinearLayout(this);
			this.setLLParams(dataLayout, LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 0);
			this.dataLayout.setOrientation(LinearLayout.HORIZONTAL);
			this.dataLayout.setPadding(0, getResources()
					.getDimensionPixelSize(R.dimen.padding_x_small_dp), 0,
					getResources().getDimensionPixelSize(
							R.dimen.padding_x_small_dp));
			this.dataLayout.setGravity(Gravity.TOP | Gravity.LEFT);
			this.dataLayout.setBackgroundResource(R.color.table_color1);

			this.dataTitle = new TextView(this);
			this.setLLParams(dataTitle, (int) (100 * scaled_density),
					LinearLayout.LayoutParams.WRAP_CONTENT, 0);
			this.dataTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					font_medium_sp);
			this.dataTitle.setTextColor(getResources().getColor(R.color.color1));
			this.dataTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			this.dataTitle.setText("【勉強時間】");

			this.logTime[i] = new TextView(this);
			this.setLLParams(logTime[i], LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			this.logTime[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,
					font_medium_sp);
			this.logTime[i]
					.setTextColor(getResources().getColor(R.color.color1));
			this.logTime[i]
					.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			this.logTime[i].setText("");

			this.dataLayout.addView(dataTitle);
			this.dataLayout.addView(logTime[i]);
			this.innerLayout.addView(dataLayout);

			// The memo line is built only when the memo is not an empty string, and showData
			// checks the same condition before writing to logMemo[i].
			if (!"".equals(this.log_memo[i])){

				this.dataLayout = new LinearLayout(this);
				this.setLLParams(dataLayout, LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 0);
				this.dataLayout.setOrientation(LinearLayout.HORIZONTAL);
				this.dataLayout.setPadding(0, getResources()
						.getDimensionPixelSize(R.dimen.padding_x_small_dp), 0,
						getResources().getDimensionPixelSize(
								R.dimen.padding_x_small_dp));
				this.dataLayout.setGravity(Gravity.TOP | Gravity.LEFT);
				this.dataLayout.setBackgroundResource(R.color.table_color2);

				this.dataTitle = new TextView(this);
				this.setLLParams(dataTitle, (int) (100 * scaled_density),
						LinearLayout.LayoutParams.WRAP_CONTENT, 0);
				this.dataTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						font_medium_sp);
				this.dataTitle.setTextColor(getResources().getColor(R.color.color1));
				this.dataTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				this.dataTitle.setText("【メモ】");

				this.logMemo[i] = new TextView(this);
				this.setLLParams(logMemo[i], LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				this.logMemo[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,
						font_medium_sp);
				this.logMemo[i]
						.setTextColor(getResources().getColor(R.color.color1));
				this.logMemo[i]
						.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				this.logMemo[i].setText("");

				this.dataLayout.addView(dataTitle);
				this.dataLayout.addView(logMemo[i]);
				this.innerLayout.addView(dataLayout);
			}

			this.buttonLayout = new LinearLayout(this);
			this.setLLParams(buttonLayout, LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 0);
			this.buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			this.buttonLayout.setPadding(0, getResources()
					.getDimensionPixelSize(R.dimen.padding_x_small_dp), 0,
					getResources().getDimensionPixelSize(
							R.dimen.padding_x_small_dp));
			this.buttonLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

			// Edit and delete buttons are kept per row so onClick can map a clicked view back to
			// its row index.
			this.updateButton[i] = new Button(this);
			this.updateButton[i].setBackgroundResource(R.drawable.mybutton1);
			// With a density of 2 each button is 160 by 60 pixels.
			this.setLLParams(updateButton[i], (int) (80 * scaled_density),
					(int) (30 * scaled_density), 0);
			this.updateButton[i].setOnClickListener(this);
			this.updateButton[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,
					font_small_sp);
			this.updateButton[i].setTextColor(getResources().getColor(R.color.button_text_color1));
			this.updateButton[i].setText("編集");

			this.deleteButton[i] = new Button(this);
			this.deleteButton[i].setBackgroundResource(R.drawable.mybutton1);
			this.setLLParams(deleteButton[i], (int) (80 * scaled_density),
					(int) (30 * scaled_density), 0);
			this.deleteButton[i].setOnClickListener(this);
			this.deleteButton[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,
					font_small_sp);
			this.deleteButton[i].setTextColor(getResources().getColor(R.color.button_text_color1));
			this.deleteButton[i].setText("消去");

			this.buttonLayout.addView(updateButton[i]);
			this.buttonLayout.addView(deleteButton[i]);
			this.innerLayout.addView(buttonLayout);

			this.listLayout.addView(innerLayout);
		}
	}

	/**
	 * Writes the date title, then resolves each row's category ids to names by scanning the
	 * category arrays and sums the minutes.
	 */
	private void showData() {
		// データの挿入
		this.pageTitle.setText(String.valueOf(this.log_year) + "年"
				+ String.valueOf(this.log_month) + "月"
				+ String.valueOf(this.log_day) + "日");

		// Reset first because showData runs again on every reset.
		this.study_sum = 0;
		for (int i = 0; i < this.log_num; i++) {
			// Linear scan; with several matching ids the last one found wins.
			for (int j = 0; j < this.ctg1_num; j++) {
				if (this.log_ctg1_id[i] == this.ctg1_id[j])
					this.log_ctg1_name[i] = this.ctg1_name[j];
			}
			for (int j = 0; j < this.ctg2_num; j++) {
				if (this.log_ctg2_id[i] == this.ctg2_id[j])
					this.log_ctg2_name[i] = this.ctg2_name[j];
			}
			this.study_sum += this.log_time[i];
		}
		// The total is shown in the same hour and minute form as each row.
		this.studySum.setText(this.getTimeString(this.study_sum));

		for (int i = 0; i < this.log_num; i++) {
			this.logCtg1[i].setText(this.log_ctg1_name[i]);
			this.logCtg2[i].setText(this.log_ctg2_name[i]);
			this.logTime[i].setText(this.getTimeString(this.log_time[i]));
			if (!"".equals(this.log_memo[i]))
				this.logMemo[i].setText(this.log_memo[i]);
		}
	}

	/**
	 * Splits minutes into hours and remainder: 135 gives 2時間15分.
	 */
	private String getTimeString(int t) {
		return String.valueOf(t / 60) + "時間" + String.valueOf(t % 60) + "分";
	}

	/**
	 * Handles the day-change arrows, the add and return buttons, and the per-row edit and delete
	 * buttons.
	 */
	@Override
	public void onClick(View view) {

		if (view == this.minusButton) {
			// clear removes the current time fields, and the month is zero-based in Calendar,
			// hence the minus one.
			Calendar calendar = Calendar.getInstance();
			calendar.clear();
			calendar.set(this.log_year, this.log_month - 1, this.log_day);
			// Calendar handles rollover, so going back from day 1 of month 3 gives the last day of
			// month 2, and from January 1 the last day of the previous year.
			calendar.add(Calendar.DATE, -1);

			this.log_year = calendar.get(Calendar.YEAR);
			this.log_month = calendar.get(Calendar.MONTH) + 1;
			this.log_day = calendar.get(Calendar.DAY_OF_MONTH);
			// The key must follow the new date before resetLayout queries for it.
			this.log_sort_key = log_year * 10000 + log_month * 100
					+ log_day;

			this.resetLayout();

		} else if (view == this.plusButton) {
			Calendar calendar = Calendar.getInstance();
			calendar.clear();
			calendar.set(this.log_year, this.log_month - 1, this.log_day);
			calendar.add(Calendar.DATE, 1);

			this.log_year = calendar.get(Calendar.YEAR);
			this.log_month = calendar.get(Calendar.MONTH) + 1;
			this.log_day = calendar.get(Calendar.DAY_OF_MONTH);
			this.log_sort_key = log_year * 10000 + log_month * 100
					+ log_day;

			this.resetLayout();

		} else if (view == this.registButton) {
			// New rows are refused once the day holds MyConst.MAX_LOG entries, since the row
			// arrays have that many slots.
			if (this.log_num < MyConst.MAX_LOG) {
				this.new_flag = true;
				this.registLog();
			} else
				this.showToast("1日最大30件です。");

		} else if (view == this.returnButton) {
			// Ends the screen and reports success to the activity that started it.
			this.setResult(RESULT_OK);
			this.finish();
		} else {
			// Any other view is checked against each row's two buttons by identity.
			for (int i = 0; i < this.log_num; i++) {
				if (view == this.updateButton[i]) {
					this.new_flag = false;
					// registLog reads this index to prefill the dialog, so it must be set before
					// the call.
					this.update_index = i;
					this.registLog();
				} else if (view == this.deleteButton[i]) {
					this.delete_index = i;
					AlertDialog.Builder ad = new AlertDialog.Builder(this);
					ad.setIcon(R.drawable.icon);
					ad.setTitle("確認");
					ad.setMessage("データを消去します。よろしいですか？");
					ad.setPositiveButton("消去",
							new DialogInterface.OnClickListener() {
								// The confirm button deletes the row stored in delete_index; the
								// cancel button does nothing.
								public void onClick(DialogInterface di,
										int which_button) {
									// ボタンが押されたときの処理
									Input.this.deleteData();
								}
							});
					ad.setNegativeButton("キャンセル",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di,
										int which_button) {
								}
							});
					// create builds the dialog and show displays one.
					ad.create();
					ad.show();
				}
			}
		}
	}

	/**
	 * Shared add-and-edit dialog. The caller sets new_flag and, for edits, update_index before
	 * calling, and the save handler reads the same fields later.
	 */
	private void registLog() {

		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated without a parent because the dialog hosts the view.
		View updateView = inflater.inflate(R.layout.regist_log, null);

		// ここからダイヤログっぽく
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setIcon(R.drawable.icon);
		ad.setTitle("データ編集");
		ad.setView(updateView);

		this.dialog_ctg1_select = 0;
		// Spinner items follow ctg1_name order, so a selected position is also an index into
		// ctg1_id.
		ArrayAdapter<String> ctg1_adapter = new ArrayAdapter<String>(this,
				R.layout.spinner, this.ctg1_name);
		this.dialogCtg1 = (Spinner) updateView.findViewById(R.id.dialog_ctg1);
		this.dialogCtg1.setAdapter(ctg1_adapter);

		this.dialog_ctg2_select = 0;
		ArrayAdapter<String> ctg2_adapter = new ArrayAdapter<String>(this,
				R.layout.spinner, this.ctg2_name);
		this.dialogCtg2 = (Spinner) updateView.findViewById(R.id.dialog_ctg2);
		this.dialogCtg2.setAdapter(ctg2_adapter);

		this.dialogTime = (EditText) updateView.findViewById(R.id.dialog_time);
		this.dialogMemo = (EditText) updateView.findViewById(R.id.dialog_memo);

		// New entries start at the first category with empty fields; edits select the row's
		// categories through getCtg1Index and getCtg2Index and show its minutes and memo.
		if (this.new_flag) {
			this.dialogCtg1.setSelection(0);
			this.dialogCtg2.setSelection(0);
			this.dialogTime.setText("", TextView.BufferType.NORMAL);
			this.dialogMemo.setText("", TextView.BufferType.NORMAL);
		} else {
			this.dialogCtg1.setSelection(this
					.getCtg1Index(this.log_ctg1_id[this.update_index]));
			this.dialogCtg2.setSelection(this
					.getCtg2Index(this.log_ctg2_id[this.update_index]));
			this.dialogTime.setText(String
					.valueOf(this.log_time[this.update_index]), TextView.BufferType.NORMAL);
			this.dialogMemo.setText(this.log_memo[this.update_index],
					TextView.BufferType.NORMAL);
		}

		// Save handler: an empty time shows a warning and nothing is written; otherwise the fields
		// are read and the row is inserted or updated.
		ad.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which_button) {
				// ボタンが押されたときの処理

				if ("".equals(Input.this.dialogTime.getText().toString()))
					Input.this.showToast("勉強時間が入力されていません");
				else {
					Input.this.dialog_ctg1_select = Input.this.dialogCtg1
							.getSelectedItemPosition();
					Input.this.dialog_ctg2_select = Input.this.dialogCtg2
							.getSelectedItemPosition();
					// The time field is taken as a whole number of minutes, matching what
					// getTimeString divides by 60.
					Input.this.dialog_time = Integer
							.parseInt(Input.this.dialogTime.getText()
									.toString());
					if ("".equals(Input.this.dialogMemo.getText().toString()))
						Input.this.dialog_memo = "";
					else
						Input.this.dialog_memo = Input.this.dialogMemo
								.getText().toString();

					// Inserts use the current date and sort key, so the new row appears on the day
					// being shown.
					if (Input.this.new_flag) {
						try {
							Input.this.dbManeger.insertLog(Input.this.book_id,
									Input.this.log_year, Input.this.log_month,
									Input.this.log_day,
									Input.this.ctg1_id[Input.this.dialog_ctg1_select],
									Input.this.ctg2_id[Input.this.dialog_ctg2_select],
									Input.this.dialog_time,
									Input.this.dialog_memo,
									Input.this.log_sort_key);
							Input.this.showToast("新規に登録しました");
						} catch (SQLiteFullException e) {
							Input.this.showToast("容量オーバーのため保存できません");
						}
					} else {
						// Updates keep the row's id but rewrite every column, including the date
						// of the day now shown.
						Input.this.dbManeger.updateLog(
								Input.this.log_id[Input.this.update_index],
								Input.this.book_id, Input.this.log_year,
								Input.this.log_month, Input.this.log_day,
								Input.this.ctg1_id[Input.this.dialog_ctg1_select],
								Input.this.ctg2_id[Input.this.dialog_ctg2_select],
								Input.this.dialog_time,
								Input.this.dialog_memo, Input.this.log_sort_key);
						Input.this.showToast("更新しました");
					}
					// Reloads so the new or changed row and the total appear at once.
					Input.this.resetLayout();
				}
			}
		});

		// Cancel only closes the dialog.
		ad.setNegativeButton("キャンセル",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int which_button) {
					}
				});
		ad.create();
		ad.show();
	}

	/**
	 * Reloads data, rebuilds views and refills them, in the order the views and arrays depend on.
	 */
	public void resetLayout() {
		this.loadData();
		this.setLayout();
		this.showData();
	}

	/**
	 * Short toast used for all status and error messages.
	 */
	private void showToast(String mg) {
		Toast.makeText(this, mg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns the position of id in ctg1_id, or 0 if it is absent, so an edit falls back to the
	 * first category. With ids 4, 7, 9, id 9 gives 2.
	 */
	private int getCtg1Index(int id) {
		int index = 0;
		for (int i = 0; i < this.ctg1_num; i++) {
			if (id == this.ctg1_id[i]) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Same lookup as getCtg1Index over the second category list.
	 */
	private int getCtg2Index(int id) {
		int index = 0;
		for (int i = 0; i < this.ctg2_num; i++) {
			if (id == this.ctg2_id[i]) {
				index = i;
				break;
			}
		}
		return index;
	}

	private void deleteData() {
		// delete_index points into log_id as loaded by the last resetLayout. The reset that follows
		// rebuilds the list without the deleted row.
		this.dbManeger.deleteLog(this.log_id[this.delete_index]);
		// Reload moves any later rows up one position, so their indexes change.
		this.resetLayout();
	}

	/**
	 * Helper that gives a view LinearLayout parameters with the given width, height and weight.
	 */
	private void setLLParams(View view, int w, int h, float weight) {
		view.setLayoutParams(new LinearLayout.LayoutParams(w, h, weight));
	}

	/**
	 * Only passes the change to the base class.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Adds two items whose ids, 0 and 1, are matched in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, "おすすめアプリ").setIcon(R.drawable.icon_app);
		menu.add(0, 1, 0, "ネット検索").setIcon(R.drawable.icon_search);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// Opens the imported WebViewActivity with a type extra naming the list to show.
			Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("type", "pr_list");
			startActivity(i);
			break;
		case 1:
			// Opens a fixed search page in whatever app handles ACTION_VIEW.
			i = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://smart-search.jp/?fr=graceful"));
			startActivity(i);
			break;
		}
		// Returns true for every item, including ids not handled above.
		return true;
	}

}
