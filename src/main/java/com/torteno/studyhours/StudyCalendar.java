/*
 * Shows one book's study log as a month calendar, with one row per day giving that day's minutes,
 * the running total and the running daily average. onCreate reads BOOK_ID from the launching
 * intent, then runs getResData, setCalendar, loadData, initLayout and setLayout in that order. The
 * month buttons and every return from a child screen rerun the later steps over the shared fields
 * current_year, current_month, last_date, start_dow and the per-day arrays. Tapping a day row
 * opens the input screen for that date, and other buttons open target, progress, analysis and
 * graph screens for the same book.
 */
package com.torteno.studyhours;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import jp.co.cayto.appc.sdk.android.WebViewActivity;

public class StudyCalendar extends Activity implements OnClickListener {
	private DBManeger dbManeger;

	/**
	 * current_month is 1-based (1 to 12); last_date is the number of days in the displayed month;
	 * start_dow is the Calendar.DAY_OF_WEEK of the 1st (1 = Sunday to 7 = Saturday); monthly_sum
	 * is the month's total in minutes.
	 */
	private int book_id, current_year, current_month, last_date, start_dow,
			monthly_sum;
	/**
	 * Indexed directly by day of month, so index 0 is unused. Only entries 1..last_date are
	 * rewritten by loadData, and setLayout reads only that range, so leftovers from a longer month
	 * are never drawn.
	 */
	private int[] study_time, study_sum, study_ave;
	private TextView currentYear, currentMonth, currentMonthE, monthlySum;
	private ImageButton minusButton, plusButton;
	private LinearLayout mainLayout;
	private LinearLayout[] innerLayout;
	private TextView[] studyTime, studySum, studyAve;
	private TextView[] Day;
	private Button targetButton, progressButton, analyzeButton, graphButton,
			returnButton, appcButton, gmoButton;
	private ScrollView Sv;

	/**
	 * Values from getDimension are already in pixels, which is why setLayout applies them with
	 * COMPLEX_UNIT_PX.
	 */
	private float scaled_density, font_xx_small_sp, font_x_small_sp,
			font_small_sp, font_medium_sp, font_large_sp, font_x_large_sp,
			font_xx_large_sp;

	private int today_y = 0;
	/**
	 * Lets onWindowFocusChanged auto-scroll only on the first focus gain, not every time the
	 * screen regains focus.
	 */
	private boolean scroll_flag = true;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// インテントから本IDを受け取る
		book_id = getIntent().getExtras().getInt("BOOK_ID");

		// カレンダー用の現在の年月を取得
		current_year = Calendar.getInstance().get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so 1 is added here and subtracted again wherever a Calendar
		// or MyConst.MONTH is indexed.
		current_month = Calendar.getInstance().get(Calendar.MONTH) + 1;

		// タイトルバーの消去と画面の常時点灯
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must run before setContentView, which happens later in initLayout.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 各オブジェクト初期化
		innerLayout = new LinearLayout[32];
		// Length 32 lets day numbers 1 to 31 index the arrays without an offset.
		Day = new TextView[32];
		studyTime = new TextView[32];
		studySum = new TextView[32];
		studyAve = new TextView[32];
		study_time = new int[32];
		study_sum = new int[32];
		study_ave = new int[32];

		// データベース操作
		dbManeger = new DBManeger(this);

		// dp値などのデータ取得
		getResData();

		// カレンダーに必要な情報の取得
		setCalendar();

		// DBからのデータ取得
		loadData();

