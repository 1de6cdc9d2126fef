/*
 * Opens when the alarm set by TestTimerStart fires. It zeroes the stored times so the start screen
 * returns to its idle layout, then vibrates and plays the timer sound while keeping the screen on.
 * The sound is stopped when the activity pauses or is destroyed, or when the return button is
 * pressed.
 */
package com.torteno.studyhours;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.cayto.appc.sdk.android.WebViewActivity;

public class TestTimerStop extends Activity implements View.OnClickListener {

	private Button returnButton;

	private MediaPlayer timerPlayer;
	private Vibrator timerVibrator;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// timer_data is left untouched, so the last chosen length is kept for the next start.
		resetData();

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.test_timer_stop);

		returnButton = (Button)findViewById(R.id.return_button);

		returnButton.setOnClickListener(this);

		playSound();
	}

	private void resetData(){
		SharedPreferences pref = getSharedPreferences("StudyHours", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("current_time", 0L);
		editor.putLong("target_time", 0L);
		editor.commit();
	}

    public void onPause() {
		super.onPause();

		stopSound();
    }

    public void onResume() {
		super.onResume();
    }

	public void onDestroy(){
		super.onDestroy();

		stopSound();
	}

	public void onClick(View v){
		if(v == returnButton){
			stopSound();
    		setResult(RESULT_OK);
    		finish();
		}
	}

	private void playSound(){
		// Vibrator patterns alternate off and on durations in ms, so this is three 500 ms pulses,
		// each after 1 s of pause; the -1 repeat index plays it once.
		long[] pattern = { 1000,500,1000,500,1000,500};
		// A failure at any step here is ignored, so the screen still appears, possibly without
		// vibration or sound.
		try{
			timerVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
			timerVibrator.vibrate(pattern, -1);

			timerPlayer = MediaPlayer.create(this, R.raw.timer);
			timerPlayer.seekTo(0);
			timerPlayer.start();
		}catch(Exception e){
		}
	}

	private void stopSound(){
		if(timerPlayer != null){
			// The catch keeps a failing stop or release from reaching the lifecycle callbacks,
			// which may call this more than once.
			try{
				timerPlayer.stop();
				timerPlayer.release();
			}catch(Exception e){
			}
		}
	}

	private void setLLParams(View view, int w, int h, float weight){
		view.setLayoutParams(new LinearLayout.LayoutParams(w, h, weight));
	}

    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    public boolean onCreateOptionsMenu(Menu menu){
    	super.onCreateOptionsMenu(menu);

    	menu.add(0, 0, 0, "おすすめアプリ").setIcon(R.drawable.icon_app);
    	menu.add(0, 1, 0, "ネット検索").setIcon(R.drawable.icon_search);

    	return true;
    }

    /**
     * Same menu handling as TestTimerStart: id 0 opens WebViewActivity, id 1 opens a browser view,
     * and every id returns true.
     */
    public boolean onOptionsItemSelected(MenuItem item){
    	switch(item.getItemId()){

    		case 0:{
    			Intent intent = new Intent(TestTimerStop.this, WebViewActivity.class);
    			intent.putExtra("type", "pr_list");
    			startActivity(intent);

    			break;
    		}

    		case 1:{
    	   	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://smart-search.jp/?fr=graceful"));
    	   	    startActivity(intent);

				break;
    		}

    		default:{
				break;
    		}
    	}

    	return true;
    }

}
