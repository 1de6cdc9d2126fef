/*
 * Lets the user view and set a monthly study-time target, in minutes, for each category of one
 * book, for the year and month passed in by the calling screen. onCreate reads the screen metrics
 * and the categories and targets from DBManeger, then builds one row per category and fills in the
 * text. Each edit button opens a dialog whose confirm button inserts or updates one target, and
 * the copy button sets every target to the previous month's value. Every save reloads the data,
 * rebuilds the rows and redraws them, so the arrays and the views always match the database.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import jp.co.cayto.appc.sdk.android.WebViewActivity;

public class SetTarget extends Activity implements View.OnClickListener {
	
	// レイアウト
	private LinearLayout innerLayout, listLayout;
	/**
	 * currentTarget and updateButton are indexed by the same category position i as ctg1 and
	 * ctg1_id, so a button found in updateButton identifies its category.
	 */
	private TextView pageTitle, targetSum, currentTarget[];
	private EditText targetHour, targetMinute;	
	private Button copyButton, returnButton, updateButton[];
	
	// 親画面S
	private int book_id, current_year, current_month;
	
	// カテゴリーI
	private String[] ctg1;
	/**
	 * Sized to MyConst.MAX_CTG1, but only the first ctg1_num entries are filled and read.
	 */
	private int[] ctg1_id;
	private int ctg1_num;
	
	// データI
	private int data_index, target[], target_id[], target_sum;
	
	// 共通データI
	private DBManeger dbManeger;
	/**
	 * getDimension returns pixels already scaled for the screen, which is why setLayout passes
	 * these values with COMPLEX_UNIT_PX.
	 */
	private float scaled_density, font_xx_small_sp, font_x_small_sp, font_small_sp, font_medium_sp, font_large_sp, font_x_large_sp, font_xx_large_sp;
		
    
/* 基本的なメソッド
--------------------------------------------------------------------------------------------------*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The calling screen must supply BOOK_ID, CURRENT_YEAR and CURRENT_MONTH, which fix the
		// book and month for every query and write here.
		Bundle extras = getIntent().getExtras();
		book_id = extras.getInt("BOOK_ID");
		current_year = extras.getInt("CURRENT_YEAR");
		current_month = extras.getInt("CURRENT_MONTH");
				
		// Android requires requestWindowFeature to be called before setContentView, which happens
		// later in setLayout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		currentTarget = new TextView[MyConst.MAX_CTG1];
		updateButton = new Button[MyConst.MAX_CTG1];
		ctg1_id = new int[MyConst.MAX_CTG1];
		ctg1 = new String[MyConst.MAX_CTG1];
		target_id = new int[MyConst.MAX_CTG1];
		target = new int[MyConst.MAX_CTG1];
		
		dbManeger = new DBManeger(this);
		
		// The order matters: setLayout needs the font sizes and density from getResData and
		// ctg1_num from loadData, and showData writes into the views that setLayout creates.
		getResData();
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
    
    private void getResData() {
		
		// scaledDensity turns the 50-unit button size into pixels; at a density of 2.0 the button
		// is 100 by 100 pixels.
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
    
    
/* データ処理に伴うメソッド
--------------------------------------------------------------------------------------------------*/
    private void loadData() {
		
		int i;
		Cursor cursor;
		String selection;
		
		// The cursor's row order fixes each category's index i, which all the parallel arrays and
		// the row views share.
		cursor = dbManeger.findAllCtg1();
		ctg1_num = cursor.getCount();
		cursor.moveToFirst();
		for(i = 0; i < ctg1_num; i++) {
			ctg1_id[i] = cursor.getInt(cursor.getColumnIndex("_id"));
			ctg1[i] = cursor.getString(cursor.getColumnIndex("name"));
			cursor.moveToNext();
		}		
		cursor.close();
		cursor = null;
		
		// A category with no row for this month gets target_id NEW_TARGET and target 0. onClick
		// and copyData rely on it to choose insert over update.
		for(i = 0; i < ctg1_num; i++) {			
			// The selection is built by concatenating integer values only, so it holds no user
			// text.
			selection = "book_id = "+String.valueOf(book_id);
			selection += " AND ctg1_id = "+String.valueOf(ctg1_id[i]);
			selection += " AND year = "+String.valueOf(current_year);
			selection += " AND month = "+String.valueOf(current_month);
			cursor = dbManeger.findTargetBySelection(selection);
			cursor.moveToFirst();
			// Only the first matching row is read, even if more rows exist for the same book,
			// category and month.
			if(cursor.getCount() != 0) {
				target_id[i] = cursor.getInt(cursor.getColumnIndex("_id"));
				target[i] = cursor.getInt(cursor.getColumnIndex("target"));
			} else {
				target_id[i] = MyConst.NEW_TARGET;
				target[i] = 0;
			}
			cursor.close();
		}				
		
	}
    
    
