/*
 * Shows, for one book and one month, each category's target study time beside the time logged,
 * with the gap, the percentage and column totals. onCreate reads the book id, year and month from
 * the intent, then runs getResData, loadData, initLayout, setLayout and showData in that order.
 * loadData fills parallel per-category arrays and totals, which setLayout and showData read by the
 * same index up to ctg1_num. The minus and plus buttons step the month and rerun the last three
 * steps, rebuilding the list each time. All times are whole minutes, shown as hours and minutes by
 * getTimeString.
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.cayto.appc.sdk.android.WebViewActivity;

/**
 * The activity is its own click listener, so one onClick tells the three buttons apart by
 * comparing view references.
 */
public class Progress extends Activity implements View.OnClickListener{
	private DBManeger dbManeger;
	/**
	 * The book and month on screen; onClick wraps current_month past 12 or below 1 and adjusts
	 * current_year.
	 */
	private int book_id;
	private int current_year;
	private int current_month;
	/**
	 * Row count of the category cursor; only the first ctg1_num entries of each array belong to
	 * the month now shown.
	 */
	private int ctg1_num;
	/**
	 * Parallel arrays share one index, taken from the category cursor's row order; target and time
	 * are minutes.
	 */
	private int[] ctg1_id;
	private String[] ctg1;
	private int[] target;
	private int[] time;
	private int sum_target;
	private int sum_time;
	private TextView pageTitle;
	private ImageButton minusButton;
	private ImageButton plusButton;
	private LinearLayout listLayout;
	/**
	 * View arrays rebuilt by setLayout and filled by showData, using the same index as the data
	 * arrays.
	 */
	private LinearLayout[] innerLayout;
	private TextView[] Ctg1;
	private TextView[] Target;
	private TextView[] Time;
	private TextView[] Gap;
	private TextView[] Rate;
	private TextView sumTarget;
	private TextView sumTime;
	private TextView sumGap;
	private TextView sumRate;
	private Button returnButton;
	/**
	 * Scratch references, reassigned for each of the four rows of every category; only the last
	 * row's views stay referenced.
	 */
	private LinearLayout dataLayout;
	private TextView dataTitle;
	/**
	 * Font sizes are already in pixels from getDimension, which is why every setTextSize call
	 * passes COMPLEX_UNIT_PX rather than scaling a second time.
	 */
	private float scaled_density;
	private float font_xx_small_sp;
	private float font_x_small_sp;
	private float font_small_sp;
	private float font_medium_sp;
	private float font_large_sp;
	private float font_x_large_sp;
	private float font_xx_large_sp;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//インテントから値受け取り。
		Bundle extras = getIntent().getExtras();
		// getExtras returns null when the launching intent has no extras, so the caller must
		// supply all three keys or these reads fail.
		book_id=extras.getInt("BOOK_ID");
		current_year=extras.getInt("CURRENT_YEAR");
		current_month=extras.getInt("CURRENT_MONTH");
		// requestWindowFeature only works before setContentView, which initLayout calls later.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトルバーを表示しない
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // スクリーンをスリープさせない
		//クラス宣言。
		// The per-category arrays hold 30 entries, and loadData and setLayout index them up to
		// ctg1_num, so the category count has to stay at or below 30.
		innerLayout=new LinearLayout[MyConst.MAX_CTG1];
		Ctg1=new TextView[MyConst.MAX_CTG1];
		Target=new TextView[MyConst.MAX_CTG1];
		Time=new TextView[MyConst.MAX_CTG1];
		Gap=new TextView[MyConst.MAX_CTG1];
		Rate=new TextView[MyConst.MAX_CTG1];
		ctg1_id=new int[MyConst.MAX_CTG1];
		ctg1=new String[MyConst.MAX_CTG1];
		target=new int[MyConst.MAX_CTG1];
		time=new int[MyConst.MAX_CTG1];
		dbManeger=new DBManeger(this);
		// The order matters: setLayout needs the density and font sizes from getResData, the row
		// count from loadData and listLayout from initLayout.
		getResData();
		loadData();
		initLayout();
		setLayout();
		showData();
	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	private void getResData(){
		//デバイスの解像度を計算。1dp=x*px(xがscaled_densityの数値)
		DisplayMetrics Metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(Metrics);
		// scaledDensity also includes the user's font scale; at 1.5 the 70-unit label column
		// becomes 105 pixels.
		scaled_density=Metrics.scaledDensity;

		//スケーリングピクセルを取得。
		font_xx_small_sp=getResources().getDimension(R.dimen.font_xx_small_sp);
		font_x_small_sp=getResources().getDimension(R.dimen.font_x_small_sp);
		font_small_sp=getResources().getDimension(R.dimen.font_small_sp);
		font_medium_sp=getResources().getDimension(R.dimen.font_medium_sp);
		font_large_sp=getResources().getDimension(R.dimen.font_large_sp);
		font_x_large_sp=getResources().getDimension(R.dimen.font_x_large_sp);
		font_xx_large_sp=getResources().getDimension(R.dimen.font_xx_large_sp);
	}

