/*
 * Runs the top screen that lists the saved log books from dbManeger and routes every button tap to
 * another screen, a dialog or an outside app. onCreate seeds default categories, reads all book
 * rows into the parallel book_* arrays, then builds one row of views per book, with view index i
 * matching array index i. onClick maps the tapped view back to that index. Add, rename and delete
 * all go through the database and then resetLayout, which reloads the arrays and rebuilds the
 * rows. The regist_index and delete_index fields carry the chosen row from the tap to the dialog
 * or background task that acts on it later.
 */
package com.torteno.studyhours;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import jp.beyond.bead.Bead;
import jp.co.cayto.appc.sdk.android.WebViewActivity;
import jp.gmo_mobile.shortcut_icon_check.ShortcutIconCheck;

/**
 * Implements View.OnClickListener itself, so every button in the layout and every generated row
 * button shares one onClick that tells them apart by object identity.
 */
public class Top extends Activity implements View.OnClickListener {

	private DBManeger dbManeger;       	//アプリ用データベース
	
	/**
	 * Count of rows loaded by loadData. It bounds every loop over the book_* and per-row button
	 * arrays, so entries beyond it are stale or null.
	 */
	private int book_num;	// 管理簿の数
	/**
	 * Parallel to book_priority and book_name, where index i holds the database _id of the book
	 * shown in row i. It is passed to StudyCalendar, updateBook and the delete calls.
	 */
	private int[] book_id;
	private int[] book_priority;
	private String[] book_name;
	private Button[] selectButton;
	private Button[] updateButton;
	private Button[] deleteButton;
	private ImageButton[] menuButton;
	private ImageButton[] toolButton;
	private ImageButton[] groupButton;

	private EditText bookName;
	
	
	/**
	 * Either MyConst.NEW_BOOK or a row index. registBook and its save listener read it to decide
	 * between insertBook and updateBook.
	 */
	private int regist_index;  // regist_index=-1：新規登録
	/**
	 * Set when a row's delete button is tapped and read later by BackgroundTask.doInBackground,
	 * after the user confirms in the dialog.
	 */
	private int delete_index;
	/**
	 * Highest priority found by loadData, or 0 when there are no books. A new book is saved with
	 * this value plus one.
	 */
	private int last_priority = 0;
	
	/**
	 * Multiplies fixed sizes into pixels for the update and delete buttons.
	 */
	private float scaled_density;  // ∵ 画面幅設定 = DIP*density = PX
	private float font_xx_small_sp;
	private float font_x_small_sp;
	private float font_small_sp;
	private float font_medium_sp;
	private float font_large_sp;
	
	private LinearLayout mainLayout;  // 表示領域
	private LinearLayout innerLayout;
	private LinearLayout buttonLayout;

	private TextView Msg;
	private ImageView Logo;
	
    /**
     * The order of calls matters here. requestWindowFeature must run before setContentView inside
     * initLayout. getResData must run before setLayout uses the font sizes. loadData must set
     * book_num before setLayout builds rows. setLayout must create Msg before showData touches it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
       	// The arrays are sized once to MyConst.MAX_BOOK and reused on every reload.
       	book_id = new int[MyConst.MAX_BOOK];
       	book_priority = new int[MyConst.MAX_BOOK];
       	book_name = new String[MyConst.MAX_BOOK];
       	selectButton = new Button[MyConst.MAX_BOOK];
        updateButton = new Button[MyConst.MAX_BOOK];
        deleteButton = new Button[MyConst.MAX_BOOK];
        // Only the first two toolButton slots and the first three groupButton slots are filled by
        // initLayout, so the rest stay null and can never equal a tapped view.
        menuButton = new ImageButton[5];
        toolButton = new ImageButton[5];
        groupButton = new ImageButton[5];        
    	
        dbManeger = new DBManeger(this);
    	
    	// タイトルを非表示
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	// 画面を常にON
    	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
    	getResData();    // リソースファイルからデータ取得
    	defaultSetting();  // ∵ 大分類・小分類の登録なしの場合
       	loadData();
       	initLayout();
       	setLayout();
    	showData();
    	showGMO();
        getBeadAd();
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
        // Pairs with the Bead.requestAd call made from getBeadAd during onCreate.
        Bead.endAd();//　Bead広告終了
    }

    /**
     * Seeds each category table only when it is empty, using the list position as the first
     * argument. A table that already has any row is left alone.
     */
    private void defaultSetting() {
    	// 大分類登録済か
    	Cursor cursor = dbManeger.findAllCtg1();
    	if (cursor.getCount() == 0) {
    		for (int i=0;i<MyConst.DEFAULT_CTG1.length;i++) {
  		    	try {
  		    		// A full database aborts only the current insert and shows a toast, and the
  		    		// loop still tries the remaining defaults.
  		    		dbManeger.insertCtg1(i, MyConst.DEFAULT_CTG1[i]);
  		    	} catch (SQLiteFullException e) {
  		    		showToast("容量オーバー");
  		    	}
  		    }
  	    }
    	cursor.close();
    	// 小分類登録済か
    	cursor = dbManeger.findAllCtg2();
    	if (cursor.getCount() == 0) {
    		for (int i=0;i<MyConst.DEFAULT_CTG2.length;i++) {
  		    	try {
  		    		dbManeger.insertCtg2(i, MyConst.DEFAULT_CTG2[i]);
  		    	} catch (SQLiteFullException e) {
  		    		showToast("容量オーバー");
  		    	}
  		    }
  	    }
    	cursor.close();
    }
    