		// 画面作成
		initLayout();
		// setLayout needs the views found by initLayout and the values computed by loadData, so it
		// must come last.
		setLayout();

	}

	public void onPause() {
		super.onPause();
	}

	// リジューム時の処理
	public void onResume() {
		super.onResume();
	}

	// アプリ終了時の処理
	public void onDestroy() {
		super.onDestroy();
	}

	// dp値などの取得
	private void getResData() {
		// dp値取得
		DisplayMetrics Metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(Metrics);
		// Scales the fixed widths of 40 and 90 used for row cells in setLayout.
		scaled_density = Metrics.scaledDensity;

		font_xx_small_sp = getResources().getDimension(R.dimen.font_xx_small_sp);
		font_x_small_sp = getResources().getDimension(R.dimen.font_x_small_sp);
		font_small_sp = getResources().getDimension(R.dimen.font_small_sp);
		font_medium_sp = getResources().getDimension(R.dimen.font_medium_sp);
		font_large_sp = getResources().getDimension(R.dimen.font_large_sp);
		font_x_large_sp = getResources().getDimension(R.dimen.font_x_large_sp);
		font_xx_large_sp = getResources().getDimension(R.dimen.font_xx_large_sp);
	}

	// カレンダーに必要な情報の取得
	private void setCalendar() {
		// カレンダークラスを使用し当月の最終日を取得
		Calendar calendar = Calendar.getInstance();

		// clear() drops every field so set() lands at midnight on the 1st; adding one month and
		// subtracting one day then yields the month's last day, e.g. February in a leap year gives
		// 29.
		calendar.clear();
		calendar.set(current_year, current_month - 1, 1);
		start_dow = calendar.get(Calendar.DAY_OF_WEEK);
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.DATE, -1);

		last_date = calendar.get(Calendar.DATE);
	}

	// DBからのデータ取得
	private void loadData() {
		Cursor cursor = null;
		monthly_sum = 0;

		// Runs one query per day and sums every log row for that day; a day with no rows keeps 0.
		for (int i = 1; i <= last_date; i++) {
			study_time[i] = 0;
			study_sum[i] = 0;
			study_ave[i] = 0;

			// sort_keyの指定
			int sk = current_year * 10000 + current_month * 100 + i;

			String selection = "book_id = " + String.valueOf(book_id)
					+ " AND sort_key = " + String.valueOf(sk);
			cursor = dbManeger.findLogBySelection(selection);

			int log_num = cursor.getCount();
			cursor.moveToFirst();

			for (int j = 0; j < log_num; j++) {
				study_time[i] += cursor.getInt(cursor.getColumnIndex("time"));
				cursor.moveToNext();
			}
			cursor.close();

			// 累計時間の計算
			if (i == 1) {
				study_sum[i] = study_time[i];
			} else {
				study_sum[i] = study_sum[i - 1] + study_time[i];
			}

			// 平均時間の計算
			study_ave[i] = study_sum[i] / i;

			// 月間累計時間の計算
			monthly_sum += study_time[i];
		}
	}

	// 画面作成
	private void initLayout() {
		setContentView(R.layout.studycalendar);

		Sv = (ScrollView) findViewById(R.id.sv);
		currentYear = (TextView) findViewById(R.id.current_year);
		currentMonth = (TextView) findViewById(R.id.current_month);
		currentMonthE = (TextView) findViewById(R.id.current_month_e);
		monthlySum = (TextView) findViewById(R.id.monthly_sum);

		minusButton = (ImageButton) findViewById(R.id.minus_button);
		minusButton.setOnClickListener(this);
		plusButton = (ImageButton) findViewById(R.id.plus_button);
		plusButton.setOnClickListener(this);

		mainLayout = (LinearLayout) findViewById(R.id.main_layout);

		targetButton = (Button) findViewById(R.id.target_button);
		targetButton.setOnClickListener(this);
		progressButton = (Button) findViewById(R.id.progress_button);
		progressButton.setOnClickListener(this);
		analyzeButton = (Button) findViewById(R.id.analyze_button);
		analyzeButton.setOnClickListener(this);
		graphButton = (Button) findViewById(R.id.graph_button);
		graphButton.setOnClickListener(this);
		returnButton = (Button) findViewById(R.id.return_button);
		returnButton.setOnClickListener(this);
		appcButton = (Button) findViewById(R.id.appc_button);
		appcButton.setOnClickListener(this);
		gmoButton = (Button) findViewById(R.id.gmo_button);
		gmoButton.setOnClickListener(this);
	}

	/**
	 * Rebuilds every row from scratch; removeAllViews keeps the previous month's rows from
	 * stacking under the new ones.
	 */
	private void setLayout() {
		// 中身全消し
		mainLayout.removeAllViews();

		// タイトルに各値を反映
		currentYear.setText(String.valueOf(current_year));
		currentMonth.setText(String.valueOf(current_month));
		currentMonthE.setText(MyConst.MONTH[current_month - 1]);
		monthlySum.setText(getTimeString(monthly_sum));

		// リスト要素を増やしてく
		for (int i = 1; i <= last_date; i++) {
			innerLayout[i] = new LinearLayout(this);
			setLLParams(innerLayout[i], LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, 0);
			innerLayout[i].setOrientation(LinearLayout.HORIZONTAL);
			innerLayout[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			innerLayout[i].setOnClickListener(this);

			// 各曜日で分けて作ってみる
			if ((start_dow - 1 + (i - 1)) % 7 == 0) {
				innerLayout[i].setBackgroundResource(R.drawable.underline3);
			} else if ((start_dow - 1 + (i - 1)) % 7 == 6) {
				innerLayout[i].setBackgroundResource(R.drawable.underline2);
			} else {
				innerLayout[i].setBackgroundResource(R.drawable.underline1);
			}

			// 日にち付与
			Day[i] = new TextView(this);
			setLLParamsWithMargin(Day[i], (int) (40 * scaled_density),
					LayoutParams.WRAP_CONTENT, 0, getResources().getDimensionPixelSize(R.dimen.margin_small_dp),getResources().getDimensionPixelSize(R.dimen.margin_small_dp),getResources().getDimensionPixelSize(R.dimen.margin_small_dp),getResources().getDimensionPixelSize(R.dimen.margin_small_dp));
			Day[i].setGravity(Gravity.CENTER);
			if ((start_dow - 1 + (i - 1)) % 7 == 0) {
				Day[i].setTextColor(getResources().getColor(R.color.calendar_color1));
			} else if ((start_dow - 1 + (i - 1)) % 7 == 6) {
				Day[i].setTextColor(getResources().getColor(R.color.calendar_color2));
			} else {
				Day[i].setTextColor(getResources().getColor(R.color.calendar_color3));
			}
			// Only the row for today's date in the real current month gets the bg4 highlight;
			// other months show none.
			if (Calendar.getInstance().get(Calendar.YEAR) == current_year
					&& Calendar.getInstance().get(Calendar.MONTH) + 1 == current_month
					&& Calendar.getInstance().get(Calendar.DATE) == i) {
				Day[i].setBackgroundResource(R.drawable.bg4);
				Day[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_x_small_sp);
			} else {
				Day[i].setBackgroundResource(R.drawable.bg3);
				Day[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_x_small_sp);
			}
			// Pads single-digit days so 7 shows as "07" and the columns line up.
			if (i < 10) {
				Day[i].setText("0" + String.valueOf(i) + "\n"
						+ MyConst.DOW[(start_dow - 1 + (i - 1)) % 7]);
			} else {
				Day[i].setText(String.valueOf(i) + "\n"
						+ MyConst.DOW[(start_dow - 1 + (i - 1)) % 7]);
			}
			innerLayout[i].addView(Day[i]);

			// 1日あたりの学習時間付与
			studyTime[i] = new TextView(this);
			setLLParams(studyTime[i], (int) (90 * scaled_density),
					LayoutParams.WRAP_CONTENT, 0);
			studyTime[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			studyTime[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,
					font_x_small_sp);
			studyTime[i].setTextColor(getResources().getColor(R.color.color1));
			studyTime[i].setText(getTimeString(study_time[i]));
			innerLayout[i].addView(studyTime[i]);

			// 累計時間付与
			studySum[i] = new TextView(this);
			setLLParams(studySum[i], (int) (90 * scaled_density),
					LayoutParams.WRAP_CONTENT, 0);
			studySum[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			studySum[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_x_small_sp);
			studySum[i].setTextColor(getResources().getColor(R.color.color1));
			studySum[i].setText(getTimeString(study_sum[i]));
			innerLayout[i].addView(studySum[i]);

			// 平均時間付与
			studyAve[i] = new TextView(this);
			setLLParams(studyAve[i], (int) (90 * scaled_density),
					LayoutParams.WRAP_CONTENT, 0);
			studyAve[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			studyAve[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_x_small_sp);
			studyAve[i].setTextColor(getResources().getColor(R.color.color1));
			studyAve[i].setText(getTimeString(study_ave[i]));
			innerLayout[i].addView(studyAve[i]);

			// メイン部分に付与
			mainLayout.addView(innerLayout[i]);
		}
	}

	/**
	 * Turns minutes into hours and minutes: 135 becomes "2時間15分".
	 */
	private String getTimeString(int time) {
		return String.valueOf(time / 60) + "時間" + String.valueOf(time % 60)
				+ "分";
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// getTop() is only meaningful after layout has run, so the scroll waits for focus instead
		// of happening in onCreate. From day 3 on it scrolls to the row two days before today;
		// days 1 and 2 scroll to the first row.
		if (scroll_flag) {
			if (Calendar.getInstance().get(Calendar.DATE) >= 3) {
				today_y = innerLayout[Calendar.getInstance().get(Calendar.DATE) - 2]
						.getTop();
			} else {
				today_y = innerLayout[1].getTop();
			}
			Sv.smoothScrollTo(0, today_y);
			scroll_flag = false;
		}
	}

	/**
	 * Views are matched by identity against the stored fields; anything unmatched falls through to
	 * the day-row search.
	 */
	public void onClick(View view) {

		if (view == minusButton) {

			// Stepping back from month 1 wraps to month 12 of the previous year.
			if (current_month == 1) {
				current_year--;
				current_month = 12;
			} else {
				current_month--;
			}

			// カレンダーに必要な情報の取得
			setCalendar();

			// DBからのデータ取得
			loadData();

			// メイン部分再描画
			setLayout();

			//スクロール
			Sv.smoothScrollTo(0, 0);

		} else if (view == plusButton) {

			// Stepping forward from month 12 wraps to month 1 of the next year.
			if (current_month == 12) {
				current_year++;
				current_month = 1;
			} else {
				current_month++;
			}

			// カレンダーに必要な情報の取得
			setCalendar();

			// DBからのデータ取得
			loadData();

			// メイン部分再描画
			setLayout();

			//スクロール
			Sv.smoothScrollTo(0, 0);

		} else if (view == targetButton) {
			Intent intent = new Intent(this, SetTarget.class);
			intent.putExtra("BOOK_ID", book_id);
			intent.putExtra("CURRENT_YEAR", current_year);
			intent.putExtra("CURRENT_MONTH", current_month);
			// The request code is not checked on return; onActivityResult reloads the calendar for
			// every child screen.
			startActivityForResult(intent, MyConst.INTENT_SET_TARGET);
		} else if (view == progressButton) {
			Intent intent = new Intent(this, Progress.class);
			intent.putExtra("BOOK_ID", book_id);
			intent.putExtra("CURRENT_YEAR", current_year);
			intent.putExtra("CURRENT_MONTH", current_month);
			startActivityForResult(intent, MyConst.INTENT_PROGRESS);
		} else if (view == analyzeButton) {
			Intent intent = new Intent(this, Analyze.class);
			intent.putExtra("BOOK_ID", book_id);
			startActivityForResult(intent, MyConst.INTENT_ANALYZE);
		} else if (view == graphButton) {
			Intent intent = new Intent(this,
					Graph.class);
			intent.putExtra("BOOK_ID", book_id);
			intent.putExtra("CURRENT_YEAR", current_year);
			intent.putExtra("CURRENT_MONTH", current_month);
			startActivityForResult(intent,
					MyConst.INTENT_GRAPH);
		} else if (view == returnButton) {
			// Hands RESULT_OK back to the screen that opened this calendar.
			setResult(RESULT_OK);
			finish();
		} else if (view == appcButton) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("type", "pr_list");
			startActivity(intent);
		} else if (view == gmoButton) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://smart-search.jp/?fr=PARTNER_ID"));
			startActivity(intent);
		} else {
			// Each row was given this activity as listener in setLayout, so the tapped row is
			// found by scanning rows 1..last_date, and its index becomes LOG_DAY.
			for (int i = 1; i <= last_date; i++) {
				if (view == Day[i] || view == innerLayout[i]) {
					Intent intent = new Intent(this, Input.class);
					intent.putExtra("BOOK_ID", book_id);
					intent.putExtra("LOG_YEAR", current_year);
					intent.putExtra("LOG_MONTH", current_month);
					intent.putExtra("LOG_DAY", i);
					startActivityForResult(intent, MyConst.INTENT_INPUT);
				}
			}
		}
	}

	/**
	 * Replaces the view's layout params with LinearLayout params, so it suits only children of a
	 * LinearLayout.
	 */
	private void setLLParams(View _view, int _width, int _height, float _weight) {
		_view
				.setLayoutParams(new LinearLayout.LayoutParams(_width, _height,
						_weight));
	}

	/**
	 * Same as setLLParams, but also sets the four margins in pixels.
	 */
	private void setLLParamsWithMargin(View _view, int _width, int _height,
			float _weight, int left, int top, int right, int bottom) {
		LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(
				_width, _height, _weight);
		Params.setMargins(left, top, right, bottom);
		_view.setLayoutParams(Params);
	}

	private void showToast(String mg) {
		Toast.makeText(this, mg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Ignores requestCode, resultCode and the returned intent and always reloads the displayed
	 * month, so edits made in any child screen show up at once.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		// DBからのデータ取得
		loadData();

		// メイン部分再描画
		setLayout();

	}

	// 画面の向きの変更対応
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** メニュー作成 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 0 and 1 must match the cases in onOptionsItemSelected; they open the same
		// targets as appcButton and gmoButton.
		menu.add(Menu.NONE, 0, Menu.NONE, "おすすめアプリ").setIcon(
				R.drawable.icon_app);
		menu.add(Menu.NONE, 1, Menu.NONE, "ネット検索").setIcon(
				R.drawable.icon_search);

		return true;
	}

	/** メニュー処理 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ids other than 0 and 1, which do nothing.
		switch (item.getItemId()) {
		case 0:
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("type", "pr_list");
			startActivity(intent);
			break;
		case 1:
			Intent intent3 = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://smart-search.jp/?fr=PARTNER_ID"));
			startActivity(intent3);
			break;
		}
		return true;
	}
}