	private void loadData(){
		int i;
		//タイトル情報を取得。
		Cursor cursor;
		cursor=dbManeger.findAllCtg1();
		ctg1_num=cursor.getCount();
		// On an empty cursor ctg1_num is 0, so the loop and every later per-category loop do
		// nothing.
		cursor.moveToFirst();
		for (i=0;i<ctg1_num;i++){
			ctg1_id[i]=cursor.getInt(cursor.getColumnIndex("_id"));
			ctg1[i]=cursor.getString(cursor.getColumnIndex("name"));
			cursor.moveToNext();
		}
		cursor.close();
		cursor=null;
		//各カテゴリの目標時間を取得。該当ないときは0を格納。
		for (i=0;i<ctg1_num;i++){
			// The filter selects one book, one category and one year and month, so each loop
			// handles a single category's month.
			String selection="";
			selection="book_id = "+String.valueOf(book_id);
			selection+=" AND ctg1_id = "+String.valueOf(ctg1_id[i]);
			selection+=" AND year = "+String.valueOf(current_year);
			selection+=" AND month = "+String.valueOf(current_month);
			// The previous iteration's cursor is closed before the variable is overwritten; the
			// final cursor is closed after the loop.
			if(cursor!=null){
				cursor.close();
			}
			cursor=dbManeger.findTargetBySelection(selection);
			cursor.moveToFirst();
			// Only the first matching row's target is read; with no row the target is 0, which
			// showData shows as placeholders.
			if(cursor.getCount()!=0){
				target[i]=cursor.getInt(cursor.getColumnIndex("target"));
			}else{
				target[i]=0;
			}
		}
		if(cursor!=null){
			cursor.close();
			cursor=null;
		}
		//各カテゴリの勉強時間をその期間で取得。該当ないときは0を格納。
		for (i=0;i<ctg1_num;i++){
			// The arrays survive month changes, so each total must restart at 0 or the previous
			// month's minutes would be added in.
			time[i]=0;
			String selection="";
			selection="book_id = "+String.valueOf(book_id);
			selection+=" AND ctg1_id = "+String.valueOf(ctg1_id[i]);
			selection+=" AND year = "+String.valueOf(current_year);
			selection+=" AND month = "+String.valueOf(current_month);
			if(cursor!=null){
				cursor.close();
			}
			cursor=dbManeger.findLogBySelection(selection);
			cursor.moveToFirst();
			// All log rows for the category and month are summed; rows of 30, 45 and 90 give 165
			// minutes.
			for(int j=0;j<cursor.getCount();j++){
				time[i]+=cursor.getInt(cursor.getColumnIndex("time"));
				cursor.moveToNext();
			}
		}
		if(cursor!=null){
			cursor.close();
		}
		//目標と実績の合計値を出す。
		sum_target=0;
		sum_time=0;
		for (i=0;i<ctg1_num;i++){
			sum_target+=target[i];
			sum_time+=time[i];
		}
	}

	private void initLayout(){
		//外側。メインレイアウト。
		setContentView(R.layout.progress);
		pageTitle=(TextView)findViewById(R.id.page_title);
		minusButton=(ImageButton)findViewById(R.id.minus_button);
		// All three buttons route to this activity's onClick.
		minusButton.setOnClickListener(this);
		plusButton=(ImageButton)findViewById(R.id.plus_button);
		plusButton.setOnClickListener(this);
		returnButton=(Button)findViewById(R.id.return_button);
		returnButton.setOnClickListener(this);
		sumTarget=(TextView)findViewById(R.id.sum_target);
		sumTime=(TextView)findViewById(R.id.sum_time);
		sumGap=(TextView)findViewById(R.id.sum_gap);
		sumRate=(TextView)findViewById(R.id.sum_rate);
		listLayout=(LinearLayout)findViewById(R.id.list_layout);
	}

