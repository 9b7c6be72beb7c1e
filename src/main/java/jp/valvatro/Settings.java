/*
 * Settings screen for the widget served by WidgetService or WidgetServiceSmall: the user picks a
 * background frame from a horizontally scrolling strip and an update interval, then saves both to
 * the default shared preferences. onCreate reads the stored frame and interval and starts
 * frameGetTask, whose background step fills two parallel lists with built-in and downloaded images
 * and whose UI step turns each into a tappable tile. The scroll and touch callbacks share three
 * flags that decide when autoScroll snaps the strip to a 130-pixel cell, and two Handlers move the
 * strip there step by step. Saving, the back key and leaving the screen each finish the activity
 * and start the widget service for the current size.
 */
package jp.valvatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Receives scroll callbacks from its SettingsCustomScrollView through setScrollViewListener(this)
 * in onCreate.
 */
public class Settings extends Activity implements SettingsScrollViewListener {
	
	private SettingsCustomScrollView frameScroll;
	private ProgressDialog progressDialog;
	private LinearLayout line;
	/**
	 * The five interval buttons, in INTERVALS order; after a tap, intervalTouchListener leaves
	 * only the tapped one showing its _on drawable.
	 */
	private ImageView oneHourText, threeHourText, sixHourText,
					  twelveHourText, twentyFourHourText;
	private ImageView settingSave, settingUpdate;
	/**
	 * Decode options shared by every frame image; they are set in onCreate before frameGetTask
	 * starts, so the background decode reads a finished object.
	 */
	private BitmapFactory.Options optionBack;

	/**
	 * Stored frame name at open, used only to highlight the matching tile; frameSelect is what the
	 * user tapped and what save writes.
	 */
	private String frameBegin = "";
	private String frameSelect = "";
    /**
     * True between ACTION_DOWN and ACTION_UP on the strip or on a tile.
     */
    private boolean tabTouchFlag         = false;
    /**
     * Set while a snap is running; it blocks a second autoScroll and makes onScrollChanged ignore
     * movement, and only ACTION_DOWN clears it.
     */
    private boolean tabAutoScrollFlag    = false;
    /**
     * Set by the delayed check when the strip settled while the finger was still down, so that
     * ACTION_UP starts the snap; any further scroll change clears it.
     */
    private boolean tabTouchAndScrollFlag = false;
	/**
	 * Parallel lists: entry i of imageName names the bitmap at entry i of imageBitmap, both are
	 * appended together, and tile ids of i+1000 index back into them.
	 */
	private final List<String> imageName = new ArrayList<String>();
	private final List<Bitmap> imageBitmap = new ArrayList<Bitmap>();
	private List<FrameLayout> viewList = new ArrayList<FrameLayout>();		// view保持リスト
	private List<ImageView> imageList  = new ArrayList<ImageView>();		// imageView保持リスト

	/** 待ち時間の設定 タイマー設定 */
	private static final long[] INTERVALS = { DateUtils.HOUR_IN_MILLIS,
			3 * DateUtils.HOUR_IN_MILLIS, 6 * DateUtils.HOUR_IN_MILLIS,
			12 * DateUtils.HOUR_IN_MILLIS, DateUtils.DAY_IN_MILLIS };
	
