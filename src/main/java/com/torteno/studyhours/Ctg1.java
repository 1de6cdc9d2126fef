/*
 * Lists the stored categories (rows of id, priority and name) and lets the user add, rename,
 * delete and reorder them. loadData copies the cursor into parallel arrays, setLayout builds one
 * row of views per entry, and showData fills in the names; resetLayout repeats these three steps
 * after each change. onClick finds the pressed button by comparing it with the stored button
 * objects, and it records the chosen row in regist_index or delete_index for the dialog callbacks
 * that run later. A confirmed delete runs in BackgroundTask, which removes the category, its logs
 * and its targets, then rebuilds the screen.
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
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.cayto.appc.sdk.android.WebViewActivity;

/**
 * Acts as the click listener for its three fixed buttons and for every per-row edit and delete
 * button it creates.
 */
public class Ctg1 extends Activity implements View.OnClickListener{

	// DB
	private DBManeger dbManeger;

	// データ系
	private int[] ctg1_id;
	/**
	 * Parallel to ctg1_id and ctg1_name, so slot i of all three describes the same row, in cursor
	 * order.
	 */
	private int[] ctg1_priority;
	private String[] ctg1_name;
	/**
	 * Number of valid slots in the data arrays; slots past it may still hold values from an
	 * earlier, longer load.
	 */
	private int ctg1_num;
	/**
	 * Highest priority seen by the last load, and a new entry is saved with last_priority+1. For
	 * example, priorities 1, 4 and 2 give 4, so the next entry gets 5. An empty table leaves 0, so
	 * the first entry gets 1.
	 */
	private int last_priority = 0;

	// レイアウト系(共通部分)
	private LinearLayout mainLayout;
	private LinearLayout innerLayout;
	private LinearLayout buttonLayout;
	private TextView Msg;
	private ImageView Logo;
	private Button registButton;
	private Button orderButton;
	private Button returnButton;

	// レイアウト系(個別部分)
	private TextView[] ctg1NameText;
	/**
	 * Slot i belongs to data slot i; onClick scans these arrays to turn a pressed button back into
	 * a row index.
	 */
	private Button[] updateButton;
	private Button[] deleteButton;

	// ダイアログ用
	private EditText ctg1Name;
	/**
	 * Either MyConst.NEW_CTG1 or the index of the row being edited; the save callback reads it
	 * after the dialog closes.
	 */
	private int regist_index;
	/**
	 * Set before the confirm dialog opens and read later by BackgroundTask.doInBackground.
	 */
	private int delete_index;

	// 縮尺率・フォントサイズ系
	private float scaled_density;
	/**
	 * Filled from getDimension, which returns pixels, so each setTextSize call passes
	 * COMPLEX_UNIT_PX.
	 */
	private float font_xx_small_sp;
	private float font_x_small_sp;
	private float font_small_sp;
	private float font_medium_sp;
	private float font_large_sp;

	//---------------------------------------------------------------
	// 生成時
	//---------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* ブロックサイズ */
		// Every per-row array holds 30 entries, the same cap onClick checks before adding, so
		// loadData expects at most 30 rows in the table.
		ctg1_id = new int[MyConst.MAX_CTG1];
		ctg1_priority = new int[MyConst.MAX_CTG1];
		ctg1_name = new String[MyConst.MAX_CTG1];
		ctg1NameText = new TextView[MyConst.MAX_CTG1];
		updateButton = new Button[MyConst.MAX_CTG1];
		deleteButton = new Button[MyConst.MAX_CTG1];

		/* db */
		dbManeger = new DBManeger(Ctg1.this);

		/* スリープさせない */
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature has to run before setContentView, which initLayout calls further
		// down.
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// データ読み込み
		getResData();
		// getResData must run before setLayout, which reads scaled_density and the font sizes.
		// loadData must also come first, because the row count decides what gets built.
		loadData();

