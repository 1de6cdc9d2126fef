/*
 * Presents a form for choosing a month range and two category filters, then starts AnalyzeTotal
 * with the choices as intent extras. onCreate reads BOOK_ID and sizes the category arrays from the
 * row counts of two category queries. loadData then fills those arrays, and setLayout builds the
 * spinners from them and from year_number. When the analyze button is pressed, spinner positions
 * are turned back into values: a year position indexes year_number, a month position gets 1 added,
 * and category positions pass through unchanged so that 0 keeps its separate meaning. The return
 * button finishes with RESULT_OK.
 */
package com.torteno.studyhours;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Calendar;

import jp.co.cayto.appc.sdk.android.WebViewActivity;

public class AnalyzeConditionTotal extends Activity implements View.OnClickListener {
	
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
     * Year values offered by both year spinners, newest first. setLayout fills it and onClick maps
     * a spinner position back through it, so its 20 slots must match the 20 spinner entries.
     */
    int[] year_number;
    private Spinner targetStartYear;
    private Spinner targetStartMonth;
    private Spinner targetEndYear;
    private Spinner targetEndMonth;
    private Spinner targetCtg1;
    private Spinner targetCtg2;
    private Button analyzeButton;
    private Button returnButton;
    
	/**
	 * Category counts and parallel id and name arrays: index i in ctg1_id and ctg1_name describes
	 * the same row. onCreate sizes the arrays before loadData writes into them.
	 */
	private int ctg1_num;
	private String ctg1_name[];
	private int ctg1_id[];
	private int ctg2_num;
	private String ctg2_name[];
	private int ctg2_id[];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// getInt returns 0 when BOOK_ID is absent, so a missing extra selects book 0 without any
		// error.
		book_id = extras.getInt("BOOK_ID");

		dbManeger = new DBManeger(this);
		
		// requestWindowFeature must run before setContentView, which happens later in setLayout;
		// Android throws if a window feature is requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
        
        year_number = new int[20];

		// Only the row counts are used here, to size the arrays that loadData fills from fresh
		// queries of the same two tables.
		Cursor cursor = dbManeger.findAllCtg1();
		ctg1_id = new int[cursor.getCount()];
		ctg1_name = new String[cursor.getCount()];
		cursor.close();
		cursor = dbManeger.findAllCtg2();
		ctg2_id = new int[cursor.getCount()];
		ctg2_name = new String[cursor.getCount()];
		cursor.close();
        
		// Order matters: setLayout reads ctg1_num, ctg2_num and the name arrays, all of which
		// loadData sets.
		getResData();
		loadData();
        setLayout();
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
	
