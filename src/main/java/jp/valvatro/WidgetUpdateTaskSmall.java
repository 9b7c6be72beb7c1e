/*
 * Refreshes the small home-screen widget each time run() is called, building a fresh RemoteViews
 * and pushing it through AppWidgetManager. Three boolean flags in the default SharedPreferences
 * ask for a new background, new news, or a new main image, and each flag is cleared once its
 * branch runs. If the run throws, all three flags are cleared. Fields keep state between runs: the
 * decoded bitmaps, the current news text and link, the news index, and a run counter that drives
 * the page-turn animation and an automatic advance every eleven runs. The news button methods
 * change that shared state, and the next run() shows the chosen article with the matching
 * animation.
 */
package jp.valvatro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class WidgetUpdateTaskSmall implements Runnable {

	private static final String TAG = WidgetUpdateTaskSmall.class.getName();
	private Context ctx;
	private AppWidgetManager manager;
	private ComponentName thisWidget;
	private DatabaseGet dbGet;
	private String packageName;
	private Resources resources;
	/**
	 * Full-size ARGB_8888 decode with no density scaling, used for the countdown digit images.
	 */
	private BitmapFactory.Options option;
	/**
	 * Same settings, but inSampleSize 2 decodes backgrounds at half width and height, so a
	 * 720x1280 source becomes 360x640, a quarter of the pixels.
	 */
	private BitmapFactory.Options optionBack;
	private Intent settingIntent;
	private Intent nextIntent;
	private Intent prevIntent;
	
	private int layoutId;
	private int layoutId_news_prev_in;
	private int layoutId_news_next_in;
	private int layoutId_news_next_out;
	
	private int BUFFER_SIZE = 1024;
	private Bitmap backgroundImg = null;

	/**
	 * Index into newsList of the article shown. The button methods keep it within 0..size-1, and
	 * run() resets it to 0 if a reload shrinks the list.
	 */
	private int newsIndexTop = 0;
	private String date1 = "";
	private String title1 = "Now Loading･･･";
	private String url1 = "";
	private List<Map<String,String>> newsList;
	private String PREV_BUTTON_ACTION = "PREV_BUTTON_ACTION";
	private String NEXT_BUTTON_ACTION = "NEXT_BUTTON_ACTION";
	/**
	 * False after a button press or in a new task, so the first counted run shows the current
	 * article without auto-advancing; that run sets it to true.
	 */
	private boolean initFlg = false;
	/**
	 * Set by the back button so that the next counted run plays the previous-article animation
	 * once; run() then clears it.
	 */
	private boolean prevPageFlg = false;
	
	private Bitmap mainImg = null;
	private List<Map<String,String>> mainImgList;
	
	/**
	 * Counts runs while news is loaded, from 1 through 11, then wraps to 0. A value of 1 plays the
	 * incoming animation and may advance the article, and 11 plays the outgoing one.
	 */
	private int autoNewsCount = 0;
	
	private boolean QVGAFlag = false;
	
	public WidgetUpdateTaskSmall(Context context, ComponentName component, Resources resource) {
		this.ctx = context;
		this.manager = AppWidgetManager.getInstance(context);
		this.thisWidget = component;
		this.packageName = component.getPackageName();
		this.layoutId = R.layout.widget_main_small;
		this.layoutId_news_prev_in = R.layout.widget_news_prev_in;
		this.layoutId_news_next_in = R.layout.widget_news_next_in_small;
		this.layoutId_news_next_out = R.layout.widget_news_next_out_small;
		this.resources = resource;
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		// A screen with either side at 240 px or less sets the flag, e.g. 240x320, and run() then
		// shrinks the news title text.
		if (disp.getWidth() <= 240 || disp.getHeight() <= 240) {
			QVGAFlag = true;
		}
		
		this.autoNewsCount = 0;
		
		//---- オプションセット -----
		this.option = new BitmapFactory.Options();
		this.option.inScaled = false;
		this.option.inPreferredConfig = Bitmap.Config.ARGB_8888;
		this.option.inPurgeable = false;
		this.option.inInputShareable = false;
		this.option.inDither = true;
		
		this.optionBack = new BitmapFactory.Options();
		this.optionBack.inScaled = false;
		this.optionBack.inPreferredConfig = Bitmap.Config.ARGB_8888;
		this.optionBack.inPurgeable = false;
		this.optionBack.inInputShareable = false;
		this.optionBack.inDither = true;
		this.optionBack.inSampleSize = 2;
		
		// run() reads every flag through this shared static field, so it must be set before the
		// first run.
		App.WidgetUpdateTaskSmall_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		this.dbGet = new DatabaseGet(ctx);
		
		this.settingIntent = new Intent(
				ctx,
				Settings.class
				);
		// Passes 2 under the widget_size_no key for the settings screen to read.
		this.settingIntent.putExtra(ctx.getString(R.string.widget_size_no), 2);
		
		this.prevIntent = new Intent();
		this.prevIntent.setAction(PREV_BUTTON_ACTION);
		
		this.nextIntent = new Intent();
		this.nextIntent.setAction(NEXT_BUTTON_ACTION);
	}

	/**
	 * Steps run in this order: read the flags, update the animation state, handle the background,
	 * handle either news or main content, copy the field values into the views, and push the
	 * result.
	 */
	public void run() {

		try {
			// 各種フラグ
			Boolean flagBack = App.WidgetUpdateTaskSmall_sharedPreferences.getBoolean(
					this.ctx.getString(R.string.widget_update_back_small),
					false
					);
			Boolean flagNews = App.WidgetUpdateTaskSmall_sharedPreferences.getBoolean(
					this.ctx.getString(R.string.widget_update_news_small),
					false
					);
			
			Boolean flagMain = App.WidgetUpdateTaskSmall_sharedPreferences.getBoolean(
					this.ctx.getString(R.string.widget_update_main_small),
					false
					);
			
			// ビュー更新
			RemoteViews views = new RemoteViews(this.packageName, this.layoutId);
			RemoteViews news_next_view = new RemoteViews(this.packageName, this.layoutId_news_next_in);
			
			// ニュース
			if (this.newsList != null && this.newsList.size() > 0) {
				
				// ニュース自動切り替え時のフラグ操作
				this.autoNewsCount += 1;
				// Trace with no back press: run 1 swaps in the next-in layout, runs 2 to 10 change
				// nothing here, run 11 swaps in the next-out layout, and the counter then wraps so
				// run 12 acts like run 1.
				if (this.prevPageFlg == false) {	// 次記事へめくるアニメーション
					if (this.autoNewsCount == 1) {
						views.removeAllViews(R.id.news_layout);
						views.addView(R.id.news_layout, news_next_view);
					} else if (this.autoNewsCount == 11) {
						news_next_view = new RemoteViews(this.packageName, this.layoutId_news_next_out);
						views.removeAllViews(R.id.news_layout);
						views.addView(R.id.news_layout, news_next_view);
					}
				} else {	// 手動で前の記事に戻るアニメーション(1回のみ)
					// Only the first counted run after a back press uses the previous-in layout.
					// Clearing the flag returns later cycles to the forward animations.
					if (this.autoNewsCount == 1) {
						news_next_view = new RemoteViews(this.packageName, this.layoutId_news_prev_in);
						views.removeAllViews(R.id.news_layout);
						views.addView(R.id.news_layout, news_next_view);
						this.prevPageFlg = false;
					}
				}
				// At each cycle start this advances one article and forces a news reload. The
				// exception is the first cycle after a button press or in a new task, when initFlg
				// is still false; that run only sets initFlg.
				if (this.autoNewsCount == 1 && this.initFlg) {
					this.setNewsBottomButtonAuto();
					flagNews = true;
				} else {
					this.initFlg = true;
				}
				if (this.autoNewsCount >= 11) this.autoNewsCount = 0;
			}
			
			Intent mainIntent = new Intent(
					this.ctx,
					EmtgAppMainActivity.class
					);
			mainIntent.putExtra(this.ctx.getString(R.string.splash_flg), true);
			
			// Request codes 10, 11 and 12 keep the logo, settings and news PendingIntents apart.
			// The logo and news intents target the same activity and differ only in extras, which
			// PendingIntent matching ignores.
			PendingIntent mainPendingIntent = PendingIntent.getActivity(
					ctx,
					10,
					mainIntent,
					PendingIntent.FLAG_UPDATE_CURRENT
					);
			
			views.setOnClickPendingIntent(R.id.logo, mainPendingIntent);
			
			// 設定ボタン
				PendingIntent pIntent = PendingIntent.getActivity(
						ctx,
						11,
						this.settingIntent,
						PendingIntent.FLAG_UPDATE_CURRENT
			            );
				views.setOnClickPendingIntent(R.id.setting, pIntent);
			
			// -------------------------------------------------- 背景更新
			if (flagBack) {
				String imgName = App.WidgetUpdateTaskSmall_sharedPreferences.getString(
						this.ctx.getString(R.string.widgetframe_key_small),
						""
						);
				
				if (imgName != null && imgName.length() > 0) {
					// The stored names start with a space. A built-in frame is used only when its
					// enable string is "1"; any other name is opened as a file in app-private
					// storage.
					if (imgName.equals(" frame1_small") && this.ctx.getString(R.string.frame1_enable).equals("1")) {
						this.backgroundImg = BitmapFactory.decodeResource(this.resources, R.drawable.bg_a, this.optionBack);
						
					} else if (imgName.equals(" frame2_small") && this.ctx.getString(R.string.frame2_enable).equals("1")) {
						this.backgroundImg = BitmapFactory.decodeResource(this.resources, R.drawable.bg_b, this.optionBack);
						
					} else if (imgName.equals(" frame3_small") && this.ctx.getString(R.string.frame3_enable).equals("1")) {
						this.backgroundImg = BitmapFactory.decodeResource(this.resources, R.drawable.bg_c, this.optionBack);
						
					} else {
						try {
							FileInputStream instream = this.ctx.openFileInput(imgName);
							this.backgroundImg = BitmapFactory.decodeStream(instream, null, this.optionBack);
							instream.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							// A missing file falls back to the first built-in background, the same
							// result an empty name gives.
							this.backgroundImg = BitmapFactory.decodeResource(this.resources, R.drawable.bg_a, this.optionBack);
						}
						
					}
				} else {
					this.backgroundImg = BitmapFactory.decodeResource(this.resources, R.drawable.bg_a, this.optionBack);
				}
				
				// Clearing the flag lets later runs reuse backgroundImg without decoding it again.
				SharedPreferences.Editor editor = App.WidgetUpdateTaskSmall_sharedPreferences.edit();
				editor.putBoolean(this.ctx.getString(R.string.widget_update_back_small), false);
				editor.commit();
			}
			
			// -------------------------------------------------- ニュース更新
			if (flagNews) {
				// ニュースの取得
				this.getNews();
				if (this.newsList != null && this.newsList.size() > 0) {
					
					// A reload may return fewer items than before, so an index past the end
					// restarts at the first article.
					if (this.newsIndexTop >= this.newsList.size()) {
						this.newsIndexTop = 0;
					}

					this.date1  = this.newsList.get(this.newsIndexTop).get(this.ctx.getString(R.string.news_date)) +
									" " +
									this.newsList.get(this.newsIndexTop).get(this.ctx.getString(R.string.news_category));
					this.title1 = this.newsList.get(this.newsIndexTop).get(this.ctx.getString(R.string.news_title));
					this.url1   = this.newsList.get(this.newsIndexTop).get(this.ctx.getString(R.string.news_link));
					
					// An article with an empty title shows the loading placeholder and no URL, so
					// no news click intent is attached on this run.
					if (this.title1.length() <= 0) {
						this.date1 = "";
						this.title1 = "Now Loading･･･";
						this.url1 = "";
					}
				} else {
					this.date1 = "";
					this.title1 = "Now Loading･･･";
					this.url1 = "";
				}

				
				SharedPreferences.Editor editor = App.WidgetUpdateTaskSmall_sharedPreferences.edit();
				editor.putBoolean(this.ctx.getString(R.string.widget_update_news_small), false);
				// Because this is else-if, when both flags are set only news is handled. The main
				// flag stays true until a run without the news flag, and cycle-start runs that
				// force flagNews also put it off.
				editor.commit();
			} else if (flagMain) {
				// コンテンツの取得
				this.getContents();
				
				// コンテンツ
				if (this.mainImgList != null && this.mainImgList.size() > 0) {
					
					int imgIndex = this.getMainImgIndex();
					// getMainImgIndex returns Integer.MAX_VALUE when no entry has started yet, and
					// this check filters that case out.
					if (imgIndex < Integer.MAX_VALUE && imgIndex < this.mainImgList.size()) {
						String file = this.mainImgList.get(imgIndex).get(this.ctx.getString(R.string.main_img));
						if (file != null && file.length() > 0) {
							try {
								FileInputStream inStream = this.ctx.openFileInput(file);
								BufferedInputStream bis = new BufferedInputStream(inStream, this.BUFFER_SIZE);
								// The BitmapDrawable constructor decodes the whole stream, so the
								// stream can be closed before getBitmap().
								BitmapDrawable drawable = new BitmapDrawable(bis);
								bis.close();
								this.mainImg = drawable.getBitmap();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						}
					}
				}
				
				SharedPreferences.Editor editor = App.WidgetUpdateTaskSmall_sharedPreferences.edit();
				editor.putBoolean(this.ctx.getString(R.string.widget_update_main_small), false);
				editor.commit();
			}
			
			// 背景画像のセット
			if (this.backgroundImg != null) {
				views.setImageViewBitmap(R.id.widget_back, this.backgroundImg);
			}
			
			// ニュースのセット
			if (this.date1 != null && this.date1.length() > 0) {
				news_next_view.setTextViewText(R.id.news_top_date, this.date1);
				news_next_view.setTextColor(R.id.news_top_date, App.getColorResource(R.color.widget_date));
			}
			if (this.title1 != null && this.title1.length() > 0) {
				news_next_view.setTextViewText(R.id.news_top_title, this.title1);
				news_next_view.setTextColor(R.id.news_top_title, App.getColorResource(R.color.widget_news));
				
				//--- textSize
				if (this.QVGAFlag) {
					// setFloat calls TextView.setTextSize(float) remotely, so the value is 13 in
					// scaled pixels.
					news_next_view.setFloat(R.id.news_top_title, "setTextSize", 13.0f);
				}
				
			}
			if (this.url1 != null && this.url1.length() > 0) {
				Intent newsIntent = new Intent(
						ctx,
						EmtgAppMainActivity.class
						);
				newsIntent.putExtra(this.ctx.getString(R.string.widget_url), this.url1);
				
				PendingIntent newsPendingIntent = PendingIntent.getActivity(
						ctx,
						12,
						newsIntent,
						PendingIntent.FLAG_UPDATE_CURRENT
						);
				
				views.setOnClickPendingIntent(R.id.news_top, newsPendingIntent);
			}
			
			// メイン画像のセット
			if (this.mainImg != null) {
				views.setImageViewBitmap(R.id.main_img, this.mainImg);
			}
			
			// Replaces the views of every widget instance of this provider component with the
			// views built in this run.
			manager.updateAppWidget(this.thisWidget, views);
			
		} catch (Exception e) {
			// Any exception clears all three flags, so a failing request is not retried on later
			// runs unless the flag is set again.
			Log.e(TAG, "task error", e);
			
			SharedPreferences.Editor editor = App.WidgetUpdateTaskSmall_sharedPreferences.edit();
			editor.putBoolean(this.ctx.getString(R.string.widget_update_back_small), false);
			editor.putBoolean(this.ctx.getString(R.string.widget_update_news_small), false);
			editor.putBoolean(this.ctx.getString(R.string.widget_update_main_small), false);
			editor.commit();
		}
	}

	// ニュースの取得
	public void getNews() {
		this.newsList = dbGet.getNews();
	}
	
	// コンテンツの取得
	public void getContents() {
		this.mainImgList = dbGet.getMainImg();
	}
	
	// メイン画像の選択(現在時刻以前で最も近い開始日時を持つ画像)
	public int getMainImgIndex() {
		// Keeps the entry whose start time is strictly before now and closest to it. Example: at
		// 12:00 with starts of 10:00, 11:30 and 13:00, the gaps are 2 h, 30 min and negative, so
		// index 1 wins. Ties keep the earlier entry, unparsable dates are skipped, and
		// Integer.MAX_VALUE means no entry qualified.
		SimpleDateFormat nowsdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long nowDate = Calendar.getInstance().getTime().getTime();
		int index = Integer.MAX_VALUE;
		long nearSpan = Long.MAX_VALUE;
		long tmpDiffSpan;
		for (int i=0; i<this.mainImgList.size(); i++) {
			String dateStr = this.mainImgList.get(i).get(this.ctx.getString(R.string.main_start_date));
			Date mainTime = null;
			try {
				mainTime = nowsdf.parse(dateStr);
			} catch (ParseException e) {
			}
			
			if (mainTime != null) {
				tmpDiffSpan = (nowDate - mainTime.getTime());
				if (tmpDiffSpan > 0) {
					if (tmpDiffSpan < nearSpan) {
						nearSpan = tmpDiffSpan;
						index = i;
					}
				}
			}
		}
		return index;
	}
	
	// カウントダウン画像の選択(現在時刻以前で最も近い開始日時を持つ画像のindexとイベントまでの日数を返却)
	public int[] getCountdownImgIndex(Map<String,String> dynamicContent, List<Map<String,String>> staticContent) {
		
		// Uses the same start-time selection as getMainImgIndex, keyed on detail_start_date over
		// staticContent.
		SimpleDateFormat nowsdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date nowDate = Calendar.getInstance().getTime();
		long nowDateCal = nowDate.getTime();
		
		int index = Integer.MAX_VALUE;
		long nearSpan = Long.MAX_VALUE;
		long tmpDiffSpan;
		for (int i=0; i<staticContent.size(); i++) {
			String dateStr = staticContent.get(i).get(this.ctx.getString(R.string.detail_start_date));
			Date mainTime = null;
			try {
				mainTime = nowsdf.parse(dateStr);
			} catch (ParseException e) {
			}
			
			if (mainTime != null) {
				tmpDiffSpan = (nowDateCal - mainTime.getTime());
				if (tmpDiffSpan > 0) {
					if (tmpDiffSpan < nearSpan) {
						nearSpan = tmpDiffSpan;
						index = i;
					}
				}
			}
		}
		
		int[] ret = null;
		if (index < Integer.MAX_VALUE) {
			// Uses today's local midnight so that the day count does not depend on the current
			// hour. These Date getters and this constructor work in the default time zone.
			Date currentDate = new Date(nowDate.getYear(), nowDate.getMonth(), nowDate.getDate(), 0, 0, 0);
			long currentDateCal = currentDate.getTime();
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date eventDate = null;
			String targetStr = dynamicContent.get(this.ctx.getString(R.string.countdown_event_date));
			try {
				eventDate = sdf.parse(targetStr);
			} catch (ParseException e) {
			}
			
			if (eventDate != null) {
				long wTime = eventDate.getTime() - currentDateCal;
				// Integer division truncates toward zero. An event 23 days ahead gives {index, 23,
				// 2, 3}, a past event gives negative values, and 100 days or more gives a tens
				// value above 9.
				int dayDiff = (int)(wTime / 86400000);
				ret = new int[4];
				ret[0] = index;
				ret[1] = dayDiff;
				ret[2] = dayDiff / 10;
				ret[3] = dayDiff % 10;
			}
		}
		
		// Returns null when no entry has started or the event date failed to parse.
		return ret;
	}
	
	// カウントダウン数字画像取得
	public Bitmap getCountImg(int num) {
		Bitmap bmp = null;
		// Only 0 through 9 map to digit images; any other value, such as a negative or two-digit
		// number, returns null.
		switch(num) {
			case 0:
				bmp = BitmapFactory.decodeResource(this.resources, R.drawable.num_0, this.option);
				break;
			case 1:
				bmp = BitmapFactory.decodeResource(this.resources, R.drawable.num_1, this.option);
				break;
			case 2:
				bmp = BitmapFactory.decodeResource(this.resources, R.drawable.num_2, this.option);
				break;
			case 3:
				bmp = BitmapFactory.decodeResource(this.resources, R.drawable.num_3, this.option);
				break;
			case 4:
				bmp = BitmapFactory.decodeResource(this.resources, R.drawable.num_4, this.option);
				break;
			case 5:
				bmp = BitmapFactory.decodeResource(this.resources, R.drawable.num_5, this.option);
				break;
			case 6:
				bmp = BitmapFactory.decodeResource(this.resources, R.drawable.num_6, this.option);
				break;
			case 7:
				bmp = BitmapFactory.decodeResource(this.resources, R.drawable.num_7, this.option);
				break;
			case 8:
				bmp = BitmapFactory.decodeResource(this.resources, R.drawable.num_8, this.option);
				break;
			case 9:
				bmp = BitmapFactory.decodeResource(this.resources, R.drawable.num_9, this.option);
				break;
		}
		return bmp;
	}

	// ニュース次ボタン
	public void setNewsTopButton() {
		// Forward button: wraps from the last article to the first, and a one-item list keeps
		// index 0. Resetting the counter and initFlg makes the next run play the incoming
		// animation without an extra auto-advance.
		if (this.newsList != null) {
			if (this.newsList.size() > 1) {
				if (this.newsIndexTop >= (this.newsList.size() - 1)) {
					this.newsIndexTop = 0;
				} else {
					this.newsIndexTop ++;
				}
			}
			this.autoNewsCount = 0;
			this.initFlg = false;
		}
	}
	
	// ニュース前ボタン
	public void setNewsBottomButton() {
		if (this.newsList != null) {
			if (this.newsList.size() > 1) {
				// Back button: wraps from the first article to the last, e.g. index 0 in a
				// five-item list becomes 4.
				if (this.newsIndexTop <= 0) {
					this.newsIndexTop = this.newsList.size() - 1;
				} else {
					this.newsIndexTop --;
				}
			}
			this.autoNewsCount = 0;
			this.initFlg = false;
			this.prevPageFlg = true;
		}
	}
	
	// ---- 自動処理時に表示するインデックスを加算(ページを送るアニメーション時に)
	public void setNewsBottomButtonAuto() {
		// Called from run() at each cycle start. Unlike setNewsTopButton, it leaves the counter
		// and initFlg alone, so the cycle continues.
		if (this.newsList != null) {
			if (this.newsList.size() > 1) {
				if (this.newsIndexTop >= (this.newsList.size() - 1)) {
					this.newsIndexTop = 0;
				} else {
					this.newsIndexTop ++;
				}
			}
		}
	}
	
}
