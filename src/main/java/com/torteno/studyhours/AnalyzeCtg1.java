/*
 * Shows the total logged time for each first-level category of one book within a month range,
 * optionally narrowed to one second-level category. onCreate turns the start and end year and
 * month extras into two sort-key bounds. loadData then reads the category lists and sums the time
 * column of matching log rows into log_time, one total per category. initLayout sets the content
 * view, setLayout builds one row of two TextViews per category, and showData fills them with each
 * name and its total as hours and minutes. This order is required because each step uses fields
 * set by the one before.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.cayto.appc.sdk.android.WebViewActivity;

public class AnalyzeCtg1 extends Activity implements View.OnClickListener {
	
	private DBManeger dbManeger;
	private int book_id;
	private float scaled_density;

	private float font_xx_small_sp;
	private float font_x_small_sp;
	private float font_small_sp;
	private float font_medium_sp;
	private float font_large_sp;
	private float font_x_large_sp;
	private float font_xx_large_sp;

    /**
     * These values come from the extras that AnalyzeConditionTotal sends; a ctg2_index of 0 means
     * no second-level filter.
     */
    private int start_year = 0;
    private int start_month = 0;
    private int end_year = 0;
    private int end_month = 0;
    private int ctg2_index = 0;
    /**
     * Exclusive bounds on the log sort_key column, both of the form year * 10000 + month * 100
     * plus a small offset.
     */
    private int start_sort_key;
    private int end_sort_key;

	private LinearLayout listLayout;
	private LinearLayout innerLayout;
	private LinearLayout dataLayout;
    private TextView dataTitle;
    private TextView[] logCtg1;
    private TextView[] logTime;

    private Button returnButton;
    
	private int ctg1_num;
	private String ctg1_name[];
	private int ctg1_id[];
	private int ctg2_num;
	private String ctg2_name[];
	private int ctg2_id[];

	/**
	 * Summed time per first-level category, indexed like ctg1_id; getTimeString treats each total
	 * as minutes.
	 */
	private int[] log_time;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		book_id = extras.getInt("BOOK_ID");
        start_year = extras.getInt("START_YEAR");
        start_month = extras.getInt("START_MONTH");
        end_year = extras.getInt("END_YEAR");
        end_month = extras.getInt("END_MONTH");
        ctg2_index = extras.getInt("CTG2_INDEX");
        // The start bound uses offset 0 for the start month, so keys in that month with any
        // positive offset pass the strict > test. For example, month 3 of year Y gives Y*10000 +
        // 300.
        start_sort_key = start_year * 10000 + start_month * 100;
        // The end bound is offset 1 in the month after end_month, and December rolls over to
        // January of the next year. Year Y month 12 gives (Y+1)*10000 + 101, and month 5 gives
        // Y*10000 + 601; only keys below that value pass.
        if(end_month == 12){
        	end_sort_key = (end_year + 1) * 10000 + 100 + 1;
        } else {
        	end_sort_key = end_year * 10000 + (end_month + 1) * 100 + 1;
        }

		dbManeger = new DBManeger(this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// All three per-category arrays have MAX_CTG1 slots and are indexed up to ctg1_num - 1, so
		// the number of first-level categories must not exceed MAX_CTG1.
		logCtg1 = new TextView[MyConst.MAX_CTG1];
		logTime = new TextView[MyConst.MAX_CTG1];
		log_time = new int[MyConst.MAX_CTG1];
		
		// Only the counts are taken here; loadData queries the same tables again to fill the
		// arrays.
		Cursor cursor = dbManeger.findAllCtg1();
		ctg1_id = new int[cursor.getCount()];
		ctg1_name = new String[cursor.getCount()];
		cursor.close();
		cursor = dbManeger.findAllCtg2();
		ctg2_id = new int[cursor.getCount()];
		ctg2_name = new String[cursor.getCount()];
		cursor.close();
		
		getResData();
		loadData();
		initLayout();
        setLayout();
        showData();
    }
	
	public void onPause(){
		super.onPause();
	}
	
	public void onResume(){
		super.onResume();
	}
	
	public void onDestroy(){
		super.onDestroy();
	}
	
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
		Cursor cursor;

		cursor = dbManeger.findAllCtg1();
		ctg1_num = cursor.getCount();
		cursor.moveToFirst();
		for (int i = 0; i < ctg1_num; i++) {
			ctg1_id[i] = cursor.getInt(cursor.getColumnIndex("_id"));
			ctg1_name[i] = cursor.getString(cursor.getColumnIndex("name"));
			cursor.moveToNext();
		}
		cursor.close();
		cursor = dbManeger.findAllCtg2();
		ctg2_num = cursor.getCount();
		cursor.moveToFirst();
		for (int i = 0; i < ctg2_num; i++) {
			ctg2_id[i] = cursor.getInt(cursor.getColumnIndex("_id"));
			ctg2_name[i] = cursor.getString(cursor.getColumnIndex("name"));
			cursor.moveToNext();
		}
		cursor.close();
		
		// Each category's filter combines the book, the category and the two sort-key bounds. When
		// ctg2_index is nonzero it also adds the second-level id, subtracting 1 to skip the fixed
		// first spinner entry.
		for(int i=0; i < ctg1_num; i++){
			log_time[i] = 0;
			String condition = "book_id = " + String.valueOf(book_id) + " AND ctg1_id = " + String.valueOf(ctg1_id[i]);
			condition += " AND sort_key > " + String.valueOf(start_sort_key) + " AND sort_key < " + String.valueOf(end_sort_key);
			if(ctg2_index != 0){
				condition += " AND ctg2_id = " + String.valueOf(ctg2_id[ctg2_index - 1]); 
			}
			// Rows are fetched one at a time with an offset,count limit, starting at "0,1" and
			// advancing the offset until a query returns no rows. Three matching rows take four
			// queries, at offsets 0 to 3, and add three time values.
			int index = 0;
			String limit = String.valueOf(index) + ",1";
			cursor = dbManeger.findLogByLimitSelection(condition, limit);
			while(cursor.getCount() != 0){
				cursor.moveToFirst();
				log_time[i] += cursor.getInt(cursor.getColumnIndex("time"));
				index++;
				limit = String.valueOf(index) + ",1";
				// Each cursor is closed before the next query replaces it, and the final empty
				// cursor is closed after the loop.
				cursor.close();
				cursor = dbManeger.findLogByLimitSelection(condition, limit);
			}
			cursor.close();
		}
	}

	private void initLayout(){
		setContentView(R.layout.analyze_ctg1);
		listLayout = (LinearLayout)findViewById(R.id.list_layout);
		returnButton = (Button)findViewById(R.id.return_button);
		returnButton.setOnClickListener(this);
	}

	/**
	 * Clears the list first, so calling it again does not add duplicate rows. Each category gets a
	 * padded vertical wrapper holding an underlined horizontal row. The texts start empty and
	 * showData fills them.
	 */
	private void setLayout(){
		
		listLayout.removeAllViews();
		
        for(int i=0; i < ctg1_num; i++){
			innerLayout = new LinearLayout(this);
			setLLParams(innerLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);
			innerLayout.setOrientation(LinearLayout.VERTICAL);
			innerLayout.setPadding(
			getResources().getDimensionPixelSize(R.dimen.padding_medium_dp),
			getResources().getDimensionPixelSize(R.dimen.padding_medium_dp),
			getResources().getDimensionPixelSize(R.dimen.padding_medium_dp),
			getResources().getDimensionPixelSize(R.dimen.padding_medium_dp));		
			innerLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

			dataLayout = new LinearLayout(this);
			setLLParams(dataLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);
			dataLayout.setOrientation(LinearLayout.HORIZONTAL);
			dataLayout.setPadding(0, getResources().getDimensionPixelSize(R.dimen.padding_x_small_dp), 0, getResources().getDimensionPixelSize(R.dimen.padding_x_small_dp));
			dataLayout.setGravity(Gravity.LEFT | Gravity.TOP);
			dataLayout.setBackgroundResource(R.drawable.underline1);

    		logCtg1[i] = new TextView(this);
    		// The name column is 100 scaled pixels wide, for example 200 px at a scaledDensity of
    		// 2.0. The time view has weight 1.0, so it takes the rest of the row.
    		setLLParams(logCtg1[i], (int)(100 * scaled_density), LayoutParams.WRAP_CONTENT, 0);
    		// Text sizes use COMPLEX_UNIT_PX because getResData stored them with getDimension,
    		// which already returns pixels.
    		logCtg1[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_medium_sp);
    		logCtg1[i].setTextColor(getResources().getColor(R.color.color1));
    		logCtg1[i].setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			logCtg1[i].setText("");
    		
    		logTime[i] = new TextView(this);
    		setLLParams(logTime[i], LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
    		logTime[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_xx_large_sp);
    		logTime[i].setTextColor(getResources().getColor(R.color.color1));
    		logTime[i].setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			logTime[i].setText("");
		
    		dataLayout.addView(logCtg1[i]);
    		dataLayout.addView(logTime[i]);

			innerLayout.addView(dataLayout);

        	listLayout.addView(innerLayout);
    	}
    }

    /**
     * Relies on setLayout having created logCtg1 and logTime for indexes 0 to ctg1_num - 1.
     */
    private void showData(){
        for(int i=0; i < ctg1_num; i++){
			logCtg1[i].setText(ctg1_name[i]);
			logTime[i].setText(getTimeString(log_time[i]));
        }
    }
    
	/**
	 * Splits a minute count into whole hours and remaining minutes: 135 becomes 2 hours and 15
	 * minutes, and 45 becomes 0 hours and 45 minutes.
	 */
	private String getTimeString(int t){
		return String.valueOf(t/60) + "時間" + String.valueOf(t%60) + "分";
	}
	
	@Override
	public void onClick(View view) {
		// Finishing with RESULT_OK returns to the screen that started this one.
		if(view == returnButton) {
			setResult(RESULT_OK);
			finish();
		}
	}

	private void showToast(String mg){
		Toast.makeText(this, mg, Toast.LENGTH_SHORT).show();
	}

	private void setLLParams(View v, int width, int height, float weight){
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height, weight);
		v.setLayoutParams(params);
	}

	public void onConfigurationChanged(Configuration conf){
        super.onConfigurationChanged(conf);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, Menu.NONE , Menu.NONE , "\u304a\u3059\u3059\u3081\u30a2\u30d7\u30ea").setIcon(R.drawable.icon_app);
	    menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "\u30cd\u30c3\u30c8\u691c\u7d22").setIcon(R.drawable.icon_search);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	   // Same handling as the condition screen: the ids Menu.NONE and Menu.FIRST must match those
	   // added in onCreateOptionsMenu, and every selection returns true.
	   switch(item.getItemId()){
	       case Menu.NONE:
				Intent intent1 = new Intent(this, WebViewActivity.class);
				intent1.putExtra("type","pr_list");
				startActivity(intent1);
				break;
	       case Menu.FIRST:
	    	   	Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://smart-search.jp/?fr=YOUR_REFERRER_ID"));
				startActivity(intent2);
	          	break;
	   }
	   return true;
	}
}
