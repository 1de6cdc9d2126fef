/*
 * Lets the user pick a countdown length of 1 to 180 minutes, then schedules an alarm that opens
 * TestTimerStop when it ends and shows the remaining time on screen until then. The state lives in
 * the "StudyHours" shared preferences: timer_data holds the chosen minutes and target_time the end
 * instant in epoch milliseconds, with 0 meaning no timer is running. onCreate and onResume reload
 * those values, switch the buttons between the setup and running layouts, and either start a
 * TickHandler loop or show the chosen minutes once. The start and stop buttons write the
 * preferences and set or cancel the alarm, so the running state survives this screen being closed.
 */
package com.torteno.studyhours;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import jp.co.cayto.appc.sdk.android.WebViewActivity;

public class TestTimerStart extends Activity implements View.OnClickListener {

	private TextView timerData;
	private Button minus1Button;
	private Button plus1Button;
	private Button minus10Button;
	private Button plus10Button;
	private Button startButton;
	private Button stopButton;
	private Button returnButton;

	/**
	 * Chosen length in minutes, which onClick keeps within 1 to 180.
	 */
	private int timer_data = 1;
	private long current_time;
	/**
	 * Epoch milliseconds when the countdown ends, or 0 when none is running; every layout and
	 * display decision branches on this value.
	 */
	private long target_time;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		loadData();

		setLayout();
		showLayout();