    /**
     * Copies every book row into the arrays in the order the cursor returns them, which becomes
     * the on-screen row order. For example, rows with priorities 1, 3 and 2 leave last_priority at
     * 3, so the next new book gets 4.
     */
    private void loadData() {
   		// Reset first so that a reload after a delete can lower the maximum.
   		last_priority = 0;
	    Cursor cursor_book = dbManeger.findAllBook();
    	book_num = cursor_book.getCount();    // 管理簿数を取得
       	// With zero rows, moveToFirst returns false and the loop body never runs, so book_num
       	// stays 0 and nothing is read.
       	cursor_book.moveToFirst();
    	for (int i=0;i<book_num;i++) {
    		book_id[i] = cursor_book.getInt(cursor_book.getColumnIndex("_id"));
    		book_priority[i] = cursor_book.getInt(cursor_book.getColumnIndex("priority"));
    		book_name[i] = cursor_book.getString(cursor_book.getColumnIndex("name"));
    		if (book_priority[i] > last_priority) {
    			last_priority = book_priority[i];
    		}
    		cursor_book.moveToNext();
    	}
    	cursor_book.close();
    }
    
    /**
     * getDimension returns values already converted to pixels for this display, which is why every
     * setTextSize call later uses COMPLEX_UNIT_PX.
     */
    private void getResData() {
    	// ∵ 画面幅設定 = DIP*scaled_density = PX
    	DisplayMetrics Metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(Metrics);
    	scaled_density = Metrics.scaledDensity;
        font_xx_small_sp = getResources().getDimension(R.dimen.font_xx_small_sp);
        font_x_small_sp = getResources().getDimension(R.dimen.font_x_small_sp);
        font_small_sp = getResources().getDimension(R.dimen.font_small_sp);
        font_medium_sp = getResources().getDimension(R.dimen.font_medium_sp);
        font_large_sp = getResources().getDimension(R.dimen.font_large_sp); 
    }

    /**
     * Looks up buttons by the resource names menu_button0 to menu_button4, tool_button0 to
     * tool_button1 and group_button0 to group_button2. The top layout must define each of these
     * ids, or findViewById returns null and setOnClickListener throws.
     */
    private void initLayout() {
        setContentView(R.layout.top);
    	
    	mainLayout = (LinearLayout)findViewById(R.id.main_layout);
        Logo = (ImageView)findViewById(R.id.logo);
        
        for (int i=0;i<5;i++) {
	    	int resId = getResources().getIdentifier("menu_button"+String.valueOf(i), "id", getPackageName());
	    	menuButton[i] = (ImageButton) findViewById(resId);
	    	menuButton[i].setOnClickListener(this);
        }
        for (int i=0;i<2;i++) {
	    	int resId = getResources().getIdentifier("tool_button"+String.valueOf(i), "id", getPackageName());
	    	toolButton[i] = (ImageButton) findViewById(resId);
	    	toolButton[i].setOnClickListener(this);
        }
        for (int i=0;i<3;i++) {
	    	int resId = getResources().getIdentifier("group_button"+String.valueOf(i), "id", getPackageName());
	    	groupButton[i] = (ImageButton) findViewById(resId);
	    	groupButton[i].setOnClickListener(this);
        }
        
	    // Fades the logo in from fully transparent to fully opaque over 2000 ms each time the
	    // layout is inflated.
	    AnimationSet animation = new AnimationSet(true);
	    animation.addAnimation (new AlphaAnimation(0.0f, 1.0f));
	    animation.setDuration(2000);
	    Logo.startAnimation(animation);
    }
    
