/*
 * Lets the user reorder the second-level categories held in the database. onCreate reads the
 * display density and font sizes, loads every row from dbManeger.findAllCtg2 into parallel arrays
 * indexed by on-screen position, and builds one row per category with up and down arrow buttons.
 * Arrow clicks swap ids and names between neighbouring positions and refresh the two labels. The
 * arrays reach the database only when the register button starts BackgroundTask, which calls
 * changeCtg2Order off the UI thread and reports the result in a dialog.
 */
package com.torteno.studyhours;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.cayto.appc.sdk.android.WebViewActivity;

/**
 * The activity is the click listener for every button it creates, so onClick tells buttons apart
 * by object identity.
 */
public class Ctg2Order extends Activity implements OnClickListener {

	/**
	 * upButton[0] and downButton[ctg2_num-1] stay null, because the first row gets no up arrow and
	 * the last row gets no down arrow.
	 */
	private Button upButton[];
	private Button downButton[];
	private Button registButton;
	private Button returnButton;
	private TextView ctg2NameText[];
	private LinearLayout mainLayout, innerLayout, buttonLayout;
	/**
	 * Number of rows loaded; it bounds every loop over the arrays below.
	 */
	private int ctg2_num;
	/**
	 * ctg2_id, ctg2_priority and ctg2_name are parallel arrays indexed by screen position, and a
	 * swap must move the matching id and name together.
	 */
	private int ctg2_id[];
	/**
	 * No swap in onClick touches this array, so each slot keeps the priority that was loaded at
	 * that position.
	 */
	private int ctg2_priority[];
	private String ctg2_name[];
	private DBManeger dbManeger;

	/**
	 * Set on the background thread in doInBackground and read on the UI thread in onPostExecute.
	 */
	private boolean regist_flag;
	/**
	 * Converts fixed dp-like sizes to pixels: with a value of 2.0, the 40 used for arrow buttons
	 * becomes 80 px.
	 */
	private float scaled_density;
	private float font_xx_small_sp;
	private float font_x_small_sp;
	private float font_small_sp;
	private float font_medium_sp;
	private float font_large_sp;
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // The arrays are sized to MyConst.MAX_CTG2 before loadData fills them, so the table must
	    // hold no more rows than that.
	    ctg2_id = new int[MyConst.MAX_CTG2];
	    ctg2_priority = new int[MyConst.MAX_CTG2];
	    ctg2_name = new String[MyConst.MAX_CTG2];
	    ctg2NameText = new TextView[MyConst.MAX_CTG2];
	    upButton = new Button[MyConst.MAX_CTG2];
	    downButton = new Button[MyConst.MAX_CTG2];
        dbManeger = new DBManeger( this );

        // This has to run before setContentView, which makeScreen calls later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);        

    	// Order matters here: makeScreen needs the sizes from getResData, and it needs ctg2_num
    	// and the arrays from loadData.
    	getResData();

