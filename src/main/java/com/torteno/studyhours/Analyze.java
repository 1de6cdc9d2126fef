/*
 * Shows a menu screen that passes a book id on to one of three analysis-condition screens.
 * onCreate reads BOOK_ID from the launching Intent and sets window flags before building the
 * layout. Three numbered buttons and a return button all route to onClick. Each numbered button
 * starts its own condition screen for a result, using a distinct request code, and the return
 * button closes this screen with RESULT_OK. Results that come back are ignored, and the options
 * menu adds two fixed items that are handled by id.
 */
package com.torteno.studyhours;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import jp.co.cayto.appc.sdk.android.WebViewActivity;

public class Analyze extends Activity implements View.OnClickListener
{
	//resource
	private float scaled_density;
	private float font_xx_small_sp;
	private float font_x_small_sp;
	private float font_small_sp;
	private float font_medium_sp;
	private float font_large_sp;

	//Activity parameter
	private int book_id;

	//Button
	private Button[] analyzeButton;

	private Button returnButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//get Extra data
		Bundle extrasData = getIntent().getExtras();
		// getInt yields 0 when the extras hold no BOOK_ID entry, and that 0 is then forwarded to
		// every condition screen.
		book_id = extrasData.getInt("BOOK_ID");

		// Ten slots are allocated, but setLayout fills only indexes 0 to 2, and onClick compares
		// only against those three.
		analyzeButton = new Button[10];

		// Both window calls come before setLayout, because Android requires a window feature to be
		// requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setLayout();
	}

	@Override
	public void onPause(){super.onPause();}
	@Override
	public void onResume(){super.onResume();}
	@Override
	public void onDestroy(){super.onDestroy();}

	private void setLayout()
	{
		//content setting
		setContentView(R.layout.analyze);

		//Buttons setting
		for(int i = 0; i < 3; i++)
		{
			// Ids are resolved by name, analyze_button0 to analyze_button2, so the layout must
			// declare these names. getIdentifier returns 0 for an unknown name, and findViewById
			// then finds no view.
			int objectID = getResources().getIdentifier("analyze_button" + String.valueOf(i), "id", getPackageName());
			analyzeButton[i] = (Button)findViewById(objectID);
			analyzeButton[i].setOnClickListener(this);
		}
		returnButton = (Button) findViewById(R.id.return_button);
		returnButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		//Intent
		Intent intent = null;

		// Every condition screen receives the same BOOK_ID but its own request code, so returning
		// results stay distinguishable in onActivityResult.
		if(v == analyzeButton[0])
		{
			intent = new Intent(this, AnalyzeConditionTotal.class);
			intent.putExtra("BOOK_ID", book_id);
			startActivityForResult(intent, MyConst.INTENT_ANALYZE_CONDITION_TOTAL);
		}
		else if(v == analyzeButton[1])
		{
			intent = new Intent(this, AnalyzeConditionCtg1.class);
			intent.putExtra("BOOK_ID", book_id);
			startActivityForResult(intent, MyConst.INTENT_ANALYZE_CONDITION_CTG1);
		}
		else if(v == analyzeButton[2])
		{
			intent = new Intent(this, AnalyzeConditionCtg2.class);
			intent.putExtra("BOOK_ID", book_id);
			startActivityForResult(intent, MyConst.INTENT_ANALYZE_CONDITION_CTG2);
		}
		else if(v == returnButton)
		{
			// The caller gets RESULT_OK with no data Intent.
			setResult(RESULT_OK);
			finish();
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

	/**
	 * Results from the three condition screens are discarded, so this screen is left as it was
	 * when they return.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Ids 0 and 1 given here are the values switched on in onOptionsItemSelected.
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
		// True is returned for every item, matched or not, so each selection counts as handled.
		return true;
	}
}