		// A stored nonzero target means a timer started earlier is still pending, so the countdown
		// display resumes at once.
		if(target_time != 0){
			tickHandler = new TickHandler();
			tickHandler.sleep(0);
		}else{
			tickHandler = null;
			showTimer();
		}
	}

    public void onPause() {
		super.onPause();
		// Keeps the minutes chosen with the buttons, which onResume reads back.
		getSharedPreferences("StudyHours", MODE_PRIVATE).edit().putInt("timer_data", timer_data).commit();
    }

    public void onResume() {
		super.onResume();

		loadData();
		showLayout();

		// Rebuilds the running or idle state from the values just reloaded, which TestTimerStop
		// may have zeroed while this screen was away.
		if(target_time != 0){
			tickHandler = new TickHandler();
			tickHandler.sleep(0);
		}else{
			tickHandler = null;
			showTimer();
		}
    }

    public void onDestroy() {
    	super.onDestroy();

    	// Clearing the field makes the next queued tick in TickHandler.handleMessage stop instead
    	// of rescheduling.
    	if(tickHandler != null){
    		tickHandler = null;
    	}
    }

	private void setLayout(){
		setContentView(R.layout.test_timer_start);

		timerData = (TextView)findViewById(R.id.timer_data);
		minus1Button = (Button)findViewById(R.id.minus1_button);
		plus1Button = (Button)findViewById(R.id.plus1_button);
		minus10Button = (Button)findViewById(R.id.minus10_button);
		plus10Button = (Button)findViewById(R.id.plus10_button);
		startButton = (Button)findViewById(R.id.start_button);
		stopButton = (Button)findViewById(R.id.stop_button);
		returnButton = (Button)findViewById(R.id.return_button);

		minus1Button.setOnClickListener(this);
		plus1Button.setOnClickListener(this);
		minus10Button.setOnClickListener(this);
		plus10Button.setOnClickListener(this);
		startButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
		returnButton.setOnClickListener(this);

	}

    /**
     * The running state hides the adjust buttons with INVISIBLE, which keeps their space, and
     * swaps start for stop; the idle state does the reverse.
     */
    private void showLayout(){
    	if(target_time != 0){
    		minus1Button.setVisibility(View.INVISIBLE);
    		plus1Button.setVisibility(View.INVISIBLE);
    		minus10Button.setVisibility(View.INVISIBLE);
    		plus10Button.setVisibility(View.INVISIBLE);
    		startButton.setVisibility(View.GONE);
    		stopButton.setVisibility(View.VISIBLE);

    	}else{
    		minus1Button.setVisibility(View.VISIBLE);
    		plus1Button.setVisibility(View.VISIBLE);
    		minus10Button.setVisibility(View.VISIBLE);
    		plus10Button.setVisibility(View.VISIBLE);
    		startButton.setVisibility(View.VISIBLE);
    		stopButton.setVisibility(View.GONE);
    	}
    }

    private void showTimer(){
    	if(target_time != 0){
        	long rest_time = target_time - Calendar.getInstance().getTimeInMillis();
        	// Adding one second before truncating rounds the remainder up, so the display reaches
        	// zero only when time is up: 59,200 ms gives 60 s, shown as 1 minute 0 seconds, and
        	// 1,500 ms gives 2 seconds.
        	long rest_minute = ((rest_time + 1000) / 1000) / 60;
        	long rest_second = ((rest_time + 1000) / 1000) % 60;

        	// After the end instant the negative remainder is clamped, so the finished text is
        	// shown instead of negative numbers.
        	if(rest_time < 0){
        		rest_minute = 0;
        		rest_second = 0;
        	}

    		// Minutes and seconds are shown while a full minute remains, and seconds alone below
    		// that.
    		if(rest_minute != 0){
    			timerData.setText("あと"+String.valueOf(rest_minute)+"分"+String.valueOf(rest_second)+"秒");
    		}else if(rest_second != 0){
    			timerData.setText("あと"+String.valueOf(rest_second)+"秒");
    		}else{
    			timerData.setText("終了");
    		}
    	}else{
    		timerData.setText(String.valueOf(timer_data)+"分間");
    	}
    }

	public void onClick(View v){
		if(v == minus1Button){
			// Each adjust button leaves timer_data unchanged and shows a dialog when the step
			// would leave 1 to 180; for example, 175 plus 10 is 185, so that step is refused.
			if(timer_data - 1 >= 1){
				timer_data--;
    			showTimer();
			}else{
				showSimpleDialog("1分未満は設定できません");
			}

		}else if(v == plus1Button){
			if(timer_data + 1 <= 180){
				timer_data++;
				showTimer();
			}else{
				showSimpleDialog("180分超は設定できません");
			}

		}else if(v == minus10Button){
			if(timer_data - 10 >= 1){
				timer_data -= 10;
	    		showTimer();
			}else{
				showSimpleDialog("1分未満は設定できません");
			}

		}else if(v == plus10Button){
			if(timer_data + 10 <= 180){
				timer_data += 10;
	    		showTimer();
			}else{
				showSimpleDialog("180分超は設定できません");
			}

		}else if(v == startButton){
    		current_time = Calendar.getInstance().getTimeInMillis();
    		// The product is at most 180 × 60 × 1000 = 10,800,000 ms, well within int range before
    		// it widens to long.
    		target_time = current_time + (timer_data * 60 * 1000);

    		Intent intent = new Intent(TestTimerStart.this, TestTimerStop.class);
    		// The stop button must build an identical intent and request code, so that cancel
    		// matches this PendingIntent.
    		PendingIntent sender = PendingIntent.getActivity(TestTimerStart.this, MyConst.INTENT_TEST_TIMER_STOP, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
			// RTC_WAKEUP fires on wall-clock time and wakes the device, so TestTimerStop opens
			// even if this screen is closed.
			am.set(AlarmManager.RTC_WAKEUP, target_time, sender);

			// Saving before showLayout lets a later loadData, here or after a restart, see the
			// running timer.
			saveData();
			showLayout();

			tickHandler = new TickHandler();
			tickHandler.sleep(0);

    		showToast("タイマー開始（"+String.valueOf(timer_data)+"分）\n\n"
					+"電池消費を抑えるため本ページを閉じることをオススメします！");

		}else if(v == stopButton){
			// Nulling the field ends the tick loop at its next message.
			tickHandler = null;

			Intent intent = new Intent(TestTimerStart.this, TestTimerStop.class);
    		PendingIntent sender = PendingIntent.getActivity(TestTimerStart.this, MyConst.INTENT_TEST_TIMER_STOP, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
			am.cancel(sender);

			current_time = 0;
			target_time = 0;

			// The zeroed times go to the preferences, so a reload shows the idle layout.
			saveData();
			showLayout();
			showTimer();

    		showToast("タイマー停止");

		}else if(v == returnButton){
    		setResult(RESULT_OK);
    		finish();
		}
	}

	private void showToast(String mg){
		Toast.makeText(this, mg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a modal notice whose single OK button only dismisses it.
	 */
	private void showSimpleDialog(String mg){
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setIcon(R.drawable.icon);
		ad.setTitle("確認");
		ad.setMessage(mg);

		ad.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface di, int which_button){
			}
		});

		ad.create();
		ad.show();
	}

    private void loadData(){
        SharedPreferences pref = getSharedPreferences("StudyHours", MODE_PRIVATE);
        // Defaults of 1 minute and 0 times give the idle state on first launch.
        timer_data = pref.getInt("timer_data", 1);
        current_time = pref.getLong("current_time", 0);
        target_time = pref.getLong("target_time", 0);
    }

    private void saveData(){
        SharedPreferences pref = getSharedPreferences("StudyHours", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("timer_data", timer_data);
        editor.putLong("current_time", current_time);
        editor.putLong("target_time", target_time);
        editor.commit();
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
     * Ids 0 and 1 match the items added in onCreateOptionsMenu: item 0 opens WebViewActivity with
     * a "pr_list" type extra, and item 1 hands a web address to whichever app can view it. Any id
     * returns true.
     */
    public boolean onOptionsItemSelected(MenuItem item){
    	switch(item.getItemId()){

    		case 0:{
    			Intent intent = new Intent(TestTimerStart.this, WebViewActivity.class);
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

    /**
     * Holds the current tick loop, or null when no countdown display should run; handleMessage
     * reads this field, not its own reference.
     */
    private TickHandler tickHandler = null;

    // Refreshes the countdown every 500 ms until tickHandler is cleared
    private class TickHandler extends Handler{
        /**
         * Rescheduling goes through the field, so whichever handler the field holds at that moment
         * gets the next tick, 500 ms later.
         */
        public void handleMessage(Message m){
            if(tickHandler != null){
            	showTimer();

                tickHandler.sleep(500);
            }
        }

        public void sleep(long delayMills){
            // Dropping any pending tick first keeps at most one queued per handler.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMills);
        }
    }

}
