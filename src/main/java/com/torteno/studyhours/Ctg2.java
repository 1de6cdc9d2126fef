/*
 * Lists the user's categories from the database and lets the user add, rename, delete or reorder
 * them. loadData copies every category row into parallel arrays, setLayout builds one row of views
 * per entry, and showData fills in the names, so they must run in that order. Each change goes
 * through DBManeger and then resetLayout, which repeats those three steps so the arrays, the row
 * views and their indices match the database again. Deletion runs in BackgroundTask behind a
 * progress dialog, and reordering happens in a separate activity whose OK result also triggers a
 * reload.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.cayto.appc.sdk.android.WebViewActivity;

public class Ctg2 extends Activity implements OnClickListener {
    /**
     * Converts fixed sizes to pixels in setLayout; for example, a density of 2.0 makes the 50-unit
     * row height 100 px and the 80-unit button width 160 px.
     */
    private float scaled_density;
    /**
     * These font sizes are already in pixels from getDimension, so they are applied with
     * COMPLEX_UNIT_PX to avoid scaling them twice.
     */
    private float font_xx_small_sp;
    private float font_x_small_sp;
    private float font_small_sp;
    private float font_medium_sp;
    private float font_large_sp;
    /**
     * Only the first ctg2_num slots of the parallel arrays below hold valid data; slot i is the
     * i-th cursor row.
     */
    private int ctg2_num;
    /**
     * Highest priority found by loadData; a new entry is saved with this plus one so it sorts
     * last.
     */
    private int last_priority = 0;
    private int[] ctg2_id;
    private int[] ctg2_priority;
    private String[] ctg2_name;
    /**
     * Either a row index or NEW_CTG2. The save handler reads it later, when the dialog button is
     * clicked, so it must not change while the dialog is open.
     */
    private int regist_index;
    /**
     * Row chosen for deletion; BackgroundTask reads it when it runs rather than taking a copy.
     */
    private int delete_index;
    private DBManeger dbManeger;
    private LinearLayout mainLayout;
    private LinearLayout innerLayout;
    private LinearLayout buttonLayout;
    private EditText ctg2Name;
    private TextView Msg;
    private ImageView Logo;
    /**
     * Per-row views share their index with the data arrays; onClick finds the clicked row by
     * comparing references against these arrays.
     */
    private TextView[] ctg2NameText;
    private Button registButton;
    private Button returnButton;
    private Button orderButton;
    private Button[] updateButton;
    private Button[] deleteButton;
    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        // Arrays are sized once to the maximum; loadData overwrites the leading slots on each
        // reload.
        ctg2_id = new int[MyConst.MAX_CTG2];
        ctg2_priority = new int[MyConst.MAX_CTG2];
        ctg2_name = new String[MyConst.MAX_CTG2];
        ctg2NameText = new TextView[MyConst.MAX_CTG2];
        
        updateButton = new Button[MyConst.MAX_CTG2];
        deleteButton = new Button[MyConst.MAX_CTG2];

    	dbManeger = new DBManeger(this);
    	
        // requestWindowFeature has to come before setContentView, which runs later in initLayout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Density and font sizes must be read before setLayout uses them.
        getResData();
        
        loadData();
        
        initLayout();
        
        setLayout();
        showData();
    }

    public void onPause() {
    	super.onPause();
    }

    public void onResume() {
    	super.onResume();
    }

    public void onDestroy() {
    	super.onDestroy();
    }

    /**
     * Resetting last_priority to 0 means an empty table yields 0, so the first inserted entry gets
     * priority 1.
     */
    private void loadData() {

        last_priority = 0;

        Cursor cursor_ctg2 = dbManeger.findAllCtg2();

        ctg2_num = cursor_ctg2.getCount();
        
        // The loop is bounded by the count, so an empty cursor simply skips it.
        cursor_ctg2.moveToFirst();
        for (int i = 0; i < ctg2_num; i++) {
            ctg2_id[i] = cursor_ctg2.getInt(cursor_ctg2.getColumnIndex("_id"));
            ctg2_priority[i] = cursor_ctg2.getInt(cursor_ctg2.getColumnIndex("priority"));
            ctg2_name[i] = cursor_ctg2.getString(cursor_ctg2.getColumnIndex("name"));
            
            // Keeps the running maximum; for priorities 1, 3, 2 in cursor order, last_priority
            // ends at 3.
            if (ctg2_priority[i] > last_priority) {
                last_priority = ctg2_priority[i];
            }
            
            cursor_ctg2.moveToNext();
        }

        // The cursor is closed after all values are copied into the arrays.
        cursor_ctg2.close();
    }

    private void getResData() {

        DisplayMetrics Metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(Metrics);
        scaled_density = Metrics.scaledDensity;
        
        font_xx_small_sp = getResources().getDimension(R.dimen.font_xx_small_sp);
        font_x_small_sp = getResources().getDimension(R.dimen.font_x_small_sp);
        font_small_sp = getResources().getDimension(R.dimen.font_small_sp);
        font_medium_sp = getResources().getDimension(R.dimen.font_medium_sp);
        font_large_sp = getResources().getDimension(R.dimen.font_large_sp);
    }

    private void initLayout() {
        // main_layout is the container that setLayout empties and refills; the three fixed buttons
        // all route to onClick.
        setContentView(R.layout.ctg2);

        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
      
    	registButton = (Button) findViewById(R.id.regist_button);
    	registButton.setOnClickListener(this);
    	returnButton = (Button) findViewById(R.id.return_button);
    	returnButton.setOnClickListener(this);
    	orderButton = (Button) findViewById(R.id.order_button);
    	orderButton.setOnClickListener(this);
    }

    /**
     * Rebuilds the list from scratch each call, leaving row texts empty for showData to fill.
     */
    private void setLayout() {
    	
        mainLayout.removeAllViews();
        
        // Reordering needs at least two entries, so the order button is hidden for zero or one.
        if (ctg2_num == 0 || ctg2_num == 1) {
        	orderButton.setVisibility(View.GONE);
        } else {
        	orderButton.setVisibility(View.VISIBLE);
        }

        if (ctg2_num == 0) {
            Msg = new TextView(this);
            setLLParams(Msg, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);
            Msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_small_sp);
            Msg.setTextColor(getResources().getColor(R.color.color1));
            Msg.setGravity(Gravity.CENTER);
            mainLayout.addView(Msg);
        } else {
            for (int i=0; i<ctg2_num; i++) {
                // innerLayout and buttonLayout are overwritten on every pass; earlier rows stay
                // alive only as children of mainLayout.
                innerLayout = new LinearLayout(this);
                setLLParams(innerLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);
                innerLayout.setOrientation(LinearLayout.HORIZONTAL);
                innerLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_large_dp),getResources().getDimensionPixelSize(R.dimen.padding_small_dp),getResources().getDimensionPixelSize(R.dimen.padding_large_dp),getResources().getDimensionPixelSize(R.dimen.padding_small_dp));
                innerLayout.setGravity(Gravity.CENTER);
                innerLayout.setBackgroundResource(R.drawable.bg1);
                
                ctg2NameText[i] = new TextView(this);
                // Weight 1 lets the name take all width left after the fixed 80-unit button
                // column.
                setLLParams(ctg2NameText[i], LayoutParams.WRAP_CONTENT, (int)(50*scaled_density), 1);
                ctg2NameText[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_medium_sp);
                ctg2NameText[i].setTextColor(getResources().getColor(R.color.color1));
                ctg2NameText[i].setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                ctg2NameText[i].setText("");
                
                buttonLayout = new LinearLayout(this);
                setLLParams(buttonLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
                buttonLayout.setOrientation(LinearLayout.VERTICAL);
                buttonLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_small_dp),0,getResources().getDimensionPixelSize(R.dimen.padding_small_dp),0);
                buttonLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                
                updateButton[i] = new Button(this);
                setLLParams(updateButton[i], (int)(80*scaled_density), LayoutParams.WRAP_CONTENT, 0);
                // All row buttons share the activity as listener; onClick scans the arrays to find
                // which row was pressed.
                updateButton[i].setOnClickListener(this);
                updateButton[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_x_small_sp);
                updateButton[i].setTextColor(getResources().getColor(R.color.button_text_color1));
                updateButton[i].setBackgroundResource(R.drawable.mybutton1);
                updateButton[i].setGravity(Gravity.CENTER);
                updateButton[i].setText("編集");
                deleteButton[i] = new Button(this);
                setLLParams(deleteButton[i], (int)(80*scaled_density), LayoutParams.WRAP_CONTENT, 0);
                deleteButton[i].setOnClickListener(this);
                deleteButton[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font_x_small_sp);
                deleteButton[i].setTextColor(getResources().getColor(R.color.button_text_color1));
                deleteButton[i].setBackgroundResource(R.drawable.mybutton1);
                deleteButton[i].setGravity(Gravity.CENTER);
                deleteButton[i].setText("消去");
                
                buttonLayout.addView(updateButton[i]);
                buttonLayout.addView(deleteButton[i]);
                
                innerLayout.addView(ctg2NameText[i]);
                innerLayout.addView(buttonLayout);
                mainLayout.addView(innerLayout);
            }
        }
    }

    /**
     * When ctg2_num is 0 this relies on setLayout having just created Msg.
     */
    private void showData() {
        
        if (ctg2_num == 0) {
        	Msg.setText("自由にカテゴリを設定してください");
        }

        for (int i=0; i<ctg2_num; i++) {
            ctg2NameText[i].setText(ctg2_name[i]);
        }
    }

    /**
     * Fixed buttons are matched by reference first; any other view is checked against each row's
     * edit and delete buttons.
     */
    public void onClick(View view) {

        if (view == registButton) {
            // Refuses to add past MAX_CTG2, which also keeps loadData within the array sizes.
            if (ctg2_num < MyConst.MAX_CTG2) {
            	// NEW_CTG2 marks a new entry; registCtg2 and its save handler branch on it.
            	regist_index = MyConst.NEW_CTG2;
            	registCtg2();
            } else {
                showToast("最大30カテゴリです");
            }
            
        } else if (view == orderButton) {
            Intent intent = new Intent(this, Ctg2Order.class);
            // The result comes back in onActivityResult, which reloads on RESULT_OK.
            startActivityForResult(intent, MyConst.INTENT_CTG2_ORDER);
            
        } else if (view == returnButton) {
            // Reports RESULT_OK to the caller before closing.
            setResult(Activity.RESULT_OK);
            finish();

        } else {

            for (int i=0; i<ctg2_num; i++) {
                if (view == updateButton[i]){
                	regist_index = i;
                	registCtg2();
                    
                } else if (view == deleteButton[i]) {
                    delete_index = i;
                    // The confirmation names the category and warns that all study-time data
                    // recorded under it is erased too; only the positive button starts the
                    // deletion.
                    AlertDialog.Builder ad = new AlertDialog.Builder(this);
                    ad.setIcon(R.drawable.icon);
                    ad.setTitle("確認");
                    ad.setMessage("『" + ctg2_name[i] + "』で登録している勉強時間データが全て消去されますが、よろしいですか？");
                    ad.setPositiveButton("消去", new DialogInterface.OnClickListener() { 
                        public void onClick(DialogInterface di, int which_button) {

                            // Ctg2.this serves as the dialog context, and the task reads
                            // delete_index set just above.
                            BackgroundTask task = new BackgroundTask(Ctg2.this, "データ消去中", "しばらくお待ち下さい");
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

    /**
     * Called after every insert, update, delete and successful reorder so the indices used by
     * onClick stay aligned with the database.
     */
    private void resetLayout() {
        
        loadData();
        setLayout();
        showData();
    }

    /**
     * Shows one dialog for both creating (regist_index == NEW_CTG2) and renaming (a row index).
     */
    private void registCtg2() {

    	LayoutInflater inflater = LayoutInflater.from(this);
        View updateView = inflater.inflate(R.layout.regist_ctg2, null);

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setIcon(R.drawable.icon);
        ad.setTitle("カテゴリ登録");
        ad.setView(updateView);
        // Kept in a field so the save handler can read the text typed into this dialog.
        ctg2Name = (EditText)updateView.findViewById(R.id.name);
        // A new entry starts blank; an edit is prefilled with the current name of the row at
        // regist_index.
        if (regist_index == MyConst.NEW_CTG2) {
        	ctg2Name.setText("", TextView.BufferType.NORMAL);
        } else {
	        ctg2Name.setText(ctg2_name[regist_index], TextView.BufferType.NORMAL);
	    }
	    ad.setMessage("登録名を入力して『保存』をクリックして下さい");
        ad.setPositiveButton("保存", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface di, int which_button) {
            	
                // Only an exactly empty string is rejected; a name of spaces is saved as typed.
                if ("".equals(ctg2Name.getText().toString())) {
                    showToast("登録名が入力されていません");
                    
                } else {
                    
                	// New entries get last_priority + 1, so with priorities 1 to 3 the new one
                	// gets 4; only the insert path catches a full database and reports it in a
                	// toast.
                	if (regist_index == MyConst.NEW_CTG2) {
                		try {
                            dbManeger.insertCtg2(last_priority + 1, ctg2Name.getText().toString());
                            showToast("新規に登録しました");
                		} catch  (SQLiteFullException e) {
                			showToast("容量オーバーのため保存できません");
                		}
                    } else {
                    	// The id and priority are passed through unchanged, so only the name
                    	// changes and the row keeps its place.
                    	dbManeger.updateCtg2(ctg2_id[regist_index], ctg2_priority[regist_index], ctg2Name.getText().toString());
                    	showToast("更新しました");
                    }

                    // The list is reloaded whether the insert succeeded or failed.
                    resetLayout();
                }
            }
        });
        ad.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface di, int which_button) {
            }
        });
        ad.create();
        ad.show();
    }

    private void showToast(String mg) {
        Toast.makeText(this, mg, Toast.LENGTH_SHORT).show();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The request code is not checked, so any RESULT_OK from a started activity causes a
        // reload.
        if (resultCode == RESULT_OK) {
            resetLayout();
        }
    }

    /**
     * Applies LinearLayout parameters, which the views need because each is added to a
     * LinearLayout.
     */
    private void setLLParams(View view, int w, int h, float weight) {

        LinearLayout.LayoutParams lp;
        lp = new LinearLayout.LayoutParams(w, h, weight);
        view.setLayoutParams(lp);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Item ids 0 and 1 are the cases handled in onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 0, 0, "おすすめアプリ").setIcon(R.drawable.icon_app);
        menu.add(0, 1, 0, "ネット検索").setIcon(R.drawable.icon_search);
        return true;
    }

	/**
	 * Id 0 opens the SDK's WebViewActivity with the pr_list type; id 1 opens a fixed web search
	 * page in a browser. Any item reports as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()){
        case 0:
        	Intent intent = new Intent(this, WebViewActivity.class);
        	intent.putExtra("type", "pr_list");
            startActivity(intent);
            break;
        case 1:
            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://smart-search.jp/?fr=graceful"));
            startActivity(intent2);
            break;
	    }
	    return true;
	}

    /**
     * Shows a spinner on the UI thread, deletes on a worker thread, then dismisses the spinner and
     * reloads on the UI thread.
     */
    public class BackgroundTask extends AsyncTask<Void, Integer, Boolean> {
        
    	//変数定義
        private Context context = null;
        private ProgressDialog dialog = null;
        private String title;
        private String msg;

        public BackgroundTask(Context context, String title, String msg) {
        	//インスタンス生成時にオブジェクトを受け取る
            this.context = context;
            this.title = title;
            this.msg = msg;
        }

        protected void onPreExecute() {
            //ProgressDialogのインスタンスを生成
            dialog = new ProgressDialog(context);
            //ProgressDialogのプログレスを不確定にする
            dialog.setIndeterminate(true);
            //ProgressDialogのプログレススタイルを設定
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            //ProgressDialogのタイトルを設定
            dialog.setTitle(title);
            //ProgressDialogのメッセージを設定
            dialog.setMessage(msg);
            //ProgressDialogの表示
            dialog.show();
        }

        protected Boolean doInBackground(Void... params) {

        	// The category row is deleted first, then the logs filed under the same id; both use
        	// the id from before any reload.
        	dbManeger.deleteCtg2(ctg2_id[delete_index]);
        	dbManeger.deleteLogByCtg2(ctg2_id[delete_index]);

            // Always true; onPostExecute ignores the value.
            return true;
        }

        /**
         * Runs on the UI thread, so resetLayout can rebuild the views here.
         */
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();
            resetLayout();
        }
    }

}
