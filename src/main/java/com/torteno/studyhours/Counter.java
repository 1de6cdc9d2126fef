/*
 * Runs a study stopwatch screen that starts, pauses, resumes, stops and resets a measurement, then
 * saves the measured minutes as a log record through a dialog. Timer state lives in fields and is
 * also written to the "StudyHours" shared preferences on each start, pause, resume, stop and
 * reset, so loadData can rebuild the status when the activity is created again. onCreate sizes the
 * spinner arrays from database row counts, fills them, restores state and builds the layout. A
 * handler then redraws every 100 ms through showData, which works out elapsed and break time from
 * the current clock.
 */
package com.torteno.studyhours;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import jp.co.cayto.appc.sdk.android.WebViewActivity;

/**
 * The activity is the click listener for all four buttons, and onClick tells them apart by
 * reference.
 */
public class Counter extends Activity implements View.OnClickListener{
	/**
	 * onDestroy sets this to null, and handleMessage checks for null before it schedules another
	 * tick, which ends the redraw loop.
	 */
	private TickHandler tickHandler;
	private DBManeger dbManeger;

	private TextView startTime;
	private TextView currentTimeName;
	private TextView currentTime;
	private TextView countTime;
	private TextView restTime;
	private Button mainButton;
	private Button pauseButton;
	private Button resetButton;
	private Button returnButton;
	/**
	 * Status is never stored. loadData derives it from the saved times, and each onClick branch
	 * sets it after calling the matching count method.
	 */
	private int status; //0:未開始 1:計測中(休憩中でない) 2:終了 3:計測中(休憩中)

	/**
	 * A value of 0 means no measurement exists, and loadData relies on that. All stored times are
	 * cut down to whole seconds.
	 */
	private long start_time; //毎回開始操作時にリセットされる開始時刻
	/**
	 * Marks the start of the running stretch now in progress, so the live counter is save_counter
	 * plus the time since this value.
	 */
	private long restart_time; //開始/再開のタイミングでリセットされる再開時刻
	private long stop_time; //終了時刻
	private long counter; //現計測中のカウンタ
	/**
	 * Holds the milliseconds of finished running stretches and is the only stored measure of study
	 * time. Breaks are never added to it.
	 */
	private long save_counter; //前計測で休憩込みまでの保存用
	private long current_time; //リアルタイムの現在時刻
	private boolean pause_flag;  //休憩中かどうかのフラグ

	//# ダイアログ項目のセット用
	private int[] book_id;
	/**
	 * The id and name arrays are parallel, so spinner position i maps to id i when the log is
	 * inserted.
	 */
	private String[] book_name;
	/**
	 * Holds the row count read by loadCtg. A count of zero blocks saving, because the spinner
	 * would have no item at position 0.
	 */
	private int book_num;
	private int[] ctg1_id;
	private String[] ctg1_name;
	private int ctg1_num;
	private int[] ctg2_id;
	private String[] ctg2_name;
	private int ctg2_num;

	//ダイアログ項目格納用
	private Spinner dialogBook;
	private Spinner dialogCtg1;
	private Spinner dialogCtg2;
	private EditText dialogTime;
	private EditText dialogMemo;

	/**
	 * registLog resets these positions to 0, and the positive button reads them back from the
	 * spinners.
	 */
	private int dialog_book_select;
	private int dialog_ctg1_select;
	private int dialog_ctg2_select;
	private int dialog_time;
	private String dialog_memo;

	/**
	 * These values are taken from start_time, so a session that runs past midnight is logged under
	 * the day it began.
	 */
	private int log_year;
	private int log_month;
	private int log_day;
	private int log_sort_key;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		//タイトル表示を非表示に設定
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//画面点灯を維持させる
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//定期的な表示更新用のtimerを作成
		tickHandler = new TickHandler();

		//データベースマネージャー起動
		dbManeger = new DBManeger(Counter.this);

