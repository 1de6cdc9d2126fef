/*
 * Shows one book's study log for a month as daily bars, with a line of cumulative progress against
 * the month's summed targets. onCreate reads the book and month from the intent extras, sizes the
 * category arrays, loads the saved row spacing and the screen scale, then loadData fills the
 * per-day arrays that the inner GraphView reads while drawing. The minus and plus buttons move the
 * month, rerun loadData and invalidate the view. The small and large buttons step the hours per
 * grid row by 0.1 and store the new value in shared preferences.
 */
package com.torteno.studyhours;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;

import jp.co.cayto.appc.sdk.android.WebViewActivity;

public class Graph extends Activity implements View.OnClickListener{
	/* Value */
	private float scale;
	/**
	 * Hours that one horizontal grid row stands for; the buttons keep it stepping between 0.1 and
	 * 1.0, and it is stored under default_between.
	 */
	private float between;
	private int book_id;
	private int current_year;
	/**
	 * current_month is 1-based (1 to 12); loadData turns it into Calendar's 0-based month and
	 * onClick wraps it across years.
	 */
	private int current_month;
	/**
	 * An index of 0 adds no category filter; index k filters on the id at k - 1 in the matching id
	 * array.
	 */
	private int ctg1_index = 0;
	private int ctg2_index = 0;

	/**
	 * Parallel arrays sized in onCreate from the category row counts and filled by loadData in
	 * cursor order.
	 */
	private int[] ctg1_id;
	private String[] ctg1_name;
	private int[] ctg2_id;
	private String[] ctg2_name;

	private int ctg1_num;
	private int ctg2_num;
	/**
	 * Days in the shown month; bounds every per-day loop and the chart's width in columns.
	 */
	private int day_num;
	/**
	 * Sum of the month's ctg1 targets; 0 turns off both the rates and the progress line.
	 */
	private int target_sum;
	/**
	 * Per-day arrays indexed by day - 1: log_time holds that day's total, time_sum the running
	 * total up to that day, and target_rate time_sum divided by target_sum.
	 */
	private int[] log_time;
	private int[] time_sum;
	private float[] target_rate;

	private DBManeger dbManeger;

	/* Content */
	private TextView pageTitle;
	private LinearLayout graphLayout;

	private ImageButton minusButton;
	private ImageButton plusButton;

	private Button smallButton;
	private Button largeButton;
	private Button returnButton;

	private GraphView graphView;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		/* Bundleを取得 */
		Bundle extras = getIntent().getExtras();
		// A key missing from the extras reads as 0.
		book_id = extras.getInt("BOOK_ID");
		current_year = extras.getInt("CURRENT_YEAR");
		current_month = extras.getInt("CURRENT_MONTH");

		/* DBオブジェクトを取得 */
		dbManeger = new DBManeger(this);

		/* レイアウトを初期化 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features go here because requestWindowFeature is only accepted before initLayout
		// calls setContentView.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		/* ローカル変数を初期化 */
		// 31 slots cover the longest month, so day_num never exceeds the array length.
		log_time = new int[31];
		time_sum = new int[31];
		target_rate = new float[31];

		// These cursors only supply row counts for sizing the arrays; loadData queries again to
		// fill them.
		Cursor cursor = dbManeger.findAllCtg1();
		ctg1_id = new int[cursor.getCount()];
		ctg1_name = new String[cursor.getCount()];
		cursor.close();

		cursor = dbManeger.findAllCtg2();
		ctg2_id = new int[cursor.getCount()];
		ctg2_name = new String[cursor.getCount()];
		cursor.close();

		/* データを初期化 */
		between = getDefaultBetween();

		/* 座標スケールの初期化 */
		getScaleRate();

		/* データを取得 */
		loadData();

		/* 個々のViewコンポーネントを初期化 */
		initLayout();