	/**
	 * Index into INTERVALS read from preferences; save compares it with intervalSelect to decide
	 * whether to reschedule.
	 */
	private int intervalBegin = 2;						/* 設定前 インターバル */
	/**
	 * Index into INTERVALS: 0=1h, 1=3h, 2=6h, 3=12h, 4=24h.
	 */
	private int intervalSelect = 0;						/* 設定後 インターバル */
	/**
	 * 1 selects the wide variant (widgetframe_key, WidgetService) and 2 the small one
	 * (widgetframe_key_small, WidgetServiceSmall); onCreate sets 1.
	 */
	private int widgetSizeNo = 1;						/* ウィジェットサイズ */
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings);
		
		// 画像サイズ強制指定 ワイドの短形   
		widgetSizeNo = 1;

		// Kept in a static field of App, which getUpdateInterval also reassigns.
		App.Settings_sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

        // inScaled false skips density scaling, and inSampleSize 3 decodes each image at reduced
        // width and height, cutting memory for the tiles.
        optionBack = new BitmapFactory.Options();
        optionBack.inScaled = false;                         // リソースの拡張子に応じた拡大/縮小を行なわない//
        optionBack.inPreferredConfig = Bitmap.Config.ARGB_8888;
        optionBack.inPurgeable = false;
        optionBack.inInputShareable = false;
        optionBack.inDither = true;
        optionBack.inSampleSize = 3;

		// プログレスダイアログを表示
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("画像データ取得中・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 回転くるくるタイプのプログレス表示
	    progressDialog.show();

	    // 設定内容サイズで読み込み ワイドの短形
		if (widgetSizeNo == 1) {
			// The defaults keep their leading space so they match the names getFrameArray adds,
			// e.g. " frame1".
			frameBegin = App.Settings_sharedPreferences.getString(getString(R.string.widgetframe_key), " frame1");
		} else if (widgetSizeNo == 2) {
			frameBegin = App.Settings_sharedPreferences.getString(getString(R.string.widgetframe_key_small), " frame1_small");
		}
		
		frameSelect = frameBegin;

		// 更新間隔の初期状態
		intervalBegin = Integer.valueOf(App.Settings_sharedPreferences.getString(getString(R.string.frequency_key), "2"));
		// intervalSelect starts equal to intervalBegin, so saving without a tap keeps the interval
		// and does not reschedule.
		intervalSelect = intervalBegin;
		
		// viewのライン
		line 	= (LinearLayout) this.findViewById(R.id.line);
		frameScroll = (SettingsCustomScrollView) this.findViewById(R.id.widget_frame_Scroll);
		frameScroll.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					tabTouchFlag = true;
					tabAutoScrollFlag = false;
					break;
				case MotionEvent.ACTION_UP:
					// On release, if the delayed check in onScrollChanged found the strip settled
					// while touched, snap now from the current scroll position.
					tabTouchFlag = false;
					// 指を離した時に　且つBxが自動スクロールで無い時　Ｂｘ同士が重なってしまう場合
					if( tabTouchAndScrollFlag){
						// 自動スクロール設定
						if( !tabAutoScrollFlag){
							tabAutoScrollFlag = true;
							autoScroll( frameScroll.getScrollX() );
						}
					}
				}   
				// Returning false leaves the gesture to the scroll view itself, so dragging still
				// works.
				return false;
			}
		});
		// From here on onScrollChanged below receives every scroll change of the strip.
		frameScroll.setScrollViewListener(this);

		//画像を読み込むか判断
		new frameGetTask().execute();
		
		// タイマー選択時
		oneHourText = (ImageView) this.findViewById(R.id.fifteen_text);
		oneHourText.setOnTouchListener(intervalTouchListener);
		threeHourText = (ImageView) this.findViewById(R.id.thirty_text);
		threeHourText.setOnTouchListener(intervalTouchListener);
		sixHourText = (ImageView) this.findViewById(R.id.hour_text);
		sixHourText.setOnTouchListener(intervalTouchListener);
		twelveHourText = (ImageView) this.findViewById(R.id.three_hour_text);
		twelveHourText.setOnTouchListener(intervalTouchListener);
		twentyFourHourText = (ImageView) this.findViewById(R.id.six_hour_text);
		twentyFourHourText.setOnTouchListener(intervalTouchListener);
		// Highlights the stored interval; a stored index outside 0 to 4 highlights none.
		switch ( intervalBegin) {
		case 0:
			oneHourText.setImageResource(R.drawable.setting_1h_on);
			break;
		case 1:
			threeHourText.setImageResource(R.drawable.setting_3h_on);
			break;
		case 2:
			sixHourText.setImageResource(R.drawable.setting_6h_on);
			break;
		case 3:
			twelveHourText.setImageResource(R.drawable.setting_12h_on);
			break;
		case 4:
			twentyFourHourText.setImageResource(R.drawable.setting_24h_on);
			break;
		}
		
		// 設定時のボタンセットおよびハンドラの設定
		settingUpdate = (ImageView) this.findViewById(R.id.setting_update);
		settingUpdate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				updateNow();
			}
		});

		settingSave = (ImageView) this.findViewById(R.id.setting_save);
		settingSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	/** 背景画像探索 */
	public boolean getFrameArray() {
		
		// Called from doInBackground, off the UI thread; it only fills imageName and imageBitmap
		// and leaves view creation to onPostExecute.
		Resources res = getResources();
		Bitmap bitmap;

		List<Map<String, String>> itemsList = new ArrayList<Map<String, String>>();
		
		// 画像サイズへの切替
		if( widgetSizeNo ==1){
			// wide
			
			// 内蔵背景画像の一覧を確認
			if(App.getStringResource(R.string.frame1_enable).equals("1")) {
				// A built-in frame is offered only when its enable string resource equals "1".
				bitmap = BitmapFactory.decodeResource(res, R.drawable.bg_a, optionBack);
				imageName.add(" frame1");
				imageBitmap.add(bitmap);
			}

			if(App.getStringResource(R.string.frame2_enable).equals("1")) {
				bitmap = BitmapFactory.decodeResource(res, R.drawable.bg_b, optionBack);
				imageName.add(" frame2");
				imageBitmap.add(bitmap);
			}
			
			if(App.getStringResource(R.string.frame3_enable).equals("1")) {
				bitmap = BitmapFactory.decodeResource(res, R.drawable.bg_c, optionBack);
				imageName.add(" frame3");
				imageBitmap.add(bitmap);
			}
			
			// Runs the download, then reads the background rows from the database; each row's
			// background_img entry is a file name opened below from app-private storage.
			new DownloadBackground(Settings.this).downloadContents();
			DatabaseGet db = new DatabaseGet(Settings.this);
	        itemsList = db.getBackground();
		}
		else if( widgetSizeNo ==2){
			// short
			
			// 内蔵背景画像の一覧を確認
			if(App.getStringResource(R.string.frame1_enable).equals("1")) {
				bitmap = BitmapFactory.decodeResource(res, R.drawable.bg_a, optionBack);
				// Same bitmaps as the wide branch, but named with _small so they match the values
				// stored under widgetframe_key_small.
				imageName.add(" frame1_small");
				imageBitmap.add(bitmap);
			}
			
			if(App.getStringResource(R.string.frame2_enable).equals("1")) {
				bitmap = BitmapFactory.decodeResource(res, R.drawable.bg_b, optionBack);
				imageName.add(" frame2_small");
				imageBitmap.add(bitmap);
			}
			
			if(App.getStringResource(R.string.frame3_enable).equals("1")) {
				bitmap = BitmapFactory.decodeResource(res, R.drawable.bg_c, optionBack);
				imageName.add(" frame3_small");
				imageBitmap.add(bitmap);
			}
	
			new DownloadBackground(Settings.this).downloadContents();
			DatabaseGet db = new DatabaseGet(Settings.this);
	        itemsList = db.getBackground();
		}
		
        // ダウンロード済みの画像をリストに追加
		for (int i = 0; i < itemsList.size(); i++) {

			String filename = itemsList.get(i).get(getString(R.string.background_img));
	        try {
	            FileInputStream in = openFileInput(filename);
	            bitmap = BitmapFactory.decodeStream(in,null,optionBack);
	            in.close();
	      		// A name is added only after its stream opened and closed without IOException, so
	      		// an unreadable file is skipped and the two lists stay aligned.
	      		imageName.add(filename);
	    		imageBitmap.add(bitmap);
				}
	        catch (IOException e) {
	              e.printStackTrace();
			}
		}

		// Returns true on every path, so onPostExecute builds tiles after every run.
		return true;
	}
	
	/** スクロールViewChangeListener */
	public void onScrollChanged(SettingsCustomScrollView scrollView, int x, int y,
			int oldx, int oldy) {

        // Any movement cancels a pending snap-on-release.
        tabTouchAndScrollFlag = false;

        // 自動スクロール中以外は処理を行う
        if( !tabAutoScrollFlag){

            // Captures the position now; the Runnable compares it 50 ms later to see whether
            // scrolling has slowed.
            final int final_x = frameScroll.getScrollX();

            Handler handler = new Handler();
            handler.postDelayed( new Runnable(){
            	public void run(){
            		int flick = 0;
            		// flick is how far the strip moved during those 50 ms; e.g. 500 then 510 gives
            		// -10, inside the ±20 band, so the strip counts as settled.
            		flick = (final_x - frameScroll.getScrollX() );

            	    // スクロール量が一定値に満たない場合
            	    if( (-20 < flick) && (flick < 20) ){

                        // タッチされていない時
                        if( !tabTouchFlag){

                            //　自動スクロール中ではない時は自動スクロール
                        	if( !tabAutoScrollFlag){
                        		tabAutoScrollFlag = true;
                    			frameScroll.smoothScrollTo( frameScroll.getScrollX(), 0);
                    			autoScroll( frameScroll.getScrollX() );
                        	}

                        // タッチされている時
            	        }else{
            	        	// Settled while the finger is still down: the snap waits for ACTION_UP
            	        	// in the strip's touch listener.
            	        	tabTouchAndScrollFlag = true;
            	        }
            	    }
            	}}, 50);
        }
	}
	
	/** 自動スクロール実行 */
	private int to=0;
	/**
	 * to is the snap target, nowX the position the Handlers have stepped to, and beforeX the
	 * previous target, so the direction test compares the new position with where the last snap
	 * ended.
	 */
	private int beforeX=0;
	private int nowX=0;
	/**
	 * Delay in ms between Handler steps; each step moves 40 px.
	 */
	private final int REPEAT_INTERVAL = 3;
	private final int MESSAGE_WHAT = 100;

	/** 自動スクロール補完*/
	public void autoScroll(int x){

		String scrollType;
		to = 0;

		// 前回位置との比較でスクロール方向を判定
		if ( beforeX <= x){
			scrollType = "right";
		}
		else{
			scrollType = "left";
		}

		//　割るとどこに着くか
		int no = 0;
        // Counts whole 130-px cells left of x and leaves the remainder in (0,130]; e.g. 290 gives
        // no=2 and x=30, while 260 gives no=1 and x=130.
        while( x - 130 > 0){
            x = x - 130;
            no++;
        }

        // 左右スクロール別の閾値設定
		if( scrollType.equals("right") == true){
			// Moving right, more than 20 px into a cell advances to the next one; moving left, the
			// strip stays in the upper cell only when more than 110 px in, so a small leftward
			// drag falls back a cell.
			if(x > 20){
				to = 130;
			}
			else{
				to = 0;
			}
		}

		else if( scrollType.equals("left")== true){
			if(x > 110 ){
				to = 130;
			}
			else{
				to = 0;
			}
		}
		
		// スクロール初期位置取得
		nowX = frameScroll.getScrollX();
		// Target in px: x=290 moving right from beforeX=130 gives no=2 and remainder 30>20, so
		// to=390; x=200 moving left gives no=1 and remainder 70, so to=130.
		to = 130*no + to;

		// メッセージ送信
		Message msg = new Message();
		msg.what = MESSAGE_WHAT;

		// Only one Handler is started per snap, chosen by direction.
		if( scrollType.equals("right") == true){
			rightHandler.sendMessageDelayed(msg, REPEAT_INTERVAL);			//rightオートスクロール実行

		}else if( scrollType.equals("left") == true){
			leftHandler.sendMessageDelayed(msg, REPEAT_INTERVAL);			//leftオートスクロール実行

		}

		// Stores the target so that the next call's direction test is relative to it.
		beforeX = to;

	};
	

	/** スクロールview rightHandler */
	private Handler rightHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Steps 40 px per message toward to, then ends with one smoothScrollTo(to); e.g.
			// nowX=300 and to=390 step to 340 and 380, then jump to 390.
			if(to > nowX+40) {
				nowX = nowX+40;
				frameScroll.smoothScrollTo(nowX, 0);
				rightHandler.sendMessageDelayed(obtainMessage(), REPEAT_INTERVAL);
			} else {
				frameScroll.smoothScrollTo(to, 0);
				return;
				}
		}
	};
	/** スクロールview leftHandler */
	private Handler leftHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Mirror of rightHandler, stepping down by 40 px until within 40 of to.
			if(to < nowX-40) {
				nowX = nowX-40;
				frameScroll.smoothScrollTo(nowX, 0);
				leftHandler.sendMessageDelayed(obtainMessage(), REPEAT_INTERVAL);
			} else {
				frameScroll.smoothScrollTo(to, 0);
				return;
				}
		}
	};
	
    //画像を読み込むためのtask
    private class frameGetTask extends AsyncTask <String, Integer, Integer> {

        @Override
        protected synchronized Integer doInBackground(String... params) {
        	
        	return getFrameArray() ? 1 : 0;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
        	
        	if(result==1) {

            	// One inflated settings_frame tile per bitmap, appended to the strip in list
            	// order.
            	for(int i=0; i<imageBitmap.size(); i++) {
            		
            		View lay = getLayoutInflater().inflate(R.layout.settings_frame, null);
            		FrameLayout imagelineFlame = (FrameLayout) lay.findViewById( R.id.imageline);

            		// 画像 描画設定
            		final ImageView image = (ImageView) lay.findViewById(R.id.imageview);
            		
            		// Highlights the tile whose name equals the stored frame.
            		if( imageName.get(i).equals(frameBegin) ){
            			image.setBackgroundColor(Color.argb(150, 255, 255, 255));
            		}
					// The id offset of 1000 lets the touch handler recover the list index from the
					// view, e.g. id 1002 selects imageName entry 2.
					image.setId(i+1000);
					image.setImageBitmap(imageBitmap.get(i));
					
					image.setOnTouchListener(new OnTouchListener(){
						public boolean onTouch(View v, MotionEvent event) {
							
							switch (event.getAction()) {

							case MotionEvent.ACTION_DOWN:
								tabTouchFlag        = true;
								tabAutoScrollFlag   = false;
								break;
							case MotionEvent.ACTION_UP:
								tabTouchFlag = false;
				            	
								// 選択状態の表示を切り替え
				            	for(int i=0; i<imageList.size(); i++) {
				            		// Clears every tile's highlight before marking the tapped one,
				            		// so one tile is highlighted at a time.
				            		imageList.get(i).setBackgroundColor(Color.TRANSPARENT);
				            	}
								
				            	image.setBackgroundColor(Color.argb(150, 255, 255, 255));
				            	
				            	// 選択したフレームをフレームセレクタにセット
								String frame = imageName.get(image.getId() - 1000 );
								// Only frameSelect changes here; nothing is written until save.
								frameSelect = frame;
								break;
							}

							// Returning true consumes ACTION_DOWN, which is what lets the tile
							// receive the matching ACTION_UP.
							return true;
						}
					});

	                line.addView(lay);
	                viewList.add(imagelineFlame);
	                imageList.add(image);
	                
	        		// プログレスダイアログを終了
	        		if (progressDialog != null && progressDialog.isShowing()) {
	        			progressDialog.dismiss();
	        		}

            	}
        	}
        }
    }

    /** 更新間隔タッチリスナ */
    OnTouchListener intervalTouchListener = new OnTouchListener() {
    	public boolean onTouch(View v, MotionEvent event) {
    		// Acts on release only; each branch sets its button on if it is the touched view and
    		// off otherwise, and the matching branch writes intervalSelect, with the ids in the
    		// order of INTERVALS from 0 to 4.
    		if(event.getAction()== MotionEvent.ACTION_UP) {
    			if (v.getId() == R.id.fifteen_text) {
    				oneHourText.setImageResource(R.drawable.setting_1h_on);
    				intervalSelect = 0;
				} else
	    			oneHourText.setImageResource(R.drawable.setting_1h_off);
    			if (v.getId() == R.id.thirty_text) {
    				threeHourText.setImageResource(R.drawable.setting_3h_on);
    				intervalSelect = 1;
				} else
					threeHourText.setImageResource(R.drawable.setting_3h_off);
    			if (v.getId() == R.id.hour_text) {
					sixHourText.setImageResource(R.drawable.setting_6h_on);
					intervalSelect = 2;
				} else
					sixHourText.setImageResource(R.drawable.setting_6h_off);
    			if (v.getId() == R.id.three_hour_text) {
        			twelveHourText.setImageResource(R.drawable.setting_12h_on);
        			intervalSelect = 3;
				} else
        			twelveHourText.setImageResource(R.drawable.setting_12h_off);
    			if (v.getId() == R.id.six_hour_text) {
    				twentyFourHourText.setImageResource(R.drawable.setting_24h_on);
    				intervalSelect = 4;
				} else
    				twentyFourHourText.setImageResource(R.drawable.setting_24h_off);
			}
    		return true;
    	}
    };
        
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	// Back finishes the screen and starts the service for the current widget size; frameSelect
    	// and intervalSelect are not stored on this path.
    	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){   		
    		// ウィジェットアップデート
    		finish();
    		moveTaskToBack(true);
    		if (widgetSizeNo == 1) {
    			startService(new Intent(this, WidgetService.class));
    		} else if (widgetSizeNo == 2) {
    			startService(new Intent(this, WidgetServiceSmall.class));
    		}
    		
    		return super.onKeyDown(keyCode, event);
    	}   
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    /** アプリ終了処理 */
    @Override
    public void onUserLeaveHint() {
    	// プログレスダイアログを閉じる
        if (progressDialog != null && progressDialog.isShowing()) {
            // Leaving the screen, for example through Home, closes the loading dialog, then
            // finishes and starts the widget service like the back key, also without saving.
            progressDialog.dismiss();
        }
        // アプリを終了する
        this.finish();
        if (widgetSizeNo == 1) {
			startService(new Intent(this, WidgetService.class));
		} else if (widgetSizeNo == 2) {
			startService(new Intent(this, WidgetServiceSmall.class));
		}
    }
    
    /** 最新化コンファーム */
    public void updateNow() {
    	// Asks for confirmation first; only the positive button schedules the main and news
    	// updates, with the true flag, for the current size's service.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm_update));
        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                
        		Toast.makeText(Settings.this, R.string.start_update, Toast.LENGTH_LONG).show();
        		if (widgetSizeNo == 1) {
        			Utility.scheduleMain(getApplicationContext(), WidgetService.class, true);
        			Utility.scheduleNews(getApplicationContext(), WidgetService.class, true);
        		} else if (widgetSizeNo == 2) {
        			Utility.scheduleMain(getApplicationContext(), WidgetServiceSmall.class, true);
        			Utility.scheduleNews(getApplicationContext(), WidgetServiceSmall.class, true);
        		}
            }
        });
        builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
    	builder.show();
    }

    /** イベント保存  */
    public void save() {
    	// 背景画像IDをsharedPreferencesに設定.
    	SharedPreferences.Editor editor = App.Settings_sharedPreferences.edit();
    	// The frame goes under the key for the current widget size, using the same names that
    	// getFrameArray produced.
    	if(widgetSizeNo ==1){
    		editor.putString(getString(R.string.widgetframe_key), String.valueOf(frameSelect));
    	}
    	else if(widgetSizeNo==2){
    		editor.putString(getString(R.string.widgetframe_key_small), String.valueOf(frameSelect));
    	}

    	// The interval is stored as its index string, the form that onCreate and getUpdateInterval
    	// parse back with Integer.valueOf.
    	editor.putString(getString(R.string.frequency_key), String.valueOf(intervalSelect));
    	// Both update flags are set to true whichever size is active.
    	editor.putBoolean(getString(R.string.widget_update_back), true);
    	editor.putBoolean(getString(R.string.widget_update_back_small), true);
    	// commit finishes the write before it returns, so the values are stored before the service
    	// is started below.
    	editor.commit();

    	// インターバルが変更された場合はアラームを設定しなおす
    	if (intervalBegin != intervalSelect) {
    		// Rescheduling runs only when the index changed, e.g. from 2 to 4.
    		Utility.scheduleMain(getApplicationContext(), Settings.class, true);
    	}
    	// 保存メッセージ
    	Toast.makeText(this, "保存しました。", Toast.LENGTH_LONG).show();

    	/** ウィジェットアップデート */
    	finish();
    	moveTaskToBack(true);
    	if (widgetSizeNo == 1) {
    		startService(new Intent(this, WidgetService.class));
    	} else if (widgetSizeNo == 2) {
    		startService(new Intent(this, WidgetServiceSmall.class));
    	}
    }

    /** 更新インターバルの設定 */
    public static final long getUpdateInterval(Context context) {
		// Static so it can be called with any Context; it reassigns the shared
		// App.Settings_sharedPreferences field on each call.
		App.Settings_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		// One hour is returned if the stored value is not a number.
		long interval = 1 * INTERVALS[0];
		try {
			int intervalIndex = Integer.valueOf(App.Settings_sharedPreferences.getString(context.getString(R.string.frequency_key), "2"));
			// Maps the stored index to milliseconds: the default "2" gives 6 h = 21,600,000 ms and
			// "3" gives 43,200,000 ms.
			interval = 1 * INTERVALS[intervalIndex];
		} catch (NumberFormatException nfe) {
		}
		return interval;
	}
}