	/**
	 * Reads the display's scaled density and the font dimensions. getDimension already converts to
	 * pixels, so these values suit pixel-unit text sizes.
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
	
	/**
	 * Walks each category cursor from its first row and copies the _id and name columns into the
	 * parallel arrays. With zero rows the loop body never runs, so the cursor is never read.
	 */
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
	}


	private void setLayout(){
        setContentView(R.layout.analyze_condition_total);
        analyzeButton = (Button)findViewById(R.id.analyze_button);
        analyzeButton.setOnClickListener(this);
        returnButton = (Button)findViewById(R.id.return_button);
        returnButton.setOnClickListener(this);

        // Index 0 holds the current year and index i holds the year i years earlier, so with 20
        // slots the last entry is the current year minus 19.
        Calendar cal = Calendar.getInstance();
        int yy = cal.get(Calendar.YEAR);
        for(int i=0; i < 20; i++){
        	year_number[i] = yy - i;
        }

        targetStartYear = (Spinner)findViewById(R.id.target_start_year);
        String[] start_year_list = new String[20];
        for(int i=0; i < 20; i++){
        	start_year_list[i] = String.valueOf(year_number[i]);
        }
        ArrayAdapter adapter1 = new ArrayAdapter(this, R.layout.spinner_center, start_year_list);
        targetStartYear.setAdapter(adapter1);
        targetStartYear.setSelection(0);

        targetStartMonth = (Spinner)findViewById(R.id.target_start_month);
        String[] start_month_list = new String[12];
        for(int i=0; i < 12; i++){
        	start_month_list[i] = String.valueOf(i+1);
        }
        ArrayAdapter adapter2 = new ArrayAdapter(this, R.layout.spinner_center, start_month_list);
        targetStartMonth.setAdapter(adapter2);
        // Calendar.MONTH counts from 0, which lines up with spinner positions whose labels count
        // from 1. In March, MONTH is 2 and position 2 shows "3".
        targetStartMonth.setSelection(cal.get(Calendar.MONTH));

        targetEndYear = (Spinner)findViewById(R.id.target_end_year);
        String[] end_year_list = new String[20];
        for(int i=0; i < 20; i++){
        	end_year_list[i] = String.valueOf(year_number[i]);
        }
        ArrayAdapter adapter3 = new ArrayAdapter(this, R.layout.spinner_center, end_year_list);
        targetEndYear.setAdapter(adapter3);
        targetEndYear.setSelection(0);

        targetEndMonth = (Spinner)findViewById(R.id.target_end_month);
        String[] end_month_list = new String[12];
        for(int i=0; i < 12; i++){
        	end_month_list[i] = String.valueOf(i+1);
        }
        ArrayAdapter adapter4 = new ArrayAdapter(this, R.layout.spinner_center, end_month_list);
        targetEndMonth.setAdapter(adapter4);
        targetEndMonth.setSelection(cal.get(Calendar.MONTH));
        
        targetCtg1 = (Spinner)findViewById(R.id.target_ctg1);
        // One fixed entry goes ahead of the names, so spinner position p maps to category index p
        // - 1, and position 0 stands apart from every category. AnalyzeTotal relies on this offset
        // when it reads ctg1_id[ctg1_index - 1].
        String[] ctg1_list = new String[ctg1_num + 1];
        ctg1_list[0] = "\u5168\u3066";
        for(int i=0; i < ctg1_num; i++){
        	ctg1_list[i + 1] = ctg1_name[i];
        }     
        ArrayAdapter adapter5 = new ArrayAdapter(this, R.layout.spinner, ctg1_list);
        targetCtg1.setAdapter(adapter5);
        targetCtg1.setSelection(0);
        
        targetCtg2 = (Spinner)findViewById(R.id.target_ctg2);
        // Built the same way as the first category list, with the fixed entry at position 0.
        // AnalyzeCtg1 reads ctg2_id[ctg2_index - 1] only when the position is nonzero.
        String[] ctg2_list = new String[ctg2_num + 1];
        ctg2_list[0] = "\u5168\u3066";
        for(int i=0; i < ctg2_num; i++){
        	ctg2_list[i + 1] = ctg2_name[i];
        }     
        ArrayAdapter adapter6 = new ArrayAdapter(this, R.layout.spinner, ctg2_list);
        targetCtg2.setAdapter(adapter6);
        targetCtg2.setSelection(0);
    }

	@Override
	public void onClick(View view) {
		// Views are matched by identity against the two buttons kept by setLayout; clicks from any
		// other view are ignored.
		if(view == returnButton) {
			setResult(RESULT_OK);
			finish();
		}
		else if(view == analyzeButton) {
			Intent intent = new Intent(AnalyzeConditionTotal.this, AnalyzeTotal.class);
			intent.putExtra("BOOK_ID", book_id);
			// Year positions are mapped through year_number and month positions get 1 added. For
			// example, year position 3 with month position 0 sends the current year minus 3 and
			// month 1.
			intent.putExtra("START_YEAR", year_number[targetStartYear.getSelectedItemPosition()]);
			intent.putExtra("START_MONTH", targetStartMonth.getSelectedItemPosition() + 1);
			intent.putExtra("END_YEAR", year_number[targetEndYear.getSelectedItemPosition()]);
			intent.putExtra("END_MONTH", targetEndMonth.getSelectedItemPosition() + 1);
			// Category positions are sent raw: 0 means the fixed first entry, and p > 0 means
			// category p - 1.
			intent.putExtra("CTG1_INDEX", targetCtg1.getSelectedItemPosition());
			intent.putExtra("CTG2_INDEX", targetCtg2.getSelectedItemPosition());
			// The result of this request is not used. onActivityResult below does nothing.
			startActivityForResult(intent, MyConst.INTENT_ANALYZE_TOTAL);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void showToast(String mg){
		Toast.makeText(this, mg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Replaces the view's layout params with LinearLayout params built from the given width,
	 * height and weight.
	 */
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

		// The two items are told apart by their ids, Menu.NONE and Menu.FIRST.
		// onOptionsItemSelected switches on those same ids, so changing one requires changing the
		// other.
		menu.add(Menu.NONE, Menu.NONE , Menu.NONE , "\u304a\u3059\u3059\u3081\u30a2\u30d7\u30ea").setIcon(R.drawable.icon_app);
	    menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "\u30cd\u30c3\u30c8\u691c\u7d22").setIcon(R.drawable.icon_search);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	   // The Menu.NONE item opens WebViewActivity with a type extra, and the Menu.FIRST item
	   // passes a fixed web address to whatever app handles ACTION_VIEW. Returning true marks
	   // every selection as handled, including unknown ids.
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