		/* データを表示 */
		showData();
	}

	/* 一時停止時の処理 */
	@Override
	public void onPause(){
		super.onPause();
	}

	/* 再開時の処理 */
	@Override
	public void onResume(){
		super.onResume();
	}

	/* 終了時の処理 */
	@Override
	public void onDestroy(){
		super.onDestroy(); 
	}

	/* スケール率取得メソッド */
	private void getScaleRate(){
		/* 画面スケール取得のためのオブジェクトを生成 */
		DisplayMetrics Metrics = new DisplayMetrics();

		/* ウィンドウマネージャのインスタンス取得 */
		getWindowManager().getDefaultDisplay().getMetrics(Metrics);

		/* 画面サイズに応じたスケールを取得 */
		scale = Metrics.widthPixels / 320.0f;
	}

	/* データ取得メソッド */
	private void loadData(){
		/* ローカル変数 */
		Cursor cursor;

		/* ctg1の情報を取得 */
		cursor = dbManeger.findAllCtg1();
		// ctg1_num also bounds the target loop below.
		ctg1_num = cursor.getCount();
		cursor.moveToFirst();
		for(int i = 0; i < ctg1_num; i++){
			ctg1_id[i] = cursor.getInt(cursor.getColumnIndex("_id"));
			ctg1_name[i] = cursor.getString(cursor.getColumnIndex("name"));
			cursor.moveToNext();
		}
		cursor.close();

		/* ctg2の情報を取得 */
		cursor = dbManeger.findAllCtg2();
		ctg2_num = cursor.getCount();
		cursor.moveToFirst();
		for(int i = 0; i < ctg2_num; i++){
			ctg2_id[i] = cursor.getInt(cursor.getColumnIndex("_id"));
			ctg2_name[i] = cursor.getString(cursor.getColumnIndex("name"));
			cursor.moveToNext();
		}
		cursor.close();
		// Set to null so the close-before-reuse checks below skip this already closed cursor.
		cursor = null;

		/* 月の目標時間を取得 */
		target_sum = 0;
		// Only the first matching target row for each ctg1 is added, and a category with no row
		// adds nothing; e.g. targets of 600 and 300 give target_sum 900.
		for(int i = 0; i < ctg1_num; i++){
			String selection = "book_id = " + String.valueOf(book_id);
			selection = selection + " AND ctg1_id = " + String.valueOf(ctg1_id[i]);
			selection = selection + " AND year = " + String.valueOf(current_year);
			selection = selection + " AND month = " + String.valueOf(current_month);

			if(cursor != null)
				cursor.close();
			cursor = dbManeger.findTargetBySelection(selection);
			cursor.moveToFirst();
			if(cursor.getCount() != 0)
				target_sum = target_sum + cursor.getInt(cursor.getColumnIndex("target"));
		}

		/* 一時的なカーソルを閉じる */
		if(cursor != null){
			cursor.close();
			cursor = null;
		}

		/* 当月の日数を取得 */
		Calendar calendar = Calendar.getInstance();
		// clear() drops the current time fields so getActualMaximum sees only the set year and
		// month; month 2 becomes Calendar month 1, giving 28 or 29 days.
		calendar.clear();
		calendar.set(current_year, current_month - 1, 1);
		day_num = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		/* 日ごとの累計時間を求める */
		for(int i = 0; i < day_num; i++){
			/* 検索条件を設定 */
			String selection = "book_id = " + String.valueOf(book_id);
			selection = selection + " AND year = " + String.valueOf(current_year);
			selection = selection + " AND month = " + String.valueOf(current_month);
			selection = selection + " AND day = " + String.valueOf(i + 1);
			// The id is read at index - 1 because index 0 stands for no filter.
			if(ctg1_index != 0)
				selection = selection + " AND ctg1_id = " + String.valueOf(ctg1_id[ctg1_index - 1]);
			if(ctg2_index != 0)
				selection = selection + " AND ctg2_id = " + String.valueOf(ctg2_id[ctg2_index - 1]);

			/* 日ごとの時間を初期化 */
			time_sum[i] = 0;
			log_time[i] = 0;

			/* データがある限りループ */
			int count = 0;
			// Logs are read one row at a time with an "offset,1" limit ("0,1", then "1,1", and so
			// on) until a query returns no row, adding each row's time to the day.
			String limit = String.valueOf(count) + ",1";
			if(cursor != null)
				cursor.close();
			cursor = dbManeger.findLogByLimitSelection(selection, limit);
			while(cursor.getCount() != 0){
				cursor.moveToFirst();
				log_time[i] = log_time[i] + cursor.getInt(cursor.getColumnIndex("time"));
				count++;
				limit = String.valueOf(count) + ",1";
				cursor.close();
				cursor = dbManeger.findLogByLimitSelection(selection, limit);
				}

				/* 累計時間を合計する */
				if(i == 0)
					time_sum[i] = log_time[i];
				else
					time_sum[i] = time_sum[i-1] + log_time[i];

				// With no target the rate stays 0; otherwise e.g. a running total of 450 against
				// 900 gives 0.5, which GraphView draws at row 10, labelled 50.
				if(target_sum == 0)
					target_rate[i] = 0.0f;
				else
					target_rate[i] = (float)time_sum[i] / target_sum;
			}
		// Closes the cursor left open by the last day's final empty query.
		if(cursor != null)
			cursor.close(); 
	}

	/* レイアウトを初期化 */
	private void initLayout(){
		/* レイアウトをロード */
		setContentView(R.layout.graph);

		pageTitle = (TextView)findViewById(R.id.page_title);

		minusButton = (ImageButton)findViewById(R.id.minus_button);
		minusButton.setOnClickListener(this);

		plusButton = (ImageButton)findViewById(R.id.plus_button);
		plusButton.setOnClickListener(this);

		smallButton = (Button)findViewById(R.id.small_button);
		smallButton.setOnClickListener(this);

		largeButton = (Button)findViewById(R.id.large_button);
		largeButton.setOnClickListener(this);

		returnButton = (Button)findViewById(R.id.return_button);
		returnButton.setOnClickListener(this);

		graphLayout = (LinearLayout)findViewById(R.id.graph_layout);
		// The 350*scale height leaves room below the x-axis, which sits at 320*scale, for the day
		// labels.
		setLLParams(graphLayout, MyConst.FP, (int)(350 * scale), 0);

		// Created only after getScaleRate, since the constructor's initGraph reads scale.
		graphView = new GraphView(this);
		graphLayout.addView(graphView);
	}

	/* データを表示 */
	private void showData(){
		// Title shows the year and month as numbers.
		pageTitle.setText(String.valueOf(current_year) + "年" + String.valueOf(current_month) + "月");
	}

	/* LLのパラメータを設定 */
	private void setLLParams(View view, int w, int h, float weight){
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h, weight);
		view.setLayoutParams(params);
	}

	/* クリック時に呼び出される */
	@Override
	public void onClick(View view){
		// Month steps wrap at both ends, e.g. month 1 minus one becomes month 12 of the year
		// before; each step reloads the arrays, resets the title and redraws.
		if(view == minusButton){
			current_month--;
			if(current_month == 0){
				current_year--;
				current_month = 12;
			}
			loadData();
			showData();
			graphView.invalidate();
		}else if(view == plusButton){
			current_month++;
			if(current_month == 13){
				current_year++;
				current_month = 1;
			}
			loadData();
			showData();
			graphView.invalidate();
		}else if(view == smallButton){
			// new BigDecimal(0.1) holds the binary double, so the result is rounded back to one
			// decimal place; e.g. 0.5 becomes 0.4, and no step is taken once 0.1 is reached.
			if(between > 0.1f){
				BigDecimal b1 = new BigDecimal(between);
				BigDecimal b2 = new BigDecimal(0.1);
				between = b1.subtract(b2).setScale(1, RoundingMode.HALF_UP).floatValue();
				setDefaultBetween(between);
				graphView.invalidate();
			}else{
				showToast("0.1h未満は設定できません");
			}
		}else if(view == largeButton){
			// Same rounding going up, e.g. 0.9 becomes 1.0, after which further steps are refused.
			if(between < 1.0f){
				BigDecimal b1 = new BigDecimal(between);
				BigDecimal b2 = new BigDecimal(0.1);
				between = b1.add(b2).setScale(1, RoundingMode.HALF_UP).floatValue();
				setDefaultBetween(between);
				graphView.invalidate();
			}else{
				showToast("1.0h超は設定できません");
			}
		}else if(view == returnButton){
			/* 結果をセットし終了 */
			setResult(Activity.RESULT_OK);
			// The result code is set before finish so the caller receives RESULT_OK.
			finish();
			}
		}
	
	/**
	 * commit writes before returning, so the next onCreate reads this value back through
	 * getDefaultBetween.
	 */
	private void setDefaultBetween(float between){
		SharedPreferences pref = getSharedPreferences("StudyHours",MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putFloat("default_between", between);
		editor.commit();
		}
	
	private float getDefaultBetween(){
		SharedPreferences pref = getSharedPreferences("StudyHours",MODE_PRIVATE);
		// 0.5 hours per row is used until a value has been saved.
		return pref.getFloat("default_between", 0.5f);
		}
	
	private void showToast(String mg){
		Toast.makeText(this, mg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	/* メニューの作成 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		// Item ids 0 and 1 are the cases handled in onOptionsItemSelected.
		menu.add(Menu.NONE, 0, Menu.NONE, "おすすめアプリ").setIcon(R.drawable.icon_app);
		menu.add(Menu.NONE, 1, Menu.NONE, "ネット検索").setIcon(R.drawable.icon_search);
		return true;
	}

	/* メニューの項目が選択された時に呼び出される */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		/* おすすめアプリへのリンクを表示 */
		case 0:
			// Opens WebViewActivity with the extra type set to pr_list.
			Intent intent1 = new Intent(Graph.this, WebViewActivity.class);
			intent1.putExtra("type", "pr_list");
			startActivity(intent1);
			break;

			/* ネット検索の実行 */
		case 1:
			// Hands a fixed search page address to whatever app handles ACTION_VIEW.
			Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://smart-search.jp/?fr=YOUR_REFERRER_ID"));
			startActivity(intent2);			
			break;
		}
		return true;
	}

	/* 内部クラス：グラフを表示 */
	private class GraphView extends View{
		/* ローカル変数 */
		private int init_x;
		/**
		 * Pixel origin of the chart (its bottom-left corner) and the pixel size of one day column
		 * and one grid row.
		 */
		private int init_y;
		private int unit_x;
		private int unit_y;

		/* コンストラクタ */
		private GraphView(Context context){
			super(context);
			setFocusable(true);
			initGraph();
		}

		/* グラフを初期化 */
		private void initGraph(){
			// At scale 1 this gives init_x 36, init_y 320, unit_x 8, unit_y 15; 31 days span 248
			// px, so the chart is centred in the 320-unit width. Casts truncate, e.g. scale 2.25
			// gives unit_y 33.
			init_x = (int)((320 * scale) / 2 - 124 * scale);
			init_y = (int)(320 * scale);
			unit_x = (int)(8 * scale);
			unit_y = (int)(15 * scale);
		}

		/* 描画処理 */
		@Override
		public void onDraw(Canvas canvas){
			super.onDraw(canvas);

			// Background first so the bars and the progress line are drawn over the grid.
			drawBackground(canvas);
			drawGraph(canvas);
		}

		/* グラフの背景を描画 */
		private void drawBackground(Canvas canvas){
			/* ペイントを初期化 */
			Paint line_paint = new Paint();
			line_paint.setAntiAlias(true);
			line_paint.setStrokeWidth(1);
			line_paint.setStyle(Paint.Style.STROKE);

			/* ペイントを初期化 */
			Paint text_paint = new Paint();
			text_paint.setAntiAlias(true);
			text_paint.setTextSize((int)(10 * scale));
			text_paint.setColor(getResources().getColor(R.color.graph_color1));

			/* 縦軸を描画 */
			for(int i = 0; i <= day_num; i++){
				/* 起点・終点線の設定 */
				if(i == 0 || i == day_num){
					// Edge lines use color1; the last edge gets a label only when the day count is
					// a multiple of 5, e.g. 30 but not 31.
					line_paint.setColor(getResources().getColor(R.color.graph_color1));
					/* 終点が5の倍数なら日付を描画 */
					if(i == day_num && i % 5 == 0)
						canvas.drawText(String.valueOf(i), init_x + unit_x * i - (int)text_paint.measureText(String.valueOf(i)) / 2, init_y + (int)(Math.abs(text_paint.ascent()) + text_paint.descent()), text_paint);
				}else if(i % 5 == 0){
					line_paint.setColor(getResources().getColor(R.color.graph_color2));
					// Labels are centred on the line and dropped below the axis by one text
					// height.
					canvas.drawText(String.valueOf(i), init_x + unit_x * i - (int)text_paint.measureText(String.valueOf(i)) / 2, init_y + (int)(Math.abs(text_paint.ascent()) + text_paint.descent()), text_paint);
				}else
					line_paint.setColor(getResources().getColor(R.color.graph_color3));

				// Each vertical line spans the full 20 rows.
				canvas.drawLine(init_x + unit_x * i, init_y, init_x + unit_x * i, init_y - unit_y * 20, line_paint);	//縦線
			}

			/* 横軸を描画 */
			for(int i = 0; i <= 20; i++){
				/* 起点・終点線の設定 */
				if(i == 0 || i == 20)
					line_paint.setColor(getResources().getColor(R.color.graph_color1));
				else if(i % 5 == 0)
					line_paint.setColor(getResources().getColor(R.color.graph_color2));
				else
					line_paint.setColor(getResources().getColor(R.color.graph_color3));

				// Horizontal lines span the month's width, so the grid is narrower in shorter
				// months.
				canvas.drawLine(init_x, init_y - unit_y * i, init_x + unit_x * day_num, init_y - unit_y * i, line_paint); //横線

				/* y軸に目盛りを描画 */
				if(i != 0){
					BigDecimal b1 = new BigDecimal(i);
					BigDecimal b2 = new BigDecimal(between);
					// The left label is i times between, rounded to one decimal, e.g. between 0.5
					// labels the top row 10.0; every fifth row also gets a right label of i*5, so
					// the top row reads 100.
					float time_digit = b1.multiply(b2).setScale(1, RoundingMode.HALF_UP).floatValue();
					canvas.drawText(String.valueOf(time_digit), init_x - (int)text_paint.measureText(String.valueOf(time_digit)) - 2 * scale, init_y - unit_y * i + (int)((Math.abs(text_paint.ascent()) + text_paint.descent()) / 2), text_paint);
				}

				/* 右側に進捗の目盛りを描画 */
				if(i != 0 && i % 5 == 0)
					canvas.drawText(String.valueOf(i * 5), init_x + unit_x * day_num + 5 * scale, init_y - unit_y * i + (int)((Math.abs(text_paint.ascent()) + text_paint.descent()) / 2), text_paint);
			}

			/* グラフの凡例を描画 */
			text_paint.setTextSize((int)(8 * scale));
			// Both legends sit one row above the grid's top row.
			canvas.drawText("時間(h)", init_x, init_y - unit_y * 21 + (int)(Math.abs(text_paint.ascent()) + text_paint.descent()), text_paint);
			canvas.drawText("進捗(%)", init_x + unit_x * day_num - (int)text_paint.measureText("進捗(%)"), init_y - unit_y * 21 + (int)(Math.abs(text_paint.ascent()) + text_paint.descent()), text_paint);
		}

		/* 日ごとの時間と進捗の折れ線グラフを描画 */
		private void drawGraph(Canvas canvas){
			/* ペイントを初期化 */
			Paint time_line_paint = new Paint();
			time_line_paint.setAntiAlias(true);
			time_line_paint.setStyle(Paint.Style.FILL);
			time_line_paint.setColor(getResources().getColor(R.color.graph_color1));

			/* ペイントを初期化 */
			Paint rate_line_paint = new Paint();
			rate_line_paint.setAntiAlias(true);
			rate_line_paint.setStrokeWidth(3);
			rate_line_paint.setStyle(Paint.Style.STROKE);
			rate_line_paint.setColor(getResources().getColor(R.color.graph_color0));

			/* ペイントを初期化 */
			Paint rate_point_paint = new Paint();
			rate_point_paint.setAntiAlias(true);
			rate_point_paint.setStrokeWidth(1);
			rate_point_paint.setStyle(Paint.Style.FILL);
			rate_point_paint.setColor(getResources().getColor(R.color.graph_color0));

			/* 各日の時間を四角形で描画 */
			for(int i = 0; i < day_num; i++){
				/* 四角形を描画 */
				float lx = init_x + (i+1) * unit_x - unit_x / 3;
				// Bar height in rows is log_time divided by 60 and then by between, e.g. 90 with
				// between 0.5 gives 3 rows; taller bars are clipped at row 20.
				float ly = init_y - log_time[i] / between / 60 * unit_y;
				if(ly <= init_y - unit_y * 20)	ly = init_y - unit_y * 20;
				float rx = lx + (unit_x * 2) / 3;
				float ry = init_y;

				canvas.drawRect(new RectF(lx, ly, rx, ry), time_line_paint);
			}

			/* 目標が設定されている場合のみパスを追加 */
			if(target_sum != 0){
				/* 目標時間に対する進捗のパスを追加 */
				Path rate_path = new Path();
				// A rate is drawn at rate times 20 rows, so 1.0 meets the top row labelled 100;
				// rates above 1.0 are not clipped and go above the grid.
				for(int i = 0; i < day_num; i++){
					float cx = init_x + (i + 1) * unit_x;
					float cy = init_y - target_rate[i] * 10 * unit_y * 2;
					if(i == 0)
						rate_path.moveTo(cx, cy);
					else
						rate_path.lineTo(cx, cy);
				}
				canvas.drawPath(rate_path, rate_line_paint);

				/* 目標時間に対する進捗の点を描画 */
				for(int i = 0; i < day_num; i++){
					float cx = init_x + (i + 1) * unit_x;
					float cy = init_y - target_rate[i] * 10 * unit_y * 2;
					// Each dot has a 2*scale radius and sits on the same points as the path.
					canvas.drawCircle(cx, cy, 2 * scale, rate_point_paint);
				}
			}
		}
	}	
}