/* GUIに伴うメソッド
--------------------------------------------------------------------------------------------------*/
    private void setLayout() {
		
		int i;
		
		// setContentView replaces the whole view tree, so calling setLayout again after a save
		// discards the old rows and builds new ones from the current arrays.
		setContentView(R.layout.set_target);
		
		pageTitle = (TextView)findViewById(R.id.page_title);
		
		targetSum = (TextView)findViewById(R.id.target_sum);
		
		copyButton = (Button)findViewById(R.id.copy_button);
		copyButton.setOnClickListener(this);
		
		returnButton = (Button)findViewById(R.id.return_button);
		returnButton.setOnClickListener(this);
		
		listLayout = (LinearLayout)findViewById(R.id.list_layout);
		// Adds one horizontal row per category, holding a weighted label on the left and a
		// fixed-size edit button on the right.
		for(i = 0; i < ctg1_num; i++) {
			
			innerLayout = new LinearLayout(this);
			setLLParams(innerLayout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0);
			innerLayout.setOrientation(LinearLayout.HORIZONTAL);
			innerLayout.setPadding(0, getResources().getDimensionPixelSize(R.dimen.padding_x_small_dp), 0, getResources().getDimensionPixelSize(R.dimen.padding_x_small_dp));
			innerLayout.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			innerLayout.setBackgroundResource(R.drawable.bg2);
			
			currentTarget[i] = new TextView(this);
			setLLParams(currentTarget[i], LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
			currentTarget[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_large_sp);
			currentTarget[i].setTextColor(getResources().getColor(R.color.color1));
			currentTarget[i].setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			currentTarget[i].setText("");
			
			updateButton[i] = new Button(this);
			updateButton[i].setBackgroundResource(R.drawable.mybutton1);
			// The cast truncates the pixel size, so a density of 1.5 gives exactly 75 pixels.
			setLLParams(updateButton[i], (int)(50*scaled_density), (int)(50*scaled_density), 0);
			updateButton[i].setOnClickListener(this);
			updateButton[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_small_sp);
			updateButton[i].setTextColor(getResources().getColor(R.color.button_text_color1));
			updateButton[i].setText("編集");

			innerLayout.addView(currentTarget[i]);
			innerLayout.addView(updateButton[i]);
			listLayout.addView(innerLayout);
		}
		
	}
    
    private void showData() {
		
		int i;
				
		pageTitle.setText(String.valueOf(current_year)+"年"+String.valueOf(current_month)+"月");
		
		// target_sum is reset on each call, so redrawing after a save does not add to the previous
		// total.
		target_sum = 0;
		for(i = 0; i < ctg1_num; i++) {
			target_sum += target[i];
			currentTarget[i].setText(ctg1[i]+"\n"+getTimeString(target[i]));
		}
		targetSum.setText("《"+getTimeString(target_sum)+"》");
		
	}
    
    private String getTimeString(int t) {
    	// Converts minutes to hours and minutes; 135 becomes 2 hours and 15 minutes.
    	return String.valueOf(t/60)+"時間"+String.valueOf(t%60)+"分";
    }
	
    @Override
	public void onClick(View view) {
		
		// The buttons are matched by reference, so the copy and return buttons are checked before
		// the per-row edit buttons.
		if(view == copyButton) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
    		ad.setIcon(R.drawable.icon);
    		ad.setTitle("確認");
    		ad.setMessage("全ての目標時間を前月と同じに設定しますが、よろしいですか？");
    		ad.setPositiveButton("設定", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface di, int which_button) {
		    		copyData();
		    	}
		    });
    		ad.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface di, int which_button) {}
		    });
		    ad.create();
		    ad.show();
		} else if(view == returnButton) {
			// The caller receives RESULT_OK whenever this button closes the screen.
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			
			int i;
			
			for(i = 0; i < ctg1_num; i++ ) {
				if(view == updateButton[i]) {
					
					// The loop variable i cannot be read by the dialog's listener, so the row
					// being edited is kept in data_index for registData and updateData.
					data_index = i;
					
					View updateView = LayoutInflater.from(this).inflate(R.layout.set_target_update, null);
					AlertDialog.Builder ad = new AlertDialog.Builder(this);
		    		ad.setIcon(R.drawable.icon);
		    		ad.setTitle("目標設定");
		    		ad.setView(updateView);
		    		
		    		// These fields point at the most recently opened dialog's inputs, which
		    		// registData and updateData read.
		    		targetHour = (EditText)updateView.findViewById(R.id.target_hour);
		    		targetMinute = (EditText)updateView.findViewById(R.id.target_minute);	    		
		    		// The current target is pre-filled as hours and minutes, so 95 minutes shows
		    		// as 1 and 35.
		    		targetHour.setText(String.valueOf(target[i]/60), BufferType.NORMAL);
		    		targetMinute.setText(String.valueOf(target[i]%60), BufferType.NORMAL);
		    		
		    		ad.setMessage("目標時間を入力して『設定』をクリックして下さい。");
		    		ad.setPositiveButton("設定", new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface di, int which_button) {
				    		// The save is refused only when both fields are empty; if only one is
				    		// empty, that part counts as 0.
				    		if("".equals(targetHour.getText().toString()) && "".equals(targetMinute.getText().toString())) {
				    			showToast("目標時間が入力されていません");
				    		} else if(target_id[data_index] == MyConst.NEW_TARGET) {
				    			registData();
				    		} else { 
				    			updateData();
				    		}
				    	}
				    });
		    		ad.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface di, int which_button) {}
				    });
				    ad.create();
				    ad.show();
					
				}
			}			
		}
		
	}
    
    private void showToast(String mg) {
		
		Toast toast = Toast.makeText(this, mg, Toast.LENGTH_SHORT);
		toast.show();
		
	}

    private void registData() {
    	
    	int hour, minute, target;
		
		if("".equals(targetHour.getText().toString())) hour = 0;
		else hour = Integer.parseInt(targetHour.getText().toString());
		if("".equals(targetMinute.getText().toString())) minute = 0;
		else minute = Integer.parseInt(targetMinute.getText().toString());			
		// For 1 hour and 30 minutes the stored target is 90 minutes.
		target = hour*60+minute;
		
		try {
			dbManeger.insertTarget(book_id, ctg1_id[data_index], current_year, current_month, target);
			showToast("設定しました");
		} catch(SQLiteFullException ex) {
			showToast("容量オーバーのため保存できません");
		} finally {
			loadData();	
			setLayout();
			showData();
		}
		
	}
    
    private void updateData() {
    	
    	int hour, minute, target;
		
		if("".equals(targetHour.getText().toString())) hour = 0;
		else hour = Integer.parseInt(targetHour.getText().toString());
		if("".equals(targetMinute.getText().toString())) minute = 0;
		else minute = Integer.parseInt(targetMinute.getText().toString());			
		target = hour*60+minute;
		
		dbManeger.updateTarget(target_id[data_index], book_id, ctg1_id[data_index], current_year, current_month, target);
		
		showToast("設定しました");
		
		// Reloading also refreshes the row text and the monthly total.
		loadData();	
		setLayout();
		showData();
		
	}
    
    private void copyData() {
		
    	int i;
    	int[] tg = new int[ctg1_num];
    	String selection;
    	Cursor cursor;
    	
    	for(i = 0; i < ctg1_num; i++ ) {
    		// January reads December of the previous year, so month 1 of year Y copies from month
    		// 12 of year Y-1.
    		if(current_month == 1) {
    			selection = "book_id = "+String.valueOf(book_id);
    			selection += " AND ctg1_id = "+String.valueOf(ctg1_id[i]);
    			selection += " AND year = "+String.valueOf(current_year-1);
    			selection += " AND month = "+String.valueOf(12);
    		} else {
    			selection = "book_id = "+String.valueOf(book_id);
    			selection += " AND ctg1_id = "+String.valueOf(ctg1_id[i]);
    			selection += " AND year = "+String.valueOf(current_year);
    			selection += " AND month = "+String.valueOf(current_month-1);
    		}
			cursor = dbManeger.findTargetBySelection(selection);
			cursor.moveToFirst();
			// A category with no target in the previous month gets 0 for this month.
			if(cursor.getCount() == 0) {
				tg[i] = 0;
			} else {
				tg[i] = cursor.getInt(cursor.getColumnIndex("target"));
			}
			cursor.close();
    	}
    	
    	// Insert or update is chosen from the target_id values of the last loadData, following the
    	// same rule as the single-row edit.
    	for(i = 0; i < ctg1_num; i++ ) {
    		if(target_id[i] == MyConst.NEW_TARGET) {
    			try {
    				dbManeger.insertTarget(book_id, ctg1_id[i], current_year, current_month, tg[i]);
    			} catch(SQLiteFullException ex) {
    				showToast("容量オーバーのため保存できません");
    			}
    		} else { 
    			dbManeger.updateTarget(target_id[i], book_id, ctg1_id[i], current_year, current_month, tg[i]);
    		}
    	}
    	
    	// Reloading replaces NEW_TARGET markers with the ids of the rows just inserted.
    	loadData();	
		setLayout();
		showData();
		
	}
       
    /**
     * Builds LinearLayout params with a weight, so the view must be placed inside a LinearLayout
     * for them to apply.
     */
    private void setLLParams(View view, int w, int h, float weight) {
		
		LayoutParams params = new LayoutParams(w, h, weight);
		view.setLayoutParams(params);
		
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 0 and 1 are the ones onOptionsItemSelected switches on.
		menu.add(0, 0, 0, "おすすめアプリ").setIcon(R.drawable.icon_app);
		menu.add(0, 1, 0, "ネット検索").setIcon(R.drawable.icon_search);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        	case 0:
        		// Opens the SDK's web view screen, and the type extra tells it which page to show.
        		Intent intent = new Intent(this, WebViewActivity.class);
        		intent.putExtra("type", "pr_list");
        		startActivity(intent);
        		break;
        	case 1:
        		// ACTION_VIEW hands the URL to whichever installed app can open web pages, such as
        		// a browser.
        		Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://smart-search.jp/?fr=PARTNER_ID"));
            	startActivity(intent2);        		
        		break;
        	default:
            	break;
    	}
    	// Returns true for every item, so an unknown id is also reported as handled.
    	return true;
	}

}
