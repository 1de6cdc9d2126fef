/*
 * Lets the user reorder the top-level categories loaded from the database and save the new order.
 * onCreate reads density and font sizes, copies every category row into parallel arrays and then
 * builds one row per category with up and down arrow buttons. Pressing an arrow swaps the id and
 * name of two neighbouring positions and updates both labels. The database is not touched until
 * the register button starts BackgroundTask, which passes the arrays to DBManeger.changeCtg1Order
 * off the UI thread and reports the outcome in a dialog.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.cayto.appc.sdk.android.WebViewActivity;

public class Ctg1Order extends Activity implements View.OnClickListener {

	/**
	 * Parallel arrays indexed by screen position; only the first ctg1_num entries are filled, and
	 * the cursor must not hold more than MyConst.MAX_CTG1 rows.
	 */
	private int ctg1_id[];
	private int ctg1_priority[];
	private String ctg1_name[];
	private int ctg1_num;

	private LinearLayout mainLayout;		//自分自身のレイアウト
	private LinearLayout innerLayout;  //メインレイアウト内の表示ブロックを構成するレイアウト
	private LinearLayout buttonLayout;		//順序変更用のボタンを表示するレイアウト

	//コンポーネント
	private TextView ctg1NameText[]; //カテゴリ(大)の名前を表示
	private Button registButton;	//登録ボタン
	private Button returnButton;	//戻るボタン
	/**
	 * For n rows, upButton[0] and downButton[n-1] are never created and stay null.
	 */
	private Button upButton[];		//順序を上げるボタン
	private Button downButton[];	//順序を下げるボタン

	//コンポーネント情報
	private float scaled_density;
	/**
	 * Pixel sizes from getDimension, so they are passed to setTextSize with COMPLEX_UNIT_PX.
	 */
	private float font_xx_small_sp;
	private float font_x_small_sp;
	private float font_small_sp;
	private float font_medium_sp;
	private float font_large_sp;

    //DB管理
    private DBManeger dbManeger;

    //各種フラグ
    private boolean regist_flag;



	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Every array is sized to the fixed maximum up front, because the row count is not known
		// until loadData runs.
		ctg1_id = new int[MyConst.MAX_CTG1];
		ctg1_priority = new int[MyConst.MAX_CTG1];
		ctg1_name = new String[MyConst.MAX_CTG1];
		ctg1NameText = new TextView[MyConst.MAX_CTG1];
		upButton = new Button[MyConst.MAX_CTG1];
		downButton = new Button[MyConst.MAX_CTG1];

	    dbManeger = new DBManeger(this);

		// requestWindowFeature must come before setContentView, which runs later inside
		// makeScreen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//明示的にスリープにするまでスリープにしない設定

		//リソースからデータを取得
		getResData();
		// getResData and loadData must both finish before makeScreen, which reads scaled_density,
		// the font sizes, ctg1_num and the names.
		loadData();

		makeScreen();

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
    * Copies each row's _id, priority and name into position i, in the order the cursor returns
    * them.
    */
   private void loadData(){

	   Cursor cursor_ctg1 = dbManeger.findAllCtg1();
	   ctg1_num = cursor_ctg1.getCount();
	   // On an empty cursor ctg1_num is 0, so the loop below never reads a row.
	   cursor_ctg1.moveToFirst();

	   for(int i=0; i<ctg1_num; i++){
		   ctg1_id[i] = cursor_ctg1.getInt( cursor_ctg1.getColumnIndex( "_id" ) );
		   ctg1_priority[i] = cursor_ctg1.getInt( cursor_ctg1.getColumnIndex( "priority" ) );
		   ctg1_name[i] = cursor_ctg1.getString( cursor_ctg1.getColumnIndex( "name" ) );
		   cursor_ctg1.moveToNext();
	   }

	   cursor_ctg1.close();

   }

	/**
	 * Adds one horizontal row per category under main_layout: the name on the left, then a
	 * fixed-width block holding the arrow buttons.
	 */
	private void makeScreen(){
	    setContentView(R.layout.ctg1_order);

	    //各コンポーネントの初期化
	    mainLayout = (LinearLayout)findViewById(R.id.main_layout);
	    registButton = (Button)findViewById(R.id.regist_button);
        registButton.setOnClickListener(this);
	    returnButton = (Button)findViewById(R.id.return_button);
        returnButton.setOnClickListener(this);

        for(int i=0; i<ctg1_num; i++){

        	// innerLayout and buttonLayout are replaced on each pass, so after the loop these
        	// fields refer only to the last row.
        	innerLayout = new LinearLayout(this);
        	setLLParams(innerLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        	innerLayout.setOrientation(LinearLayout.HORIZONTAL);
        	innerLayout.setPadding( getResources().getDimensionPixelSize(R.dimen.padding_large_dp),
      		         		   	getResources().getDimensionPixelSize(R.dimen.padding_small_dp),
      		         		   	getResources().getDimensionPixelSize(R.dimen.padding_large_dp),
      		         		   	getResources().getDimensionPixelSize(R.dimen.padding_small_dp) );
        	innerLayout.setGravity(Gravity.CENTER);
        	innerLayout.setBackgroundResource(R.drawable.bg1);

        	buttonLayout = new LinearLayout(this);
        	// Width is 100 times scaledDensity, so at a scaledDensity of 2.0 the button block is
        	// 200 px wide.
        	setLLParams(buttonLayout, (int)(100*scaled_density), LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        	buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        	buttonLayout.setPadding( getResources().getDimensionPixelSize(R.dimen.padding_small_dp),
      		         		   	0,
      		         		   	getResources().getDimensionPixelSize(R.dimen.padding_small_dp),
      		         		   	0);
        	buttonLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        	if(i!=0){	//先頭以外なら、上移動のボタンを表示する
        		upButton[i] = new Button(this);
        		setLLParams(upButton[i], (int)(40*scaled_density), (int)(40*scaled_density), 0);
        		upButton[i].setOnClickListener(this);
        		upButton[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_small_sp);
        		upButton[i].setTextColor(getResources().getColor(R.color.button_text_color1));
        		upButton[i].setBackgroundResource(R.drawable.mybutton1);
        		upButton[i].setGravity(Gravity.CENTER);
        		upButton[i].setText("▲");

        		buttonLayout.addView( upButton[i] );
        	}

        	// With a single row neither condition holds, so that row shows no buttons.
        	if(i!=ctg1_num-1){	//末尾以外なら、下移動のボタンを表示する
	    		downButton[i] = new Button(this);
	    		setLLParams(downButton[i], (int)(40*scaled_density), (int)(40*scaled_density), 0);
	    		downButton[i].setOnClickListener(this);
	    		downButton[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_small_sp);
	    		downButton[i].setTextColor(getResources().getColor(R.color.button_text_color1));
	    		downButton[i].setBackgroundResource(R.drawable.mybutton1);
	    		downButton[i].setGravity(Gravity.CENTER);
	    		downButton[i].setText("▼");

        		buttonLayout.addView( downButton[i] );
        	}

        	ctg1NameText[i] = new TextView(this);
	    	// Weight 1 lets the name take whatever width the button block leaves.
	    	setLLParams(ctg1NameText[i], LinearLayout.LayoutParams.WRAP_CONTENT, (int)(50*scaled_density), 1);
	    	ctg1NameText[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_medium_sp);
	    	ctg1NameText[i].setTextColor(getResources().getColor(R.color.color1));
	    	ctg1NameText[i].setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL );
	    	ctg1NameText[i].setText(ctg1_name[i]);

	        innerLayout.addView(ctg1NameText[i]);
	        innerLayout.addView(buttonLayout);

	        mainLayout.addView(innerLayout);
        }

	}


	@Override
	public void onClick(View v) {

		// Registering keeps the activity open; only the return button finishes it.
		if (v == registButton) {
			BackgroundTask bt = new BackgroundTask(this, "処理中", "しばらくお待ち下さい");
			bt.execute();	//バックグランドで順序変更を実行

		} else if (v == returnButton) {
			//ただ戻る
			setResult( RESULT_OK );
			finish();

		} else{
			//クリックされた時の処理

			for(int i=0; i<ctg1_num; i++){

				// A null upButton[0] or downButton[n-1] never equals the clicked view, so i-1 and
				// i+1 stay inside 0..ctg1_num-1.
				if(v == upButton[i]){
					// Only ids and names move; ctg1_priority keeps its loaded order. For example,
					// with ids {5,8} pressing the up button on row 1 gives {8,5}, while the
					// priorities stay paired with positions 0 and 1.
					int swID = ctg1_id[i-1];
					ctg1_id[i-1] = ctg1_id[i];
					ctg1_id[i] = swID;
					String swName = ctg1_name[i-1];
					ctg1_name[i-1] = ctg1_name[i];
					ctg1_name[i] = swName;
					//表示も変更
					ctg1NameText[i-1].setText(ctg1_name[i-1]);
					ctg1NameText[i].setText(ctg1_name[i]);

				}else if(v == downButton[i]){
					int swID = ctg1_id[i+1];
					ctg1_id[i+1] = ctg1_id[i];
					ctg1_id[i] = swID;
					String swName = ctg1_name[i+1];
					ctg1_name[i+1] = ctg1_name[i];
					ctg1_name[i] = swName;
					//表示も変更
					ctg1NameText[i+1].setText(ctg1_name[i+1]);
					ctg1NameText[i].setText(ctg1_name[i]);

				}
			}
		}

	}


	private void showToast(String mg){
	    Toast.makeText(this, mg, Toast.LENGTH_SHORT).show();
	}

	//シンプルなダイアログ表示
	private void showSimpleDialog(String mg){

		// The OK listener does nothing, so the dialog only closes.
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setIcon(R.drawable.icon);
        ad.setTitle("確認");
        ad.setMessage(mg);
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface di, int which_button) {
            	//ボタンがクリックされたときに呼ばれる
            }


        });
        ad.create();
        ad.show();

	}


	/**
	 * Applies LinearLayout params, so every view passed in must be placed inside a LinearLayout.
	 */
	private void setLLParams(View view, int width, int height, float weight){
		view.setLayoutParams(new LinearLayout.LayoutParams(width, height, weight));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	}

    private void getResData(){
        DisplayMetrics Metrics = new DisplayMetrics() ;
        // Reads metrics of the default display at creation time; they are not re-read when the
        // configuration changes.
        getWindowManager().getDefaultDisplay().getMetrics(Metrics);

        // scaledDensity includes the user's font scale, so the dp-like sizes in makeScreen also
        // grow with larger system fonts.
        scaled_density = Metrics .scaledDensity;
        font_xx_small_sp = getResources().getDimension(R.dimen.font_xx_small_sp);
        font_x_small_sp = getResources().getDimension(R.dimen.font_x_small_sp);
        font_small_sp = getResources().getDimension(R.dimen.font_small_sp);
        font_medium_sp = getResources().getDimension(R.dimen.font_medium_sp);
        font_large_sp = getResources().getDimension(R.dimen.font_large_sp);

    }


	   //オプションメニューを作成する
	   @Override
	   public boolean onCreateOptionsMenu(Menu menu){
	       super.onCreateOptionsMenu(menu);

	       // Item ids 0 and 1 are the values switched on in onOptionsItemSelected.
	       MenuItem item1 = menu.add(0, 0, 0, "おすすめアプリ");
	       item1.setIcon(R.drawable.icon_app);
	       MenuItem item2 = menu.add(0, 1, 0, "ネット検索");
	       item2.setIcon(R.drawable.icon_search);

	       return true;
	   }

	   //オプションメニューのアイテムを選択されたときの処理
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item){
	    	switch(item.getItemId()){
	    	case 0:
	    	{
	    		// Opens the SDK's web view activity, with "pr_list" as the type extra.
	    		Intent intent = new Intent(this,WebViewActivity.class);
	    		intent.putExtra("type","pr_list");
	    		startActivity(intent);
	    	}
	    	break;
	    	case 1:
	    	{
	    		// ACTION_VIEW hands the address to whichever installed app handles web links.
	    		Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://smart-search.jp/?fr=YOUR_REFERRER_ID"));
				startActivity(intent);
	    	}
	    	break;

	    	default:
	    	break;
	    	}
	    	// Reports every item as handled, including ids other than 0 and 1.
	    	return true;
	    }



	    /**
	     * Inner class, so doInBackground reads the activity's arrays directly; a swap made while
	     * it runs could change what is saved.
	     */
	    public class BackgroundTask extends AsyncTask<Void, Integer, Boolean> {

	    	 private Context context = null;
	    	   private ProgressDialog dialog =  null;
	    	   private String title;
	    	   private String msg;

	    	   public BackgroundTask(Context context, String title, String msg) {
	    	      this.context = context;
	    	      this.title = title;
	    	      this.msg = msg;
	    	   }

	    	   @Override
	    	   protected void onPreExecute() {
	    	      // onPreExecute runs on the UI thread, so the spinner dialog is created and shown
	    	      // there before the database work starts.
	    	      dialog = new ProgressDialog(this.context);
	    	      dialog.setIndeterminate(true);
	    	      dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

	    	      dialog.setTitle(this.title);
	    	      dialog.setMessage(this.msg);
	    	      dialog.show();
	    	   }

	    	   @Override
	    	   protected Boolean doInBackground(Void... arg) {

	    	    //順序変更処理をする

	   		   regist_flag = dbManeger.changeCtg1Order(ctg1_num,
				     		   ctg1_id,
				     		   ctg1_priority,
				     		   ctg1_name);

	   		   // The result passed to onPostExecute is always true; success is instead carried by
	   		   // the activity's regist_flag.
	   		   return true;

	    	   }

	    	   @Override
	    	   protected void onPostExecute(Boolean result) {
	    	      // The spinner is dismissed before the outcome dialog is shown, so the two never
	    	      // overlap.
	    	      dialog.dismiss();
	    	      if(regist_flag == true){
	    	    	  showSimpleDialog("変更しました");

	    	      }else{
	    	    	  showSimpleDialog("失敗しました");
	    	      }

	    	   }
	  }





}