		// レイアウト生成
		initLayout();
		// setLayout needs the views that initLayout looked up, and showData writes into the text
		// views that setLayout created.
		setLayout();
		showData();
	}

	//---------------------------------------------------------------
	// オーバーライド
	//---------------------------------------------------------------
	@Override
	public void onPause() {super.onPause();}
	@Override
	public void onResume() {super.onResume();}
	@Override
	public void onDestroy() {super.onDestroy();}

	//---------------------------------------------------------------
	// データをセットする
	//---------------------------------------------------------------
	private void loadData(){
		// Cleared so a reload after a delete does not keep the maximum of a row that no longer
		// exists.
		last_priority = 0;
		Cursor cursor_ctg1 = dbManeger.findAllCtg1();
		ctg1_num = cursor_ctg1.getCount();

		// On an empty cursor this returns false, but the loop does not run because ctg1_num is 0.
		cursor_ctg1.moveToFirst();
		for(int i=0;i<ctg1_num;i++){
			// Column indices are looked up by name, so the column order of the query does not
			// matter.
			ctg1_id[i] = cursor_ctg1.getInt(cursor_ctg1.getColumnIndex("_id"));
			ctg1_priority[i] = cursor_ctg1.getInt(cursor_ctg1.getColumnIndex("priority"));
			ctg1_name[i] = cursor_ctg1.getString(cursor_ctg1.getColumnIndex("name"));
			if(ctg1_priority[i]>last_priority){last_priority=ctg1_priority[i];}
			cursor_ctg1.moveToNext();
		}
		// The arrays hold copies of the values, so the cursor can be closed once they are read.
		cursor_ctg1.close();
	}

	//---------------------------------------------------------------
	// 端末のリソースからセットする
	//---------------------------------------------------------------
	private void getResData(){

		/* 縮尺率 */
		DisplayMetrics Metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(Metrics);
		// Used to scale fixed sizes to pixels: at scaledDensity 2.0 a row is 50*2=100 px tall and
		// a button is 80*2=160 px wide.
		scaled_density = Metrics.scaledDensity;

		/* フォントサイズ */
		font_xx_small_sp = getResources().getDimension(R.dimen.font_xx_small_sp);
		font_x_small_sp = getResources().getDimension(R.dimen.font_x_small_sp);
		font_small_sp = getResources().getDimension(R.dimen.font_small_sp);
		font_medium_sp = getResources().getDimension(R.dimen.font_medium_sp);
		font_large_sp = getResources().getDimension(R.dimen.font_large_sp);
	}

	//---------------------------------------------------------------
	// レイアウトを初期化
	//---------------------------------------------------------------
	private void initLayout(){

		// Runs only from onCreate; later rebuilds go through setLayout and reuse the views found
		// here.
		setContentView(R.layout.ctg1);

		// レイアウト初期化
		mainLayout = (LinearLayout)findViewById(R.id.main_layout);
		registButton = (Button)findViewById(R.id.regist_button);
		registButton.setOnClickListener(this);
		returnButton = (Button)findViewById(R.id.return_button);
		returnButton.setOnClickListener(this);
		orderButton = (Button)findViewById(R.id.order_button);
		orderButton.setOnClickListener(this);

	}

	//---------------------------------------------------------------
	// レイアウト設定
	//---------------------------------------------------------------
	private void setLayout(){

		// Rebuilds from scratch, so rows for deleted entries disappear and no duplicates remain.
		mainLayout.removeAllViews();

		// 順序設定ボタン
		if(ctg1_num==0 || ctg1_num==1){
			orderButton.setVisibility(View.GONE);
		}else{
			orderButton.setVisibility(View.VISIBLE);
		}

		// 登録データが０件の時
		if(ctg1_num==0){
			// Msg is created only in this branch, and showData sets its text under the same
			// ctg1_num==0 test.
			Msg = new TextView(Ctg1.this);
			setLLParams(Msg,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,0f);
			Msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_small_sp);
			Msg.setTextColor(getResources().getColor(R.color.color1));
			Msg.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			mainLayout.addView(Msg);
		}else{

			for(int i=0;i<ctg1_num;i++){

				// メインレイアウト
				innerLayout = new LinearLayout(Ctg1.this);
				setLLParams(innerLayout,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,0f);
				innerLayout.setOrientation(LinearLayout.HORIZONTAL);
				innerLayout.setPadding(
						getResources().getDimensionPixelSize(R.dimen.padding_large_dp),
						getResources().getDimensionPixelSize(R.dimen.padding_small_dp),
						getResources().getDimensionPixelSize(R.dimen.padding_large_dp),
						getResources().getDimensionPixelSize(R.dimen.padding_small_dp)
				);
				innerLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				innerLayout.setBackgroundResource(R.drawable.bg1);

				// 科目名
				ctg1NameText[i] = new TextView(Ctg1.this);
				// Weight 1.0 lets the name take the width left over after the fixed-width button
				// column.
				setLLParams(ctg1NameText[i],ViewGroup.LayoutParams.WRAP_CONTENT,(int)(50*scaled_density),1.0f);
				ctg1NameText[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_medium_sp);
				ctg1NameText[i].setTextColor(getResources().getColor(R.color.color1));
				ctg1NameText[i].setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				// Left blank here; showData fills in the name right after.
				ctg1NameText[i].setText("");

				// ボタンレイアウト
				buttonLayout = new LinearLayout(Ctg1.this);
				setLLParams(buttonLayout,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0.0f);
				buttonLayout.setOrientation(LinearLayout.VERTICAL);
				buttonLayout.setPadding(
						getResources().getDimensionPixelSize(R.dimen.padding_small_dp),
						0,
						getResources().getDimensionPixelSize(R.dimen.padding_small_dp),
						0
				);
				buttonLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

				// 編集ボタン
				updateButton[i] = new Button(Ctg1.this);
				setLLParams(updateButton[i],(int)(80*scaled_density),ViewGroup.LayoutParams.WRAP_CONTENT,0.0f);
				updateButton[i].setOnClickListener(this);
				updateButton[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_x_small_sp);
				updateButton[i].setTextColor(getResources().getColor(R.color.button_text_color1));
				updateButton[i].setBackgroundResource(R.drawable.mybutton1);
				updateButton[i].setGravity(Gravity.CENTER);
				updateButton[i].setText("編集");

				// 消去ボタン
				deleteButton[i] = new Button(Ctg1.this);
				setLLParams(deleteButton[i],(int)(80*scaled_density),ViewGroup.LayoutParams.WRAP_CONTENT,0.0f);
				deleteButton[i].setOnClickListener(this);
				deleteButton[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_x_small_sp);
				deleteButton[i].setTextColor(getResources().getColor(R.color.button_text_color1));
				deleteButton[i].setBackgroundResource(R.drawable.mybutton1);
				deleteButton[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				deleteButton[i].setText("消去");

				buttonLayout.addView(updateButton[i]);
				buttonLayout.addView(deleteButton[i]);

				innerLayout.addView(ctg1NameText[i]);
				innerLayout.addView(buttonLayout);
				mainLayout.addView(innerLayout);
			}
		}
	}

	//---------------------------------------------------------------
	// 各種データをセット
	//---------------------------------------------------------------
	private void showData(){

		// 登録データが０件の時
		if(ctg1_num==0){
			// Msg exists only when setLayout took its empty branch, which uses the same condition.
			Msg.setText("科目が登録されていません");
		}

		for(int i=0;i<ctg1_num;i++){
			ctg1NameText[i].setText(ctg1_name[i]);
		}
	}

	//---------------------------------------------------------------
	// OnClickListener
	//---------------------------------------------------------------
	@Override
	public void onClick(View v) {
		// Views are matched by identity against the stored references.
		if(v == registButton){
			// The cap matches the array size set in onCreate.
			if(ctg1_num<MyConst.MAX_CTG1){
				// NEW_CTG1 marks a new entry for registCtg1; any other value is the row being edited.
				regist_index = MyConst.NEW_CTG1;
				registCtg1();
			}else{
				showToast("最大30科目です");
			}
		}else if(v == orderButton){
			Intent intent = new Intent(Ctg1.this,Ctg1Order.class);
			// onActivityResult reloads on RESULT_OK for any request code, not only this one.
			startActivityForResult(intent,MyConst.INTENT_CTG1_ORDER);
		}else if(v == returnButton){
			// RESULT_OK tells the activity that started this one that categories may have changed.
			setResult(RESULT_OK);
			finish();
		}else{
			// 編集と消去
			for(int i=0;i<ctg1_num;i++){
				// A button can match only one index, so at most one edit dialog or one confirm
				// dialog opens per click.
				if(v == updateButton[i]){
					regist_index = i;
					registCtg1();
				}else if(v == deleteButton[i]){
					// 確認メッセージを出す
					delete_index = i;
				    // delete_index is stored before the dialog opens, so the confirm callback and
				    // the task read the row chosen here.
				    AlertDialog.Builder ad = new AlertDialog.Builder(Ctg1.this);
				    ad.setIcon(R.drawable.icon);
				    ad.setTitle("確認");
				    // Warns that every target setting and all study history for this name will be
				    // erased along with it.
				    ad.setMessage("『"+ctg1_name[i]+"』に関する目標設定＆勉強履歴データが全て消去されますが、よろしいですか？");
				    ad.setPositiveButton("消去", new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface di, int which_button) {
				    	   // 消去中は処理中表示する
				    	   BackgroundTask task = new BackgroundTask(Ctg1.this,"データ消去中","しばらくお待ち下さい");
				    	   task.execute();

				       }
				    });
				    ad.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface di, int which_button) {
				    	   // AlertDialog closes itself on a button press, so cancelling needs no
				    	   // further action.
				    	   return;
				       }
				    });
				    ad.create();
				    ad.show();
				}
			}
		}
	}

	//---------------------------------------------------------------
	// レイアウトを再設定
	//---------------------------------------------------------------
	private void resetLayout(){
		// Used after a save, after a successful reorder and after a delete; each time it reloads
		// from the database before rebuilding the views.
		loadData();
		setLayout();
		showData();
	}

	//---------------------------------------------------------------
	// データ登録（編集可）
	//---------------------------------------------------------------
	private void registCtg1(){

	    // テキスト編集Viewをレイアウトから生成
	    View updateView = LayoutInflater.from(Ctg1.this).inflate(R.layout.regist_ctg1, null);

	    // ダイアログと編集Viewをセット
	    AlertDialog.Builder ad = new AlertDialog.Builder(Ctg1.this);
	    ad.setIcon(R.drawable.icon);
	    ad.setTitle("科目登録");
	    ad.setView(updateView);

	    // 編集Viewへの入力
	    ctg1Name = (EditText) updateView.findViewById(R.id.name);

	    // Dataをセットする
	    if(regist_index==MyConst.NEW_CTG1){
	    	// A new entry starts blank, while an edit starts from the current name of the chosen
	    	// row.
	    	ctg1Name.setText("", TextView.BufferType.NORMAL);
	    }else{
	    	ctg1Name.setText(ctg1_name[regist_index], TextView.BufferType.NORMAL);
	    }

	    ad.setMessage("登録名を入力して『保存』をクリックして下さい");
	    // OKボタン
	    ad.setPositiveButton("保存", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
				// Only an empty string is rejected; a name made of spaces is saved.
				if("".equals(ctg1Name.getText().toString())){
					showToast("登録名が入力されていません");
				}else{
					//DBへ格納
					if(regist_index==MyConst.NEW_CTG1){
						try{
							// Appends the entry after the current highest priority. If the storage
							// is full, insertCtg1 throws SQLiteFullException and the toast reports
							// it; the screen is still reloaded afterwards.
							dbManeger.insertCtg1(last_priority+1, ctg1Name.getText().toString());
							showToast("新規に登録しました");
						}catch (SQLiteFullException e) {showToast("容量オーバーのため保存できません");}
					}else{
						// An edit keeps the row's id and priority and changes only the name.
						dbManeger.updateCtg1(ctg1_id[regist_index], ctg1_priority[regist_index], ctg1Name.getText().toString());
						showToast("更新しました");
					}
					// 再表示
					resetLayout();
				}
	        }
	    });

	    // NGボタン
	    ad.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	return;
	        }
	    });

	    ad.create();
	    ad.show();
	}

	//---------------------------------------------------------------
	// ショートメッセージ
	//---------------------------------------------------------------
	private void showToast(String mg){
		// Shared by all status messages on this screen.
		Toast.makeText(Ctg1.this,mg,Toast.LENGTH_SHORT).show();

	}

	//---------------------------------------------------------------
	// ActivityResult
	//---------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Reloads for any request code whenever the result is RESULT_OK.
		if(resultCode == RESULT_OK){
			resetLayout();
		};
	}

	//---------------------------------------------------------------
	// LayoutParams
	//---------------------------------------------------------------
	private void setLLParams(View view,int width,int height,float weight){
		// Every view here sits inside a LinearLayout, so LinearLayout.LayoutParams is used, which
		// also carries the weight.
		view.setLayoutParams(new LinearLayout.LayoutParams(width,height,weight));
	}

	//---------------------------------------------------------------
	// 画面回転時に呼び出される
	//---------------------------------------------------------------
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	//---------------------------------------------------------------
	// メニュー
	//---------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 0 and 1 match the cases in onOptionsItemSelected.
		menu.add(0, 0, 0, "おすすめアプリ").setIcon(R.drawable.icon_app);
		menu.add(0, 1, 0, "ネット検索").setIcon(R.drawable.icon_search);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()){
	    case 0:
			// Opens the imported WebViewActivity with the extra type set to pr_list.
			Intent intent = new Intent(Ctg1.this, WebViewActivity.class);
			intent.putExtra("type", "pr_list");
			startActivity(intent);
	        break;
	    case 1:
	    	// ACTION_VIEW with a web URI hands the search page to whatever app handles links.
	    	Intent web_intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://smart-search.jp/?fr=REFERRER_ID"));
			startActivity(web_intent);
	    	break;
	    }
	    // Returns true even for ids not handled by the switch.
	    return true;
	}

	// 非同期処理
	public class BackgroundTask extends AsyncTask<Void, Integer, Boolean> {

		/**
		 * Works as an inner class so doInBackground can read dbManeger, ctg1_id and delete_index
		 * from the activity.
		 */
		private Context context = null;
		private ProgressDialog dialog = null;
		private String title;
		private String msg;

		public BackgroundTask(Context context, String title, String msg) {
			this.context = context;
			this.title = title;
			this.msg = msg;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the spinner is showing while the
			// rows are deleted.
			this.dialog = new ProgressDialog(this.context);
			this.dialog.setIndeterminate(true);
			this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.dialog.setTitle(title);
			this.dialog.setMessage(msg);
			this.dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// ctg1の大分類を削除
	    	dbManeger.deleteCtg1(ctg1_id[delete_index]);
	    	// そのctg1に関するlogを削除
	    	dbManeger.deleteLogByCtg1(ctg1_id[delete_index]);
	    	// ctg1に関するtargetを削除
	    	dbManeger.deleteTargetByCtg1(ctg1_id[delete_index]);
	    	// Always true; onPostExecute does not read the result.
	    	return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread after the deletes; resetLayout reloads from the database, so
			// the removed row no longer shows.
			this.dialog.dismiss();
			resetLayout();
		}

	}

}
