/*
 * Lets the user choose a start month, an end month and one category row from findAllCtg2, or a
 * leading catch-all entry, and then opens AnalyzeCtg1 for a book. onCreate reads BOOK_ID and sizes
 * the category arrays from a first query. It then runs getResData, loadData and setLayout in that
 * order, because setLayout reads the count and names that loadData fills. The year spinners cover
 * the current year and the nineteen before it, kept in year_number so that onClick can turn a
 * spinner position back into a year. onClick sends the years, the 1-based months and the raw
 * category position as extras.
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

public class AnalyzeConditionCtg1 extends Activity implements View.OnClickListener
{
	//resource
	private float scaled_density;
	private float font_xx_small_sp;
	private float font_x_small_sp;
	private float font_small_sp;
	private float font_medium_sp;
	private float font_large_sp;
	private float font_x_large_sp;
	private float font_xx_large_sp;

	//Activity parameter
	private int book_id;

	/**
	 * Created in onCreate and used for both findAllCtg2 queries; each returned Cursor is closed as
	 * soon as it has been read.
	 */
	private DBManeger dbManeger;

	//Button
	private Button analyzeButton;
	private Button returnButton;

	private Spinner targetStartYear;
	private Spinner targetEndYear;
	private Spinner targetStartMonth;
	private Spinner targetEndMonth;
	private Spinner targetCtg2;
	/**
	 * Maps a year spinner position to a year: index 0 is the current year and index i is i years
	 * earlier. setLayout fills it before the year adapters are built.
	 */
	int[] year_number;
	/**
	 * Row count from loadData's query; the category spinner has one entry more than this.
	 */
	private int ctg2_num;
	/**
	 * Parallel to ctg2_name: index i in both arrays comes from the same cursor row, in query
	 * order.
	 */
	private int[] ctg2_id;
	private String[] ctg2_name;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//get Extra data
		Bundle extrasData = getIntent().getExtras();
		book_id = extrasData.getInt("BOOK_ID");

		//DB setting
		dbManeger = new DBManeger(this);

		//layout setting
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before setContentView, which setLayout calls later.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		year_number = new int[20];
		// This query only sizes the arrays. loadData runs it again and writes as many rows as it
		// counts, so both queries must return the same number of rows.
		Cursor cursor = dbManeger.findAllCtg2();
		ctg2_id = new int[cursor.getCount()];
		ctg2_name = new String[cursor.getCount()];
		cursor.close();

		// The order matters: setLayout builds the category spinner from ctg2_num and ctg2_name,
		// which loadData sets.
		getResData();
		loadData();
		setLayout();
	}

	@Override
	public void onPause(){super.onPause();}
	@Override
	public void onResume(){super.onResume();}
	@Override
	public void onDestroy(){super.onDestroy();}

	private void getResData()
	{
		// Stores the display's scaled density and the font sizes; getDimension returns each size
		// already converted to pixels for this display.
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

	private void loadData()
	{
		Cursor cursor = dbManeger.findAllCtg2();
		ctg2_num = cursor.getCount();
		// With no rows the count is 0 and the loop never runs, so the category spinner ends up
		// with only its leading entry.
		cursor.moveToFirst();
		for(int i = 0; i < ctg2_num; i++)
		{
			// Each column index is looked up by name, so the column order of the query result does
			// not matter.
			ctg2_id[i] = cursor.getInt(cursor.getColumnIndex("_id"));
			ctg2_name[i] = cursor.getString(cursor.getColumnIndex("name"));
			cursor.moveToNext();
		}
		cursor.close();

	}

	private void setLayout()
	{
		//content setting
		setContentView(R.layout.analyze_condition_ctg1);

		//Buttons setting
		analyzeButton = (Button) findViewById(R.id.analyze_button);
		analyzeButton.setOnClickListener(this);

		returnButton = (Button) findViewById(R.id.return_button);
		returnButton.setOnClickListener(this);

		int yy = Calendar.getInstance().get(Calendar.YEAR);
		// For a current year Y the array holds Y, Y-1, down to Y-19. Both year spinners show these
		// same entries.
		for(int i = 0; i < 20; i++) year_number[i] = yy-i;

		//year spinner setting
		targetStartYear = (Spinner) findViewById(R.id.target_start_year);
		String start_year_list[] = new String[20];
		for(int i = 0; i < 20; i++) start_year_list[i] = String.valueOf(year_number[i]);
		ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_center, start_year_list);
		targetStartYear.setAdapter(adapter);
		// Position 0 selects the current year.
		targetStartYear.setSelection(0);

		targetStartMonth = (Spinner) findViewById(R.id.target_start_month);
		String start_month_list[] = new String[12];
		// The entries are the strings 1 to 12, so position p stands for month p+1.
		for(int i = 0; i < 12; i++) start_month_list[i] = String.valueOf(i+1);
		adapter = new ArrayAdapter(this, R.layout.spinner_center, start_month_list);
		targetStartMonth.setAdapter(adapter);
		// Calendar.MONTH is zero-based like the positions. In March it is 2, which selects the
		// entry 3, so the current month is preselected.
		targetStartMonth.setSelection(Calendar.getInstance().get(Calendar.MONTH));

		targetEndYear = (Spinner) findViewById(R.id.target_end_year);
		String end_year_list[] = new String[20];
		for(int i = 0; i < 20; i++) end_year_list[i] = String.valueOf(year_number[i]);
		adapter = new ArrayAdapter(this, R.layout.spinner_center, end_year_list);
		targetEndYear.setAdapter(adapter);
		targetEndYear.setSelection(0);

		targetEndMonth = (Spinner) findViewById(R.id.target_end_month);
		String end_month_list[] = new String[12];
		for(int i = 0; i < 12; i++) end_month_list[i] = String.valueOf(i+1);
		adapter = new ArrayAdapter(this, R.layout.spinner_center, end_month_list);
		targetEndMonth.setAdapter(adapter);
		targetEndMonth.setSelection(Calendar.getInstance().get(Calendar.MONTH));

		targetCtg2 = (Spinner) findViewById(R.id.target_ctg2);
		// One slot longer than the category list. Position 0 holds the fixed leading entry and
		// name i sits at position i+1, so 3 categories give 4 entries.
		String ctg2_list[] = new String[ctg2_num+1];
		ctg2_list[0] = "全て";
		for(int i = 0; i < ctg2_num; i++) ctg2_list[i+1] = ctg2_name[i];
		// Category entries use the spinner layout, while the date spinners use spinner_center.
		ArrayAdapter ctg2_adapter = new ArrayAdapter(this, R.layout.spinner, ctg2_list);
		targetCtg2.setAdapter(ctg2_adapter);
		targetCtg2.setSelection(0);
	}

	@Override
	public void onClick(View v)
	{
		if(v == returnButton)
		{
			// Return closes the screen with RESULT_OK. A click from any other view matches neither
			// branch and does nothing.
			setResult(RESULT_OK);
			finish();
		}
		else if(v == analyzeButton)
		{
			Intent intent = new Intent(this, AnalyzeCtg1.class);
			intent.putExtra("BOOK_ID", book_id);
			// Positions are converted back into values: year_number turns a year position into its
			// year, and months are sent 1-based, so position 11 sends 12.
			intent.putExtra("START_YEAR", year_number[targetStartYear.getSelectedItemPosition()]);
			intent.putExtra("START_MONTH", targetStartMonth.getSelectedItemPosition()+1);
			intent.putExtra("END_YEAR", year_number[targetEndYear.getSelectedItemPosition()]);
			intent.putExtra("END_MONTH", targetEndMonth.getSelectedItemPosition()+1);
			// The raw position is sent, not a ctg2_id. A value of 0 is the leading entry, and k
			// from 1 up stands for ctg2_name[k-1] and ctg2_id[k-1].
			intent.putExtra("CTG2_INDEX", targetCtg2.getSelectedItemPosition());
			// The request code identifies this launch. Results come back to the empty
			// onActivityResult.
			startActivityForResult(intent, MyConst.INTENT_ANALYZE_CTG1);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}


	private void showToast(String mg)
	{
		Toast.makeText(this, mg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){}

	private void setLLParams(View view, int width, int height, float weight)
	{
		// Replaces the view's layout params with the given width, height and weight. The weight
		// takes effect only inside a LinearLayout parent.
		view.setLayoutParams(new LinearLayout.LayoutParams(width, height, weight));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Ids 0 and 1 given here are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, "おすすめアプリ").setIcon( R.drawable.icon_app ) ;
		menu.add(0, 1, 0, "ネット検索").setIcon( R.drawable.icon_search ) ;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch( item.getItemId() ) {
			case 0:
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("type", "pr_list");
				startActivity(intent);
				break;

			case 1:
				Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://smart-search.jp/?fr=YOUR_PARTNER_ID"));
				startActivity(intent2);
				break;
		}
		// Returning true marks every selection as consumed, including ids that no case matches.
		return true;
	}
}
