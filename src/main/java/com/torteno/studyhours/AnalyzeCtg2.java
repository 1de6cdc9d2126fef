/*
 * Shows, for one book and a range of months, the total logged time of each small category (ctg2)
 * returned by findAllCtg2, one row per category, optionally narrowed to one large category (ctg1).
 * onCreate reads the range and filter from the launching Intent, turns the months into integer
 * sort-key bounds and sizes the category arrays. It then runs getResData, loadData, initLayout,
 * setLayout and showData in that order, and each step reads fields set by the step before it.
 * Totals are summed in loadData by fetching matching log rows one at a time, and shown as hours
 * and minutes.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.cayto.appc.sdk.android.WebViewActivity;

public class AnalyzeCtg2 extends Activity implements OnClickListener{

	// 入力されたデータ
	private int book_id;
	/**
	 * Range and filter values are copied from the Intent extras in onCreate; ctg1_index is 1-based
	 * into ctg1_id, and 0 means no large-category filter.
	 */
	private int start_year = 0;
	private int start_month = 0;
	private int end_year = 0;
	private int end_month = 0;
	private int ctg1_index = 0;

	/**
	 * Both bounds are exclusive and are built in onCreate as year*10000 + month*100 + day, for
	 * comparison with the log sort_key column.
	 */
	private int start_sort_key;
	private int end_sort_key;
	
	// カテゴリデータ
	private int ctg1_num;
	/**
	 * The counts are set in loadData; the arrays are allocated in onCreate from the row counts of
	 * the same queries and filled in loadData.
	 */
	private int ctg2_num;
	private int[] ctg1_id;
	private int[] ctg2_id;
	private String[] ctg1_name;
	private String[] ctg2_name;

    // 画面解像度
	private float scaled_density;
	    
    // フォントサイズの取得
	private float font_xx_small_sp;
	private float font_x_small_sp;
	private float font_small_sp;
	private float font_medium_sp;
	private float font_large_sp;
	private float font_x_large_sp;
	private float font_xx_large_sp;
	
	
	/**
	 * Holds one summed value of the log time column per small category, written in loadData and
	 * formatted in showData.
	 */
	private int[] log_time;
	
	// コンポーネント
	private LinearLayout listLayout;
	private LinearLayout innerLayout;
	private LinearLayout dataLayout;

	private TextView dataTitle;
	private TextView[] logCtg2;
	private TextView[] logTime;

	private Button returnButton;
	
	// DB関係
	private DBManeger dbManeger;
	
	//------------------------------------------------------//
	// Activityのライフサイクル
	//------------------------------------------------------//

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		// The launching Intent must carry extras; any of these int keys that is absent reads as 0,
		// which for CTG1_INDEX means no filter.
		Bundle extras = getIntent().getExtras();
		book_id = extras.getInt("BOOK_ID");
		start_year = extras.getInt("START_YEAR");
		start_month = extras.getInt("START_MONTH");
		end_year = extras.getInt("END_YEAR");
		end_month = extras.getInt("END_MONTH");
		ctg1_index = extras.getInt("CTG1_INDEX");
		
		// The lower bound is day 00 of the start month and the query uses >, so day 1 of that
		// month onward is counted; e.g. start month 4 gives Y*10000+400.
		start_sort_key = start_year*10000 + start_month*100;
		// The upper bound is day 1 of the month after end_month and the query uses <, so the whole
		// end month is counted; end month 5 gives Y*10000+601, and December rolls into January of
		// the next year, giving (Y+1)*10000+101.
		if(end_month==12){
			end_sort_key = (end_year+1)*10000 + 1*100 + 1;
		}else{
			end_sort_key = end_year*10000 + (end_month+1)*100 + 1;
		}

		// DBManegerの取得
		dbManeger = new DBManeger(this);

	    // UIの準備
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 動的配列の開始
		// These arrays are indexed by small-category position and have 30 slots, so the screen
		// holds at most 30 small categories.
		logCtg2 = new TextView[MyConst.MAX_CTG2];
		logTime = new TextView[MyConst.MAX_CTG2];
		log_time = new int[MyConst.MAX_CTG2];

		// カテゴリ取得
		Cursor categoryCr;
		// These queries only count rows to size the id and name arrays; loadData runs them again
		// to fill the arrays, so both runs must return the same rows.
		categoryCr = dbManeger.findAllCtg1();
		ctg1_id = new int[categoryCr.getCount()];
		ctg1_name = new String[categoryCr.getCount()];
		categoryCr.close();
		
		categoryCr = dbManeger.findAllCtg2();
		ctg2_id = new int[categoryCr.getCount()];
		ctg2_name = new String[categoryCr.getCount()];
		categoryCr.close();
		
		// リソースデータの取得
		getResData();
		
		// データの読み込み
		loadData();
		
		// レイアウトの準備
		initLayout();
		setLayout();
		
		// データの表示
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
	 * Caches the scaled density and the font dimensions; getDimension already returns pixels,
	 * which is why setLayout applies the fonts with COMPLEX_UNIT_PX.
	 */
	private void getResData(){
		
		DisplayMetrics Metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(Metrics);
		scaled_density = Metrics.scaledDensity;
		
		font_xx_small_sp = getResources().getDimension(R.dimen.font_xx_small_sp);
		font_x_small_sp = getResources().getDimension(R.dimen.font_x_small_sp);
		font_small_sp = getResources().getDimension(R.dimen.font_small_sp);
		font_medium_sp = getResources().getDimension(R.dimen.font_medium_sp);
		font_large_sp = getResources().getDimension(R.dimen.font_large_sp);
		font_x_large_sp = getResources().getDimension(R.dimen.font_x_large_sp);
		font_xx_large_sp = getResources().getDimension(R.dimen.font_xx_large_sp);
				
	}
	
	private void loadData(){
		
		Cursor categoryCr = dbManeger.findAllCtg1();
		ctg1_num = categoryCr.getCount();
		
		// Array position follows cursor order, and the ctg1_index-1 lookup below depends on that
		// order.
		categoryCr.moveToFirst();
		int i;
		for(i=0; i<ctg1_num; i++){
			ctg1_id[i] = categoryCr.getInt( categoryCr.getColumnIndex("_id") );
			ctg1_name[i] = categoryCr.getString( categoryCr.getColumnIndex("name") );
			
			categoryCr.moveToNext();
		}
		categoryCr.close();
		
		categoryCr = dbManeger.findAllCtg2();
		ctg2_num = categoryCr.getCount();
		
		categoryCr.moveToFirst();
		for(i=0; i<ctg2_num; i++){
			ctg2_id[i] = categoryCr.getInt( categoryCr.getColumnIndex("_id") );
			ctg2_name[i] = categoryCr.getString( categoryCr.getColumnIndex("name") );
			
			categoryCr.moveToNext();
		}
		categoryCr.close();
		
		/*
		 * ctg1_index = 0 : 大カテゴリ全て
		 */
		
		// ログの読み出し
		Cursor logCr;
		String selection;
		String limit;
		int count;
		for(i=0; i<ctg2_num; i++){
			log_time[i] = 0;
			// Each small category gets its own filter on book, category id and the sort-key range,
			// with the values joined into the SQL text as numbers.
			selection = "book_id = " +String.valueOf(book_id) + " AND ctg2_id = " +String.valueOf(ctg2_id[i]);
			selection = selection + " AND sort_key > " + String.valueOf(start_sort_key) + " AND sort_key < " + String.valueOf(end_sort_key);					
			// ctg1_index is 1-based: e.g. 2 selects ctg1_id[1], the second large category read
			// above, while 0 adds no clause.
			if(ctg1_index!=0){
				selection = selection + " AND ctg1_id = " + String.valueOf(ctg1_id[ctg1_index-1]);
			}
			
			// Rows are fetched one per query with an "offset,1" limit, and the offset rises until
			// a query returns no row; e.g. rows with times 30, 45 and 60 are read at limits 0,1,
			// 1,1 and 2,1, the query at 3,1 is empty, and the total is 135.
			count = 0;
			limit = String.valueOf(count) + ",1";
			logCr = dbManeger.findLogByLimitSelection(selection, limit);
			while(logCr.getCount()!=0){
	            logCr.moveToFirst();
				log_time[i] = log_time[i] + logCr.getInt( logCr.getColumnIndex("time") );
				count++;
				limit = String.valueOf(count) + ",1";
				// Each cursor is closed before the next query replaces it, and the last, empty
				// cursor is closed after the loop.
				logCr.close();
				logCr = dbManeger.findLogByLimitSelection(selection, limit);
			}
			logCr.close();
		}
		
	}
	
	/**
	 * Inflates the layout and wires the return button; it must run before setLayout, which fills
	 * listLayout.
	 */
	private void initLayout(){
		    
		// レイアウト内容のセット
		this.setContentView(R.layout.analyze_ctg2);

		// コンポーネントの取得
		listLayout = (LinearLayout)findViewById(R.id.list_layout);
		returnButton = (Button)findViewById(R.id.return_button);
		
		// リスナーの登録
		returnButton.setOnClickListener(this);

	}
	
	private void setLayout(){
		
		// Clears any rows already in the list, so each call builds exactly one row per small
		// category.
		listLayout.removeAllViews();
		
		// レイアウトのセット
		int i;
		for(i=0; i<ctg2_num; i++){ 
			// Each row is a padded vertical LinearLayout holding one horizontal line, with the
			// category name on the left and the total time filling the rest.
			innerLayout = new LinearLayout(this);
			this.setLLParams(innerLayout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0f);
			innerLayout.setOrientation(LinearLayout.VERTICAL);
			innerLayout.setPadding( getResources().getDimensionPixelSize(R.dimen.padding_medium_dp),getResources().getDimensionPixelSize(R.dimen.padding_medium_dp),getResources().getDimensionPixelSize(R.dimen.padding_medium_dp),getResources().getDimensionPixelSize(R.dimen.padding_medium_dp));
			innerLayout.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			
			// データのカテゴリ表示、時間表示部分のセット
			dataLayout = new LinearLayout(this);
			this.setLLParams(dataLayout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0f);
			dataLayout.setOrientation(LinearLayout.HORIZONTAL);
			dataLayout.setPadding(0, getResources().getDimensionPixelSize(R.dimen.padding_x_small_dp), 0, getResources().getDimensionPixelSize(R.dimen.padding_x_small_dp));
			dataLayout.setGravity(Gravity.LEFT|Gravity.TOP);
			dataLayout.setBackgroundResource(R.drawable.underline1);
			
			// コンポーネントの準備
			logCtg2[i] = new TextView(this);
			// The name column is a fixed 100 scaled pixels wide, e.g. 200 px at scaledDensity 2.0;
			// the time view's weight of 1 takes the remaining width.
			this.setLLParams(logCtg2[i], (int)(100*scaled_density), LayoutParams.WRAP_CONTENT, 0f);
			logCtg2[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_medium_sp);
			logCtg2[i].setTextColor(this.getResources().getColor(R.color.color1));
			logCtg2[i].setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			// The texts start empty and showData fills them, so this method must run before
			// showData.
			logCtg2[i].setText("");
			
			logTime[i] = new TextView(this);
			this.setLLParams(logTime[i], LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
			logTime[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_xx_large_sp);
			logTime[i].setTextColor(this.getResources().getColor(R.color.color1));
			logTime[i].setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			logTime[i].setText("");	
			
			// コンポーネントの配置
			dataLayout.addView(logCtg2[i]);		
			dataLayout.addView(logTime[i]);
			innerLayout.addView(dataLayout);
			listLayout.addView(innerLayout);
		}

	}

	/**
	 * Writes the names and formatted totals into the views that setLayout built, using the shared
	 * index.
	 */
	private void showData(){
		
		int i;
		for(i=0; i<ctg2_num; i++){
			logCtg2[i].setText(ctg2_name[i]);
			logTime[i].setText(getTimeString(log_time[i]));
		}

	}
	
	/**
	 * Treats t as minutes: e.g. 135 gives "2時間15分".
	 */
	private String getTimeString(int t){
		String timeString = String.valueOf(t/60) + "時間" + String.valueOf(t%60) + "分";
		
		return timeString;
	}
	
	//------------------------------------------------------//
	// 各種リスナーの設置
	//------------------------------------------------------//
	
	@Override
	public void onClick(View v) {
		// Only the return button is registered with this listener; it closes the screen with
		// RESULT_OK and no result data.
		if(v == returnButton){
			setResult(RESULT_OK);
			finish();
		}
	}
	
	private void showToast(String mg){
		Toast.makeText(this, mg, Toast.LENGTH_SHORT).show();
	}

	private void setLLParams(View v, int width, int height, float weight){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height, weight);
		v.setLayoutParams(lp);
	}

	//------------------------------------------------------//
	// レスポンス関係
	//------------------------------------------------------//
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	    super.onConfigurationChanged(newConfig);
	}
	
	//------------------------------------------------------//
	// オプションメニュー
	//------------------------------------------------------//
    	public boolean onCreateOptionsMenu(Menu menu) {
	    	super.onCreateOptionsMenu(menu);
	    	// Item ids 0 and 1 here are the cases matched in onOptionsItemSelected.
	    	menu.add(Menu.NONE, 0, Menu.NONE, "おすすめアプリ").setIcon(R.drawable.icon_app);
	        menu.add(Menu.NONE, 1, Menu.NONE, "ネット検索").setIcon(R.drawable.icon_search);
	    	return true;
	    }
	
	public boolean onOptionsItemSelected(final MenuItem item) {
	    switch(item.getItemId()){
	    case 0:
	    	// Opens the SDK's web view activity with the type extra set to pr_list.
	    	Intent intent1 = new Intent(this, WebViewActivity.class);
		    intent1.putExtra("type", "pr_list");
		    startActivity(intent1);
	        break;
	    case 1:
	    	// Hands a fixed web address to whichever app handles ACTION_VIEW; any other item id
	    	// matches no case and still returns true.
	    	Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(
	    			"http://smart-search.jp/?fr=YOUR_PARTNER_ID")); 
	    	startActivity(intent2); 
	    }
	    return true;
	}

}