		loadData();
	    makeScreen();
    }

	//*****************************************************
	//    一時停止時のメソッド
	//*****************************************************
	public void onPause() {
	    super.onPause();
	}


	//*****************************************************
	//    再開時のメソッド
	//*****************************************************
	public void onResume() {
	    super.onResume();
	}


	//*****************************************************
	//    終了時のメソッド
	//*****************************************************
	public void onDestroy() {
	    super.onDestroy();
	}
	

	//*****************************************************
	//    データ読み込み
	//*****************************************************
	private void loadData() {

        Cursor cursor_ctg2;        
        // The cursor's row order becomes the initial order on screen.
        cursor_ctg2 = dbManeger.findAllCtg2();
        ctg2_num = cursor_ctg2.getCount();
        cursor_ctg2.moveToFirst();
        
        for(int i=0; i< ctg2_num; i++) {
            // Columns are looked up by name on each row, so the query must return _id, priority
            // and name.
            ctg2_id[i] = cursor_ctg2.getInt(cursor_ctg2.getColumnIndex("_id"));
            ctg2_priority[i] = cursor_ctg2.getInt(cursor_ctg2.getColumnIndex("priority"));
            ctg2_name[i] = cursor_ctg2.getString(cursor_ctg2.getColumnIndex("name"));
            cursor_ctg2.moveToNext();
        }
        // The cursor is closed once its rows have been copied, so nothing below reads it again.
        cursor_ctg2.close();

	}
	

	//*****************************************************
	//    画面作成
	//*****************************************************
	private void makeScreen() {
		setContentView(R.layout.ctg2_order);
		
		mainLayout = (LinearLayout)findViewById(R.id.main_layout);
		registButton = (Button)findViewById(R.id.regist_button);
		registButton.setOnClickListener(this);
		
		returnButton = (Button)findViewById(R.id.return_button);
		returnButton.setOnClickListener(this);
		
		
		// One horizontal row per category: a weighted name label followed by a fixed-width box
		// holding the arrows.
		for(int i=0; i<ctg2_num; i++) {
			
			
			innerLayout = new LinearLayout(this);
			setLLParams(innerLayout, LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, 0);
			innerLayout.setOrientation(LinearLayout.HORIZONTAL);
			innerLayout.setPadding(
					getResources().getDimensionPixelSize(R.dimen.padding_large_dp),
					getResources().getDimensionPixelSize(R.dimen.padding_small_dp),
					getResources().getDimensionPixelSize(R.dimen.padding_large_dp),
					getResources().getDimensionPixelSize(R.dimen.padding_small_dp));
			innerLayout.setGravity(Gravity.CENTER);
			innerLayout.setBackgroundResource(R.drawable.bg1);
			
			buttonLayout = new LinearLayout(this);
			// A fixed width of 100 scaled units for the arrow box, so the label with weight 1
			// takes the remaining width.
			setLLParams(buttonLayout, (int)(100 * scaled_density),
					LayoutParams.WRAP_CONTENT, 0);
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			buttonLayout.setPadding(
					getResources().getDimensionPixelSize(R.dimen.padding_small_dp),
					0,
					getResources().getDimensionPixelSize(R.dimen.padding_small_dp),
					0);
			buttonLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

			//上ボタン
			if(i != 0) {

				upButton[i] = new Button(this);
				setLLParams(upButton[i], (int)(40 * scaled_density),
						(int)(40 * scaled_density), 0);
				upButton[i].setOnClickListener(this);
				upButton[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_small_sp);
				upButton[i].setTextColor(getResources().getColor(R.color.button_text_color1));
				upButton[i].setBackgroundResource(R.drawable.mybutton1);
				upButton[i].setGravity(Gravity.CENTER);
				upButton[i].setText("▲");
				buttonLayout.addView(upButton[i]);

			}
			
			//下ボタン
			if(i != ctg2_num-1) {

				downButton[i] = new Button(this);
				setLLParams(downButton[i], (int)(40 * scaled_density),
						(int)(40 * scaled_density), 0);
				downButton[i].setOnClickListener(this);
				downButton[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_small_sp);
				downButton[i].setTextColor(getResources().getColor(R.color.button_text_color1));
				downButton[i].setBackgroundResource(R.drawable.mybutton1);
				downButton[i].setGravity(Gravity.CENTER);
				downButton[i].setText("▼");
				buttonLayout.addView(downButton[i]);

			}
						
			ctg2NameText[i] = new TextView(this);
			setLLParams(ctg2NameText[i], LayoutParams.WRAP_CONTENT,
					(int)(50 * scaled_density), 1);
			ctg2NameText[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_medium_sp);
			ctg2NameText[i].setTextColor(getResources().getColor(R.color.color1));
			ctg2NameText[i].setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			ctg2NameText[i].setText(ctg2_name[i]);
			
			innerLayout.addView(ctg2NameText[i]);
			innerLayout.addView(buttonLayout);
			
			mainLayout.addView(innerLayout);
			
		}

	}
	



	//*****************************************************
	//    ボタンクリック時
	//*****************************************************
	public void onClick(View view) {
		// The check is by reference against the stored button fields.
		if(view == registButton) {
			BackgroundTask task = new BackgroundTask(
					this, "処理中", "しばらくお待ち下さい");
			task.execute();
		}
		else if(view == returnButton) {
			// Leaves with RESULT_OK, whether or not anything was registered.
			setResult(RESULT_OK);
			finish();
		}
		else {
			int swID;
		    String swName;

			// An up click at row i swaps it with row i-1, and a down click swaps it with row i+1.
			// For example, A,B,C becomes B,A,C after a down click on row 0. A null array slot
			// never equals the clicked view, so i-1 and i+1 stay in range.
			for(int i=0; i<ctg2_num; i++){
				if(view == upButton[i]) {
					swID = ctg2_id[i-1];
					ctg2_id[i-1] = ctg2_id[i];
					ctg2_id[i] = swID;

					swName = ctg2_name[i-1];
					ctg2_name[i-1] = ctg2_name[i];
					ctg2_name[i] = swName;

					ctg2NameText[i-1].setText(ctg2_name[i-1]);
					ctg2NameText[i].setText(ctg2_name[i]);
				}
				else if(view == downButton[i]) {
					swID = ctg2_id[i+1];
					ctg2_id[i+1] = ctg2_id[i];
					ctg2_id[i] = swID;

					swName = ctg2_name[i+1];
					ctg2_name[i+1] = ctg2_name[i];
					ctg2_name[i] = swName;

					ctg2NameText[i+1].setText(ctg2_name[i+1]);
					ctg2NameText[i].setText(ctg2_name[i]);
				}
			}
		}
	}

	
	//*****************************************************
	//    トーストを表示
	//*****************************************************
	private void showToast(String mg){
		// Short-lived message.
		Toast.makeText(this, mg, Toast.LENGTH_SHORT).show();
	}


	//*****************************************************
	//    確認ダイアログを表示
	//*****************************************************
	private void showSimpleDialog(String mg){
		// A confirmation dialog whose OK button only closes it.
		AlertDialog.Builder ad;
		
		ad = new AlertDialog.Builder(this);
		ad.setIcon(R.drawable.icon);
		ad.setTitle("確認");
		ad.setMessage(mg);
		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which_button) {}
		});
		ad.create();
		ad.show();

	}
	

	//*****************************************************
	//    LinearLayoutのレイアウトパラメータをセット
	//*****************************************************
	private void setLLParams(View view, int w, int h, float weight) {
		// Replaces the view's layout parameters; a weight of 0 keeps the given size, and a weight
		// of 1 lets the view take the spare width.
		view.setLayoutParams(new LinearLayout.LayoutParams(w, h, weight));
	}
	
	
	//*****************************************************
	//    画面の向きが変化したときに呼び出される
	//*****************************************************
	public void onConfigurationChanged(Configuration config) {
	    super.onConfigurationChanged(config);
	}
	
	//*****************************************************
	//    画面密度とフォントサイズ(px)を取得
	//*****************************************************
	private void getResData() {
	    // scaledDensity also includes the user's font-scale setting, and it drives every size
	    // computed in makeScreen.
	    DisplayMetrics Metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(Metrics);
	    scaled_density = Metrics.scaledDensity;

		// getDimension returns pixels, which is why text sizes are later set with COMPLEX_UNIT_PX.
		font_xx_small_sp = getResources().getDimension(R.dimen.font_xx_small_sp);
		font_x_small_sp = getResources().getDimension(R.dimen.font_x_small_sp);
		font_small_sp = getResources().getDimension(R.dimen.font_small_sp);
		font_medium_sp = getResources().getDimension(R.dimen.font_medium_sp);
		font_large_sp = getResources().getDimension(R.dimen.font_large_sp);
	}
	

	//*****************************************************
	//    オプションメニュー表示時
	//*****************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 0 and 1 are the values switched on in onOptionsItemSelected.
		menu.add(0, 0, 0, "おすすめアプリ").setIcon(R.drawable.icon_app);
		menu.add(0, 1, 0, "ネット検索").setIcon(R.drawable.icon_search);
		return true;
	}
	
	//*****************************************************
	//    オプションメニュー選択時
	//*****************************************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		switch(item.getItemId()){
			case 0:
				//おすすめアプリ
	            intent=new Intent(this, WebViewActivity.class);
	            intent.putExtra("type","pr_list");
	            startActivity(intent);
				break;
			case 1:
				//ネット検索
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
					"http://smart-search.jp/?fr=YOUR_REFERRER_ID"));
				// This returns true for every item, including ids it does not handle.
				startActivity(intent);
				break;
		}
		return true;
	}
	
	//*****************************************************
	//    非同期で処理
	//*****************************************************
	public class BackgroundTask extends AsyncTask<Void, Integer, Boolean> {

		/**
		 * The context that owns the progress dialog; it is the activity passed in from onClick.
		 */
		private Context context = null;
		private ProgressDialog dialog = null;
		private String title, msg;
	 
		public BackgroundTask(Context context, String title, String msg) {
			this.context = context;
			this.title = title;
			this.msg = msg;
		}
	 	
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the work begins, so the spinner is visible while the
			// database is being written.
			dialog = new ProgressDialog(context);
			dialog.setIndeterminate(true);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setTitle(title);
			dialog.setMessage(msg);
			dialog.show();
		}
	 
		@Override
		protected Boolean doInBackground(Void... params) {

			// Runs on a worker thread; the outcome goes into regist_flag, and the returned true
			// carries no information.
			regist_flag = dbManeger.changeCtg2Order(ctg2_num, ctg2_id, ctg2_priority, ctg2_name);

			return true;
		}
	 
		@Override
		protected void onPostExecute(Boolean result) {
			// The spinner is closed before the success or failure dialog opens, and the choice
			// depends only on regist_flag.
			dialog.dismiss();
			if (regist_flag)
				showSimpleDialog("変更しました");
			else
				showSimpleDialog("失敗しました");			
		}
	}
	

}