		//スピナーに渡す用の件数取得
		Cursor c = dbManeger.findAllBook();
		// Only the lengths come from these first queries. loadCtg queries again and fills as many
		// rows as that query returns, so the two counts must agree.
		book_id = new int[c.getCount()];
		book_name = new String[c.getCount()];
		c.close();
		c = dbManeger.findAllCtg1();
		ctg1_id = new int[c.getCount()];
		ctg1_name = new String[c.getCount()];
		c.close();
		c = dbManeger.findAllCtg2();
		ctg2_id = new int[c.getCount()];
		ctg2_name = new String[c.getCount()];
		c.close();

		//スピナー用データベース文字列一覧取得
		loadCtg();

		//アクティビティ復帰時のためデータ読込
		loadData();

		//レイアウト生成
		setLayout();

		//データのセット
		showData();

		//集計タイマースタート
		tickHandler.sleep(100);

	}

	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume(){
		super.onResume();
	}

	public void onDestroy(){
		super.onDestroy();
		// Dropping the queued tick and clearing the field together stop the 100 ms loop after the
		// activity is gone.
		tickHandler.removeMessages(0);
		tickHandler = null;
	}

	/**
	 * Copies each table into its arrays in cursor order, and that is the order the spinners later
	 * show the names in.
	 */
	private void loadCtg(){
		//登録済み科目の読込
		Cursor c = dbManeger.findAllBook();
		book_num = c.getCount();
		// On an empty table the count is 0, so the loop body never runs and the arrays stay empty.
		c.moveToFirst();
		for(int i = 0; i < book_num; i++){
			book_id[i] = c.getInt(c.getColumnIndex("_id"));
			book_name[i] = c.getString(c.getColumnIndex("name"));
			c.moveToNext();
		}
		c.close();
		//登録済みカテゴリ1の読込
		c = dbManeger.findAllCtg1();
		ctg1_num = c.getCount();
		c.moveToFirst();
		for(int i = 0; i < ctg1_num; i++){
			ctg1_id[i] = c.getInt(c.getColumnIndex("_id"));
			ctg1_name[i] = c.getString(c.getColumnIndex("name"));
			c.moveToNext();
		}
		c.close();
		//登録済みカテゴリ2の読込
		c = dbManeger.findAllCtg2();
		ctg2_num = c.getCount();
		c.moveToFirst();
		for(int i = 0; i < ctg2_num; i++){
			ctg2_id[i] = c.getInt(c.getColumnIndex("_id"));
			ctg2_name[i] = c.getString(c.getColumnIndex("name"));
			c.moveToNext();
		}
		c.close();
	}

	/**
	 * A missing key reads as 0 or false, so a fresh install has both times at 0 and lands in
	 * READY. A start time with no stop time means a measurement is running, and pause_flag then
	 * chooses PAUSE or COUNT.
	 */
	private void loadData(){
		//カウンター設定の読込
		SharedPreferences pref = getSharedPreferences("StudyHours",Activity.MODE_PRIVATE);
		start_time = pref.getLong("start_time", 0);
		restart_time = pref.getLong("restart_time", 0);
		stop_time = pref.getLong("stop_time", 0);
		pause_flag = pref.getBoolean("pause_flag", false);
		save_counter = pref.getLong("save_counter", 0);

		if(start_time == 0 && stop_time == 0){
			status = MyConst.READY;
		}else if(start_time != 0 && stop_time == 0){
			if(pause_flag){
				status = MyConst.PAUSE;
			}else{
				status = MyConst.COUNT;
			}
		}else if(start_time != 0 && stop_time != 0){
			status = MyConst.STOP;
		}
	}

	private void setLayout(){
		//メインとなる画面に表示
		setContentView(R.layout.counter);

		startTime = (TextView)findViewById(R.id.start_time);
		currentTimeName = (TextView)findViewById(R.id.current_time_name);
		currentTime = (TextView)findViewById(R.id.current_time);
		countTime = (TextView)findViewById(R.id.count_time);
		restTime = (TextView)findViewById(R.id.rest_time);
		pauseButton = (Button)findViewById(R.id.pause_button);
		pauseButton.setOnClickListener(this);
		mainButton = (Button)findViewById(R.id.main_button);
		mainButton.setOnClickListener(this);
		resetButton = (Button)findViewById(R.id.reset_button);
		resetButton.setOnClickListener(this);
		returnButton = (Button)findViewById(R.id.return_button);
		returnButton.setOnClickListener(this);
	}

	//## View生成 & 復旧 ----------------------------------------------------------
	private void showData(){
		//○設定状態を取得
		current_time = (Calendar.getInstance().getTimeInMillis() / 1000) * 1000;
		if(status == MyConst.READY){
			//0:未開始
			counter = 0;
			startTime.setText("Are you ready?");
			currentTimeName.setText("現在時刻");
			currentTime.setText(getTimeString(current_time));
			countTime.setText(getGapString(counter));
			restTime.setText(getGapString(0));
			mainButton.setText("START");
			pauseButton.setVisibility(View.GONE);
		}else if(status == MyConst.COUNT){
			//1:計測中(休憩中でない)
			counter = save_counter + (current_time - restart_time);
			// Break time is wall time since start minus study time. If the start was 30 minutes
			// ago and counter is 25 minutes, the rest shows 5 minutes.
			long r_time = (current_time - start_time) - counter;
			startTime.setText(getTimeString(start_time));
			currentTimeName.setText("現在時刻");
			currentTime.setText(getTimeString(current_time));
			countTime.setText(getGapString(counter));
			restTime.setText(getGapString(r_time));
			mainButton.setText("STOP");
			pauseButton.setVisibility(View.VISIBLE);
			pauseButton.setText("休憩");
		}else if(status == MyConst.PAUSE){
			//3:計測中(休憩中)
			counter = save_counter;
			long r_time = (current_time - start_time) - counter;
			startTime.setText(getTimeString(start_time));
			currentTimeName.setText("現在時刻");
			currentTime.setText(getTimeString(current_time));
			countTime.setText(getGapString(counter));
			restTime.setText(getGapString(r_time));
			mainButton.setText("STOP");
			pauseButton.setVisibility(View.VISIBLE);
			pauseButton.setText("再開");
		}else if(status == MyConst.STOP){
			//2:終了
			counter = save_counter;
			// Using stop_time instead of the clock keeps both figures fixed after stopping.
			long r_time = (stop_time - start_time) - counter;
			startTime.setText(getTimeString(start_time));
			currentTimeName.setText("終了時刻");
			currentTime.setText(getTimeString(stop_time));
			countTime.setText(getGapString(counter));
			restTime.setText(getGapString(r_time));
			mainButton.setText("勉強時間保存");
			pauseButton.setVisibility(View.GONE);
		}
	}
	//## データ変換 ------------------------------------------
	private String getDateString(long timeMillis){
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTimeInMillis(timeMillis);
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH) + 1;
		int d = cal.get(Calendar.DATE);
		return String.valueOf(y)+"年"+String.valueOf(m)+"月"+String.valueOf(d)+"日";
	}
	/**
	 * Shows the local time of day padded to two digits per field, so 9:05:03 becomes "09:05:03".
	 */
	private String getTimeString(long timeMillis){
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTimeInMillis(timeMillis);
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int m = cal.get(Calendar.MINUTE);
		int s = cal.get(Calendar.SECOND);
		
		String hh,mm,ss;
		if(h < 10){
			hh = "0" + String.valueOf(h);
		}else{
			hh = String.valueOf(h);
		}
		if(m < 10){
			mm = "0" + String.valueOf(m);
		}else{
			mm = String.valueOf(m);
		}
		if(s < 10){
			ss = "0" + String.valueOf(s);
		}else{
			ss = String.valueOf(s);
		}
		return hh+":"+mm+":"+ss;
	}
	/**
	 * Hours are not wrapped at 24. Leading units are dropped only while they are zero, so a zero
	 * minute after a nonzero hour still prints.
	 */
	private String getGapString(long gapMillis){
		// Example: 3,723,000 ms gives h=1, m=2, s=3 and prints "1時間2分3秒". 65,000 ms prints "1分5秒".
		long h = (gapMillis / (1000 * 60 * 60L));
		long m = (gapMillis / (1000 * 60L)) % 60;
		long s = (gapMillis / 1000L) % 60;

		String hh = String.valueOf(h);
		String mm = String.valueOf(m);
		String ss = String.valueOf(s);

		if(h == 0){
			if(m == 0){
				return ss+"秒";
			}else{
				return mm+"分"+ss+"秒";
			}
		}else{
			return hh+"時間"+mm+"分"+ss+"秒";
		}
	}
	//## イベントリスナ ------------------------------------------
	@Override
	public void onClick(View l) {

		if(l == mainButton){
			if(status == MyConst.READY){
				//開始操作
				countStart();
				// countStart runs before status changes, and showData is called at once so the
				// labels switch without waiting for the next tick.
				status = MyConst.COUNT;
				showToast("電池消費を抑えるため本ページを閉じることをオススメします！");
				showData();
			}else if(status == MyConst.COUNT){
				//終了操作(計測中)
				countStop();
				status = MyConst.STOP;
				showData();
			}else if(status == MyConst.PAUSE){
				//終了操作(休憩)
				countStop();
				status = MyConst.STOP;
				showData();
			}else if(status == MyConst.STOP){
				//保存前チェック
				if(book_num == 0
						|| ctg1_num == 0
						|| ctg2_num == 0){
					showSimpleDialog("管理簿、科目又はカテゴリが登録されていません");
				}else{
					//勉強時間保存
					Calendar cal = Calendar.getInstance();
					cal.clear();
					cal.setTimeInMillis(start_time);
					log_year = cal.get(Calendar.YEAR);
					log_month = cal.get(Calendar.MONTH) + 1;
					log_day = cal.get(Calendar.DATE);
					// Packs the date into one sortable number, so month 3 and day 7 give year ×
					// 10000 + 307.
					log_sort_key = (log_year * 10000) + (log_month * 100) + log_day;
					// registLog fills in its minutes from counter, so counter is set here to the
					// final saved total.
					counter = save_counter;
					registLog();
				}
			}
		}else if(l == pauseButton){
			if(status == MyConst.COUNT){
				//休憩操作
				countPause();
				status = MyConst.PAUSE;
				showData();
			}else if(status == MyConst.PAUSE){
				//復帰操作
				countRestart();
				status = MyConst.COUNT;
				showData();
			}
		}else if(l == resetButton){
			//リセット操作
			countReset();
			status = MyConst.READY;
			showData();
		}else if(l == returnButton){
			// The timer state is already in preferences, so a running measurement carries on while
			// the screen is closed and is rebuilt from the clock on return.
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Starting also clears stop_time and save_counter, so any earlier finished session is
	 * overwritten.
	 */
	private void countStart(){
		current_time = (Calendar.getInstance().getTimeInMillis() / 1000) * 1000;
		start_time = current_time;
		restart_time = current_time;
		stop_time = 0L;
		save_counter = 0L;
		pause_flag = false;

		SharedPreferences pref = getSharedPreferences("StudyHours",Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("start_time", start_time);
		editor.putLong("restart_time", restart_time);
		editor.putLong("stop_time", stop_time);
		editor.putLong("save_counter", save_counter);
		editor.putBoolean("pause_flag", pause_flag);
		editor.commit();

	}
	private void countPause(){
		current_time = (Calendar.getInstance().getTimeInMillis() / 1000) * 1000;
		// Example: a restart at 10:00:00 and a pause at 10:20:00 add 1,200,000 ms to the saved
		// total.
		save_counter += current_time - restart_time;
		pause_flag = true;

		SharedPreferences pref = getSharedPreferences("StudyHours",Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("save_counter", save_counter);
		editor.putBoolean("pause_flag", pause_flag);
		editor.commit();
	}
	/**
	 * save_counter is left alone. Only the start of the new running stretch moves, so break time
	 * is never counted.
	 */
	private void countRestart(){
		current_time = (Calendar.getInstance().getTimeInMillis() / 1000) * 1000;
		restart_time = current_time;
		pause_flag = false;

		SharedPreferences pref = getSharedPreferences("StudyHours",Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("restart_time", restart_time);
		editor.putBoolean("pause_flag", pause_flag);
		editor.commit();
	}
	private void countStop(){
		current_time = (Calendar.getInstance().getTimeInMillis() / 1000) * 1000;
		stop_time = current_time;
		// The running stretch is added only while not paused, because countPause already added it.
		// This must run before onClick sets status to STOP, or a running stretch would be dropped.
		if(status == MyConst.COUNT){ //休憩中でない時のみ同期計算
			save_counter += current_time - restart_time;
		}
		pause_flag = false;

		SharedPreferences pref = getSharedPreferences("StudyHours",Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("stop_time", stop_time);
		editor.putLong("save_counter", save_counter);
		editor.putBoolean("pause_flag", pause_flag);
		editor.commit();
	}
	/**
	 * Zeroing both start and stop makes loadData choose READY the next time the activity is
	 * created.
	 */
	private void countReset(){
		start_time = 0L;
		restart_time = 0L;
		stop_time = 0L;
		save_counter = 0L;
		pause_flag = false;

		SharedPreferences pref = getSharedPreferences("StudyHours",Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("start_time", start_time);
		editor.putLong("restart_time", restart_time);
		editor.putLong("stop_time", stop_time);
		editor.putLong("save_counter", save_counter);
		editor.putBoolean("pause_flag", pause_flag);
		editor.commit();
	}



	/**
	 * Builds the save dialog with the session's start date as its title. The spinners use the
	 * arrays filled by loadCtg, and the minutes field is prefilled from counter.
	 */
	private void registLog(){
		View updateView = LayoutInflater.from(this).inflate(R.layout.regist_log_by_counter,null);

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setIcon(R.drawable.icon);
		ad.setTitle(getDateString(start_time));
		ad.setView(updateView);

		//選択項目ダイアログ
		dialog_book_select = 0; //bookの選択場所
		ArrayAdapter<String> book_adapter = new ArrayAdapter<String>(this, R.layout.spinner,book_name);
		dialogBook = (Spinner)updateView.findViewById(R.id.dialog_book);
		dialogBook.setAdapter(book_adapter);

		dialog_ctg1_select = 0; //ctg1の選択場所
		ArrayAdapter<String> ctg1_adapter = new ArrayAdapter<String>(this, R.layout.spinner,ctg1_name);
		dialogCtg1 = (Spinner)updateView.findViewById(R.id.dialog_ctg1);
		dialogCtg1.setAdapter(ctg1_adapter);

		dialog_ctg2_select = 0; //ctg2の選択場所
		ArrayAdapter<String> ctg2_adapter = new ArrayAdapter<String>(this, R.layout.spinner,ctg2_name);
		dialogCtg2 = (Spinner)updateView.findViewById(R.id.dialog_ctg2);
		dialogCtg2.setAdapter(ctg2_adapter);

		dialogTime = (EditText)updateView.findViewById(R.id.dialog_time);
		dialogMemo = (EditText)updateView.findViewById(R.id.dialog_memo);

		//初期表示値セット
		dialogBook.setSelection(0);
		dialogCtg1.setSelection(0);
		dialogCtg2.setSelection(0);
		// Integer division rounds down, so 5,399,000 ms becomes 89 minutes.
		dialogTime.setText(String.valueOf(counter / 1000L / 60L), TextView.BufferType.NORMAL);
		dialogMemo.setText("",TextView.BufferType.NORMAL);

		ad.setPositiveButton("記録",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				//データ調整
				if ("".equals(dialogTime.getText().toString())){
					//時間未入力時のエラー
					showSimpleDialog("勉強時間が入力されていません");
				}else{
					//選択したspinnerの値をセット
					dialog_book_select = dialogBook.getSelectedItemPosition();
					dialog_ctg1_select = dialogCtg1.getSelectedItemPosition();
					dialog_ctg2_select = dialogCtg2.getSelectedItemPosition();
					// The minutes the user typed are stored as entered, not the measured counter.
					dialog_time = Integer.parseInt(dialogTime.getText().toString());

					if("".equals(dialogMemo.getText().toString())){
						dialog_memo = "";
					}else{
						dialog_memo = dialogMemo.getText().toString();
					}
					
					//データベースへの登録処理
					try{
						// Spinner positions are turned into database ids through the parallel
						// arrays, and the date fields come from the STOP branch of onClick.
						dbManeger.insertLog(book_id[dialog_book_select], log_year, log_month, log_day, ctg1_id[dialog_ctg1_select], ctg2_id[dialog_ctg2_select], dialog_time, dialog_memo, log_sort_key);
						showSimpleDialog("新規に登録しました");
					}catch(SQLiteFullException e){
						showSimpleDialog("容量オーバーのため保存できません");
					}
				}
			}
		});
		ad.setNegativeButton("キャンセル",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				//何もしない
			}
		});
		ad.create();
		ad.show();

	}

	private void showToast(String showStr){
		Toast.makeText(this, showStr, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a one-button confirmation dialog and is used for every result and error message on
	 * this screen.
	 */
	private void showSimpleDialog(String showStr){
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setIcon(R.drawable.icon);
		ad.setTitle("確認");
		ad.setMessage(showStr);
		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which_button) {
				//何もしない
			}
		});
        ad.create();
        ad.show();
	}

	private void setLLParams(View v, int width, int height, float weight){
		v.setLayoutParams(new LinearLayout.LayoutParams(width, height, weight));
	}

	// ## 画面構成変更時の挙動指定 ----------------------------------------------
	public void onConfigurationChanged(Configuration conf){
		super.onConfigurationChanged(conf);
	}

	// ## タイマー ----------------------------------------------------------
	private class TickHandler extends Handler {
		@Override
		public void handleMessage(Message m){
			if(tickHandler != null){
				showData();
				tickHandler.sleep(100);
			}
		}
		public void sleep(long delayMills){
			// Removing any queued message first keeps at most one tick pending, so repeated calls
			// never stack up several loops.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMills);
		}
	}
	
	// ## メニュー作成 & 処理 ----------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    super.onCreateOptionsMenu(menu);
	    // Item ids 0 and 1 match the cases in onOptionsItemSelected.
	    menu.add(0, 0, 0, "おすすめアプリ").setIcon(R.drawable.icon_app);
	    menu.add(0, 1, 0, "ネット検索").setIcon(R.drawable.icon_search);    
	    return true;
	}
	    
	@Override
public boolean onOptionsItemSelected(MenuItem item) {
  switch (item.getItemId()) {
	//おすすめアプリ表示
	case 0:
	  // Opens the in-app web view activity with a type extra that selects which list it shows.
	  Intent intent = new Intent(this,WebViewActivity.class);
	  intent.putExtra("type", "pr_list");
	  startActivity(intent);
	  break;
	//ネット検索
	case 1:
	  // Hands the fixed address to whichever app handles ACTION_VIEW for it, normally a browser.
	  Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://smart-search.jp/?fr=REFERRAL_ID"));
      startActivity(intent2);
	  break;
  }
  return true;
}
}