    /**
     * Rebuilds the dynamic part of the screen from book_num. removeAllViews clears the previous
     * rows and message, so repeated calls from resetLayout do not stack duplicates.
     */
    private void setLayout() {
        mainLayout.removeAllViews();
        
        // A fresh message view is created on every rebuild, because the old one was removed
        // together with the rows.
        Msg = new TextView (this);
        setLLParams(Msg,LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,0.0f);  // 上部に配置
        Msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_small_sp);
        Msg.setTextColor(getResources().getColor(R.color.color1));
        Msg.setGravity(Gravity.CENTER);
        mainLayout.addView(Msg);
		
		// Each row puts a wide select button, with weight 1 so it fills the leftover width, beside
		// a vertical column holding the update and delete buttons. All three are stored at index i
		// so onClick can recover the row.
		for (int i=0;i<book_num;i++) {
	    	// 外枠
	    	innerLayout = new LinearLayout (this);
	        setLLParams(innerLayout,LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,0.0f);
	        innerLayout.setOrientation(LinearLayout.HORIZONTAL);  // 水平
	        innerLayout.setPadding(  getResources().getDimensionPixelSize(R.dimen.padding_large_dp)
	        		               , getResources().getDimensionPixelSize(R.dimen.padding_small_dp)
	        		               , getResources().getDimensionPixelSize(R.dimen.padding_large_dp)
	        		               , getResources().getDimensionPixelSize(R.dimen.padding_small_dp));
	        innerLayout.setGravity(Gravity.CENTER);  // 各ボタンを中央に配置
	        // 詳細画面移動ボタン（共通）
	        selectButton[i] = new Button (this);
	        setLLParams(selectButton[i],LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.FILL_PARENT,1.0f);  // 幅縮小、高さ最大
	        selectButton[i].setOnClickListener(this);
	        selectButton[i].setBackgroundResource(R.drawable.mybutton1);
	        selectButton[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_medium_sp);
	        selectButton[i].setTextColor(getResources().getColor(R.color.button_text_color1));
	        selectButton[i].setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
	        // Left empty here and filled with the book name by showData.
	        selectButton[i].setText("");
	        // 右ボタン外枠
	        buttonLayout = new LinearLayout (this);
	        setLLParams(buttonLayout,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,0.0f);
	        buttonLayout.setOrientation(LinearLayout.VERTICAL);  // 垂直
	        buttonLayout.setPadding(  getResources().getDimensionPixelSize(R.dimen.padding_small_dp)
	        		                , 0
	        		                , getResources().getDimensionPixelSize(R.dimen.padding_small_dp)
	        		                , 0);
	        buttonLayout.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
	        // 変更ボタン
	        updateButton[i] = new Button (this);
	        // 50 by 30 scaled units, so with scaled_density 2.0 each small button is 100 by 60
	        // pixels.
	        setLLParams(updateButton[i],(int)(50*scaled_density),(int)(30*scaled_density),0.0f);  // 幅横、高さ横長
	        updateButton[i].setOnClickListener(this);
	        updateButton[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_x_small_sp);
	        updateButton[i].setTextColor(getResources().getColor(R.color.button_text_color1));
	        updateButton[i].setBackgroundResource(R.drawable.mybutton1);
	        updateButton[i].setGravity(Gravity.CENTER);
	        updateButton[i].setText("変更");
	        // 消去ボタン
	        deleteButton[i] = new Button (this);
	        setLLParams(deleteButton[i],(int)(50*scaled_density),(int)(30*scaled_density),0.0f);  // 幅横、高さ横長
	        deleteButton[i].setOnClickListener(this);
	        deleteButton[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_x_small_sp);
	        deleteButton[i].setTextColor(getResources().getColor(R.color.button_text_color1));
	        deleteButton[i].setBackgroundResource(R.drawable.mybutton1);
	        deleteButton[i].setGravity(Gravity.CENTER);
	        deleteButton[i].setText("消去");
	        //レイアウト順位
	        buttonLayout.addView(updateButton[i]);
	        buttonLayout.addView(deleteButton[i]);
	        innerLayout.addView(selectButton[i]);
	        innerLayout.addView(buttonLayout);
	        mainLayout.addView(innerLayout);
		}
    }
    
	/**
	 * Shows the prompt to create a first book only when the list is empty, and otherwise hides it
	 * with GONE so it takes no space.
	 */
	private void showData() {
		if (book_num == 0) {
        	Msg.setVisibility(View.VISIBLE);
        	Msg.setText("最初に管理簿を作成して下さい");	
        } else {
        	Msg.setVisibility(View.GONE);
        }
		
		for (int i=0;i<book_num;i++) {
			selectButton[i].setText(book_name[i]);
    	}
    }
    
  	/**
  	 * Checks the fixed buttons first, then loops over the rows. Within a row, one branch handles
  	 * select (open the calendar), one handles update (rename) and one handles delete (confirm,
  	 * then remove).
  	 */
  	public void onClick(View view) {
  		if (view == menuButton[0]) {
  			// テストカウンター
  	    	Intent intent = new Intent(this, Counter.class);
  	    	startActivityForResult(intent, MyConst.INTENT_COUNTER);
  	    } else if (view == menuButton[1]) {
  	    	// テストタイマー
  	    	Intent intent = new Intent(this, TestTimerStart.class);
  	    	startActivityForResult(intent, MyConst.INTENT_TEST_TIMER_START);
  	    } else if (view == menuButton[2]) {
  	    	// スマートカードのインストールを確認⇒ありならスマートカード起動
  	    	// 　　　　　　　　　　　　　　　　　　⇒　なしならストアへ移動
  	    	PackageManager packageManager = this.getPackageManager();
  	 	
  	  		// getApplicationInfo throws NameNotFoundException when the target package is not
  	  		// installed. In that case the catch branch opens its store page instead of launching
  	  		// it.
  	  		try {
  	  		  packageManager.getApplicationInfo("com.torteno.smartcard", 0);
  	  		  Intent intent = new Intent();
  	  		  intent.setAction(android.content.Intent.ACTION_MAIN);
  	  		  intent.setClassName("com.torteno.smartcard", "com.torteno.smartcard.SmartCard");
  	  		  // NEW_TASK starts the other app in its own task rather than on top of this one.
  	  		  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  	  		  startActivity(intent);  // スマートカードを起動する
  	  		} catch (PackageManager.NameNotFoundException e) {
  	  			Intent intent = new Intent(android.content.Intent.ACTION_VIEW); 
  	  			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.torteno.smartcard"));    // インストール先
  	  			startActivity(intent);  // ストアのインストールページを開く
  	  		}
  	    } else if (view == menuButton[3]) {
  	    	// 友だちに教える
  	    	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
  			intent.setType("text/plain");
  			intent.putExtra(Intent.EXTRA_TEXT,"オススメAndroidアプリ\n【勉強じかん管理簿】\nhttps://play.google.com/store/apps/details?id=com.torteno.studyhours"); 
  			// createChooser lets the user pick any app that accepts plain text. The catch turns a
  			// missing handler into a toast instead of a crash.
  			try {
  				startActivity(Intent.createChooser(intent, "友達に教える"));
  			} catch (android.content.ActivityNotFoundException ex) {
  				showToast("使用可能なアプリがありません");
  			}
  	    	
  	    } else if (view == menuButton[4]) {
  	    	// バックアップ/復元
  	    	Intent intent = new Intent(this, BackUp.class);
  	    	startActivityForResult(intent, MyConst.INTENT_BACK_UP);
  	    } else if (view == toolButton[0]) {
  			// パートナーサイト  AppC
  			Intent intent = new Intent(this, WebViewActivity.class);  // AppC
  		    intent.putExtra("type", "pr_list");  // AppC パートナー広告一覧 起動
  		    startActivity(intent);	
  	    } else if (view == toolButton[1]) {
  	    	// 検索ブラウザ
 			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://smart-search.jp/?fr=graceful"));
 			startActivity(intent);
 		} else if (view == groupButton[0]) {
  	    	// 新規登録
  	    	if (book_num < MyConst.MAX_BOOK) {  // 現在数：5未満
  	    		regist_index = MyConst.NEW_BOOK;
  	    		registBook();
  	    	}
  	    	else {
  	    		showToast("最大5冊です");
  	    	}
  	    } else if (view == groupButton[1]) {
  	    	// 大分類編集
  	    	Intent intent = new Intent(this, Ctg1.class);
  	    	startActivityForResult(intent, MyConst.INTENT_CTG1);
  	    } else if (view == groupButton[2]) {
  	    	// 小分類編集
  	    	Intent intent = new Intent(this, Ctg2.class);
  	    	startActivityForResult(intent, MyConst.INTENT_CTG2);
  	    } else {
  	    	// 各カレンダーへ  ＜＜各ボタンから
  			for (int i=0;i<book_num;i++) {
  				if (view == selectButton[i]) {
  					// 科目、カテゴリーが登録されているかの確認
  					Cursor cursor = dbManeger.findAllCtg1();
  					int cont1 = cursor.getCount();  // 現在の大分類数を取得
  					cursor.close();
  					cursor = dbManeger.findAllCtg2();
  					int cont2 = cursor.getCount();  // 現在の小分類数を取得
  					cursor.close();  		
  					// 未登録⇒警告Toast   登録済⇒次ステップへ
  					if (cont1 == 0 || cont2 == 0) {
  						showToast("科目又はカテゴリーが登録されていません");
  					} else {
  						Intent intent = new Intent(this, StudyCalendar.class);
  						// The calendar screen receives the database _id under the key BOOK_ID, not
  						// the row index.
  						intent.putExtra("BOOK_ID", book_id[i]);
  						startActivityForResult(intent, MyConst.INTENT_STUDYCALENDAR);
  					}
  	    		}  else if (view == updateButton[i]) {
  	    			regist_index = i;
  	    			registBook();
  	    		}  else if (view == deleteButton[i]) {
  	    			// Stored before the dialog is shown because the confirm listener runs later
  	    			// and receives no row index itself.
  	    			delete_index = i;
  	    			final AlertDialog.Builder ad = new AlertDialog.Builder(this);
  	    			ad.setIcon(R.drawable.icon);
  	    			ad.setTitle("確認");
  	    			ad.setMessage(book_name[i] + "を消去します");
  	    			ad.setPositiveButton("消去", new DialogInterface.OnClickListener() {
  	    				public void onClick(DialogInterface di, int which_button) {
  	    					// The delete runs in a background task so the UI thread can show a
  	    					// spinner while both delete calls run.
  	    					BackgroundTask task = new BackgroundTask(Top.this,"データ消去中","しばらくお待ち下さい");
							task.execute();
  	    				}
  	                });
  	                ad.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
  	                    public void onClick(DialogInterface di, int which_button) {
  	                    }
  	                });
  	    	        ad.create();
  	    	        ad.show(); 
  	    		} 
  			}
  		}
  	}
  	
	// キャンセルしない場合の消去中の画面
    public class BackgroundTask extends AsyncTask<Void, Integer, Boolean> {
    	/**
    	 * The constructor stores the Context so onPreExecute can build the ProgressDialog on the
    	 * UI thread.
    	 */
    	private Context context = null;
    	private ProgressDialog dialog = null;
    	private String title;
    	private String msg;
    	public BackgroundTask(Context context,String title,String msg) {
    		this.context = context;
    		this.title = title;
    		this.msg = msg;
    	}
    	protected void onPreExecute() {
    	    dialog = new ProgressDialog(context);
    	    dialog.setIndeterminate(true);
    	    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	    dialog.setTitle(title);
    	    dialog.setMessage(msg);
    	    dialog.show();
    	}
    	/**
    	 * Runs off the UI thread and removes the book row and then every log tied to the same book
    	 * id. It always returns true, and onPostExecute ignores the value.
    	 */
    	protected Boolean doInBackground(Void... params) {
    	    // 重い処理
    		dbManeger.deleteBook(book_id[delete_index]); 
    		dbManeger.deleteLogByBook(book_id[delete_index]);
    	    return true;
    	}
    	/**
    	 * Runs back on the UI thread, so it can dismiss the spinner and rebuild the views.
    	 */
    	protected void onPostExecute(Boolean result) {
    	    dialog.dismiss();
    	    resetLayout();
    	}
    }
    
    // リフレッシュ
    private void resetLayout() {
    	// Reloads the arrays before rebuilding, so the row count and names match the database
    	// after any change.
    	loadData();
    	setLayout();
    	showData();
    }
    
    // 新規登録   (regist_index=-1)  or  更新（regist_index＝0～4）
    private void registBook() {
    	// View生成
    	LayoutInflater factory = LayoutInflater.from(this);
		// A new view is inflated on each call, and the bookName field is pointed at its EditText
		// so the save listener reads the current dialog.
		final View updateView = factory.inflate(R.layout.regist_book, null);
		
		// ダイアログ生成
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setIcon(R.drawable.icon);
        ad.setTitle("管理簿登録");
        ad.setView(updateView);
        
        // 登録項目
        bookName = (EditText) updateView.findViewById(R.id.name);
        // A new book starts blank, while an edit pre-fills the current name of row regist_index.
        if (regist_index == MyConst.NEW_BOOK) {
        	bookName.setText("", TextView.BufferType.NORMAL);
        } else {
        	bookName.setText(book_name[regist_index], TextView.BufferType.NORMAL);
        }
                
        ad.setMessage("登録名を入力して『保存』をクリックして下さい");
        
        // OKボタンリスナー
        ad.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which_button) {
            	// Only a completely empty name is rejected, and then the dialog closes without
            	// saving or refreshing.
            	if ("".equals(bookName.getText().toString())) {
                    //未入力
            		showToast("登録名が入力されていません");
            	} else {
            		// The refresh runs after either branch, including after a failed insert.
            		if (regist_index == MyConst.NEW_BOOK) {
            			try {
            				// Inserted as last_priority + 1, so with no books the first one gets
            				// priority 1.
            				dbManeger.insertBook(last_priority + 1, bookName.getText().toString());
            				showToast("新規に登録しました");
            			} catch (SQLiteFullException e) {
            				showToast("容量オーバーのため保存できません");
            			}
            		} else {
            			// Renaming keeps the book's existing id and priority and changes only the
            			// name.
            			dbManeger.updateBook(book_id[regist_index], book_priority[regist_index], bookName.getText().toString());
                        showToast("更新しました");
            		}
            		// 表示更新
                    resetLayout();
            	}
            }
        });
        
        // NGボタンリスナー
        ad.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which_button) {
            }
        });
        
        // 表示
        ad.create();
        ad.show();
     }
    
	private void showToast(String mg) {
		Toast.makeText(this, mg, Toast.LENGTH_SHORT).show();
	}
	
	// onActivityResult()：インテントを発行したアクティビティから戻ってきた時に実行
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {			
    	// requestCode is not checked, so any child screen that returns RESULT_OK causes the
    	// categories to be re-seeded if empty and the rows to be rebuilt.
    	if(resultCode == RESULT_OK) {
			defaultSetting();
	        resetLayout();
		}
	}
	
	// LayoutParams()を簡単に設定できるように・・・
	private void setLLParams(View view, int w, int h, float weight) {
		// The weight only affects views whose parent is a LinearLayout, and every caller adds the
		// view to one.
		view.setLayoutParams(new LinearLayout.LayoutParams(w, h, weight));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	 super.onConfigurationChanged(newConfig);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	// Item ids 0, 1 and 2 set here are the values matched by the switch in
    	// onOptionsItemSelected.
    	menu.add(0, 0, 0, "おすすめアプリ").setIcon(R.drawable.icon_app);   //setIcon():アイコン設定
    	menu.add(0, 1, 0, "ネット検索").setIcon(R.drawable.icon_search);
    	menu.add(0, 2, 0, "アプリ終了").setIcon(R.drawable.icon_quit);
    	return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	Intent intent;
    	// Ids other than 0, 1 and 2 fall through, and the method still returns true.
    	switch (item.getItemId()) {
    	case 0:  // おすすめアプリ
    		intent = new Intent(this, WebViewActivity.class);  // AppC パートナー広告一覧 起動
    		intent.putExtra("type", "pr_list");
    		startActivity(intent);
    		break;
    	case 1:  // ネット検索
    		intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://smart-search.jp/?fr=graceful"));
			startActivity(intent);
   	    	break;
    	case 2:  // アプリ終了
    		// This is the path that closes the screen, since onKeyDown consumes the back key.
    		finish(); 
    		break;
    	}
    	return true;
    }
    
    
    // 検索ショートカット設置の案内

    private void showGMO() {
    	// Shows the shortcut offer at most once per window. The window is 2,592,000,000 ms, which
    	// is 30 × 24 × 3600 × 1000. The stored time defaults to 0 on first launch.
    	SharedPreferences pref = getSharedPreferences("StudyHours", Context.MODE_PRIVATE);
    	// １カ月に最初の1回のみ表示
    	long last_dialog = pref.getLong("gmo_dialog", 0);  // preferenceから数値ゲット（初回：0）
        Calendar data = Calendar.getInstance();
    	long now = data.getTimeInMillis();
  		// For example, with a stored time of 1,000 and now at 2,592,000,999, the difference is
  		// 2,591,999,999, so the dialog stays hidden for one more millisecond.
  		if (last_dialog == 0 || now - last_dialog >= 2592000000L) {  // 初回 または 最終表示日時より30日以上経過
  			final ShortcutIconCheck m_sic = new ShortcutIconCheck(this, Intent.ShortcutIconResource.fromContext(this, R.drawable.ysearch));
  			// The dialog is built only when the ShortcutIconCheck instance reports that the
  			// shortcut can be created.
  			if ( m_sic.isCreateShortcut() ) {
                LayoutInflater inflater = LayoutInflater.from(this);
                View layout = inflater.inflate(
                                 R.layout.shortcut_design,
                                 (ViewGroup)findViewById( R.id.shortcut_design_root ) );
                TextView tv =
                 (TextView)layout.findViewById(R.id.shortcut_design_text);
                tv.setText("スマートフォンでのウェブ検索に最適な「スマート検索」ショートカットをホーム画面に設置しますか？");
                  	
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle("ご案内");
                ad.setView(layout);
               	ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               		public void onClick( DialogInterface di, int which_button ) {
               			// The OK path creates the shortcut but does not record the time.
               			m_sic.createShortcut( "graceful" );
               		}
               	});
               	ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
               		public void onClick( DialogInterface di, int which_button ) {
                 		// 最終表示年月日を保存
            			SharedPreferences pref = getSharedPreferences("StudyHours", Context.MODE_PRIVATE);  // 共有保存変数の呼び出し
            			// Only the cancel path writes gmo_dialog, which starts the 30-day wait.
            			SharedPreferences.Editor editor = pref.edit();
            			editor.putLong("gmo_dialog", Calendar.getInstance().getTimeInMillis());  // 表示した年月日を保存
            			// commit writes synchronously on the UI thread and returns whether the
            			// write succeeded.
            			editor.commit();
            		}
               	});
                ad.create();
                ad.show();
  			 }
  		 }
    }
    
    /** Bead広告表示 */
    private void getBeadAd() {		
    	//SID設定
    	Bead.setSid("YOUR_BEAD_SID");
        // Bead初期化（画面向き設定）
        Bead.setContentsOrientation(Bead.ContentsOrientation.Auto);
        // Bead広告要求
    	Bead.requestAd(this);//　Bead広告取得
    }
    
    /** オーバーライド */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // バックボタン押下処理
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// Returning true consumes the back key, so the default back handling does not run
	    	// here. The back key shows the Bead ad instead.
	    	Bead.showAd(this);//　Bead広告表示
	    	return true;
        }
        // Every key other than back keeps the Activity's normal handling.
        return super.onKeyDown(keyCode, event);
    }
    
}