	private void setLayout(){
		int i;
		// Clearing first stops a month change from adding a second copy of every category block.
		listLayout.removeAllViews();
		//今月のリストを作成。
		for (i=0;i<ctg1_num;i++){
			// Each category gets a vertical block: a heading, then four horizontal rows of label
			// and value, alternating table_color1 and table_color2.
			innerLayout[i]=new LinearLayout(this);
			setLLParams(innerLayout[i], LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,0);
			innerLayout[i].setOrientation(LinearLayout.VERTICAL);
			innerLayout[i].setPadding(getResources().getDimensionPixelSize(R.dimen.padding_large_dp),getResources().getDimensionPixelSize(R.dimen.padding_large_dp),getResources().getDimensionPixelSize(R.dimen.padding_large_dp),getResources().getDimensionPixelSize(R.dimen.padding_large_dp));
			innerLayout[i].setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			Ctg1[i]=new TextView(this);
			setLLParams(Ctg1[i], LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,0);
			Ctg1[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_large_sp);
			Ctg1[i].setTextColor(getResources().getColor(R.color.color1));
			Ctg1[i].setBackgroundResource(R.drawable.underline1);
			Ctg1[i].setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			// The value texts start empty; showData fills them after the views exist.
			Ctg1[i].setText("");
			innerLayout[i].addView(Ctg1[i]);
			dataLayout=new LinearLayout(this);
			setLLParams(dataLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,0);
			dataLayout.setOrientation(LinearLayout.HORIZONTAL);
			dataLayout.setGravity(Gravity.TOP|Gravity.LEFT);
			dataLayout.setBackgroundResource(R.color.table_color1);
			dataTitle=new TextView(this);
			// The label has a fixed width and weight 0, while the value takes weight 1 and so
			// fills the remaining width, right-aligned.
			setLLParams(dataTitle, (int)(70*scaled_density),LayoutParams.WRAP_CONTENT,0);
			dataTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_small_sp);
			dataTitle.setTextColor(getResources().getColor(R.color.color1));
			dataTitle.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			dataTitle.setText("目標時間");
			Target[i]=new TextView(this);
			setLLParams(Target[i], LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1);
			Target[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_large_sp);
			Target[i].setTextColor(getResources().getColor(R.color.color1));
			Target[i].setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
			Target[i].setText("");
			dataLayout.addView(dataTitle);
			dataLayout.addView(Target[i]);
			innerLayout[i].addView(dataLayout);
			dataLayout=new LinearLayout(this);
			setLLParams(dataLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,0);
			dataLayout.setOrientation(LinearLayout.HORIZONTAL);
			dataLayout.setGravity(Gravity.TOP|Gravity.LEFT);
			dataLayout.setBackgroundResource(R.color.table_color2);
			dataTitle=new TextView(this);
			setLLParams(dataTitle, (int)(70*scaled_density),LayoutParams.WRAP_CONTENT,0);
			dataTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_small_sp);
			dataTitle.setTextColor(getResources().getColor(R.color.color1));
			dataTitle.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			dataTitle.setText("勉強時間");
			Time[i]=new TextView(this);
			setLLParams(Time[i], LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1);
			Time[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_large_sp);
			Time[i].setTextColor(getResources().getColor(R.color.color1));
			Time[i].setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
			Time[i].setText("");
			dataLayout.addView(dataTitle);
			dataLayout.addView(Time[i]);
			innerLayout[i].addView(dataLayout);
			dataLayout=new LinearLayout(this);
			setLLParams(dataLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,0);
			dataLayout.setOrientation(LinearLayout.HORIZONTAL);
			dataLayout.setGravity(Gravity.TOP|Gravity.LEFT);
			dataLayout.setBackgroundResource(R.color.table_color1);
			dataTitle=new TextView(this);
			setLLParams(dataTitle, (int)(70*scaled_density),LayoutParams.WRAP_CONTENT,0);
			dataTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_small_sp);
			dataTitle.setTextColor(getResources().getColor(R.color.color1));
			dataTitle.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			dataTitle.setText("進捗状況");
			Gap[i]=new TextView(this);
			setLLParams(Gap[i], LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1);
			Gap[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_large_sp);
			Gap[i].setTextColor(getResources().getColor(R.color.color1));
			Gap[i].setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
			Gap[i].setText("");
			dataLayout.addView(dataTitle);
			dataLayout.addView(Gap[i]);
			innerLayout[i].addView(dataLayout);
			dataLayout=new LinearLayout(this);
			setLLParams(dataLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,0);
			dataLayout.setOrientation(LinearLayout.HORIZONTAL);
			dataLayout.setGravity(Gravity.TOP|Gravity.LEFT);
			dataLayout.setBackgroundResource(R.color.table_color2);
			dataTitle=new TextView(this);
			setLLParams(dataTitle, (int)(70*scaled_density),LayoutParams.WRAP_CONTENT,0);
			dataTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_small_sp);
			dataTitle.setTextColor(getResources().getColor(R.color.color1));
			dataTitle.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			dataTitle.setText("進捗率");
			Rate[i]=new TextView(this);
			setLLParams(Rate[i], LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1);
			Rate[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_large_sp);
			Rate[i].setTextColor(getResources().getColor(R.color.color1));
			Rate[i].setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
			Rate[i].setText("");
			dataLayout.addView(dataTitle);
			dataLayout.addView(Rate[i]);
			innerLayout[i].addView(dataLayout);
			//レイアウトをリストに追加。
			listLayout.addView(innerLayout[i]);
		}
	}

	private void showData(){
		int i;
		//ページタイトルをセット。
		pageTitle.setText(String.valueOf(current_year)+"年"+String.valueOf(current_month)+"月");
		//今月の目標と実績の合計をセット。
		sumTarget.setText(getTimeString(sum_target));
		sumTime.setText(getTimeString(sum_time));
		// A zero total target shows placeholder text instead of dividing by zero.
		if (sum_target!=0){
			// A gap of zero or more is labelled as unmet with the remaining time; a negative gap
			// is labelled as exceeded and shown as an absolute value. With a target of 600 and 450
			// logged, the text reads 2時間30分 remaining.
			if((sum_target-sum_time)>=0){
				sumGap.setTextColor(getResources().getColor(R.color.color1));
				sumGap.setText("(未達)"+getTimeString(sum_target-sum_time));
			}else{
				sumGap.setTextColor(getResources().getColor(R.color.color1));
				sumGap.setText("(超過)"+getTimeString(Math.abs(sum_target-sum_time)));
			}
			// Integer division truncates: 450*100/600 gives 75, and 100 logged against 300 gives
			// 33.
			sumRate.setText(String.valueOf((sum_time*100)/sum_target)+"％");
		}else{
			sumGap.setText("--時間--分");
			sumRate.setText("-----％");
		}
		//各項目ごとの目標、実績、進捗率をセット。
		for (i=0;i<ctg1_num;i++){
			Ctg1[i].setText(ctg1[i]);
			Target[i].setText(getTimeString(target[i]));
			Time[i].setText(getTimeString(time[i]));
			if (target[i]!=0){
				if((target[i]-time[i])>=0){
					Gap[i].setTextColor(getResources().getColor(R.color.color1));
					Gap[i].setText("(未達)"+getTimeString(target[i]-time[i]));
				}else{
					Gap[i].setTextColor(getResources().getColor(R.color.color1));
					Gap[i].setText("(超過)"+getTimeString(Math.abs(target[i]-time[i])));
				}
				// The same rule per category, so a category with no target row shows placeholders.
				Rate[i].setText(String.valueOf((time[i]*100)/target[i])+"％");
			}else{
				Gap[i].setText("--時間--分");
				Rate[i].setText("-----％");
			}
		}
	}

	/**
	 * Splits minutes into hours and remainder, so 135 becomes 2時間15分.
	 */
	private String getTimeString(int t){
		return String.valueOf(t/60)+"時間"+String.valueOf(t%60)+"分";
	}

	public void onClick(View v){
		if(v==returnButton){
			// Returns RESULT_OK to the calling activity before closing.
			setResult(RESULT_OK);
			finish();
		}else if(v==minusButton){
			//月画面を減算。
			current_month--;
			// Stepping back from month 1 gives 0, which becomes December of the previous year.
			if(current_month==0){
				current_year--;
				current_month=12;
			}
			// initLayout is not rerun because the views from setContentView stay in place; only
			// the category list is rebuilt.
			loadData();
			setLayout();
			showData();
		}else if(v==plusButton){
			//月画面を加算。
			current_month++;
			// Stepping past December gives 13, which becomes January of the next year.
			if(current_month==13){
				current_year++;
				current_month=1;
			}
			loadData();
			setLayout();
			showData();
		}
	}

	private void showToast(String str){
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	private void setLLParams(View v,int w,int h,float weight){
		// LinearLayout.LayoutParams carries the weight, and every caller adds the view to a
		// LinearLayout.
		LayoutParams params=new LinearLayout.LayoutParams(w,h,weight);
		v.setLayoutParams(params);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 0 and 1 are the values that onOptionsItemSelected switches on.
		menu.add(0,0,0,"おすすめアプリ").setIcon(R.drawable.icon_app);
		menu.add(0,1,0,"ネット検索").setIcon(R.drawable.icon_search);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// Opens the imported WebViewActivity with a type extra of "pr_list".
			Intent intent=new Intent(this, WebViewActivity.class);
			intent.putExtra("type", "pr_list");
			startActivity(intent);
			break;
		case 1:
			// ACTION_VIEW hands the fixed web address to whatever app on the device handles it.
			final Intent intent2 = new Intent(Intent.ACTION_VIEW,Uri.parse("http://smart-search.jp/?fr=YOUR_PARTNER_ID"));
			startActivity(intent2);
			break;
		}
		// Returns true for every item, including ids not handled by the switch.
		return true;
	    }
}
