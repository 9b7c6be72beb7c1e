/*
 * Builds the home-screen widget's RemoteViews and pushes them to AppWidgetManager each time run()
 * is called. Three flags in the default SharedPreferences select which parts are reloaded on a
 * run: the background frame, the news item, and the main image with the countdown and banner
 * slots. Reloaded data comes from DatabaseGet and app-private files, and each flag is cleared once
 * it has been handled. Decoded bitmaps, texts and the news index are kept in fields, so parts that
 * are not flagged reuse their last values. A run counter rotates the news item, and the public
 * button methods move the index and restart that counter.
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
import android.view.View;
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

public class WidgetUpdateTask implements Runnable {

    /**
     * Log tag used only by the catch block in run().
     */
    private static final String TAG = WidgetUpdateTask.class.getName();
    /**
     * Buffer size for the BufferedInputStream that wraps each image file read from app-private
     * storage.
     */
    private final int BUFFER_SIZE = 1024;
    /**
     * Used for string resources, file access, system services and every Intent and PendingIntent
     * built here.
     */
    private Context ctx;

    // widget用
    private AppWidgetManager manager;
    /**
     * Target of updateAppWidget at the end of run(); packageName is taken from it so RemoteViews
     * inflate this app's layouts.
     */
    private ComponentName thisWidget;
    private String packageName;
    /**
     * widget_main is the root layout inflated on every run; the three news layouts below are
     * swapped into its news_layout container.
     */
    private int layoutId;
    /**
     * Attached only on the first rotation run after setNewsBottomButton, while prevPageFlg is set.
     */
    private int layoutId_news_prev_in;
    /**
     * Default news layout, attached when autoNewsCount reaches 1 on a forward rotation.
     */
    private int layoutId_news_next_in;
    /**
     * Attached when autoNewsCount reaches 11, the last run before the index advances.
     */
    private int layoutId_news_next_out;
    private Resources resources;

    /**
     * Survives across runs; it is replaced only on runs where the widget_update_back flag is set,
     * and it is reapplied on every run.
     */
    private Bitmap backgroundImg = null;
    /**
     * Chosen from the stored level only when the battery_change flag is set; otherwise the
     * previous bitmap is reused.
     */
    private Bitmap batteryBitmap = null;
    /**
     * -1 means no level has been read yet; the battery text and icon are set only when this is
     * within 0–100 and batteryBitmap is non-null.
     */
    private int battery = -1;

    /**
     * Position in newsList of the item shown; the button methods wrap it at both ends, and run()
     * resets it to 0 when the list has shrunk below it.
     */
    private int newsIndexTop = 0;
    /**
     * The date1/title1/url1 texts are recomputed only when news is reloaded; with no news they
     * return to an empty date and URL and the loading title.
     */
    private String date1 = "";
    private String title1 = "Now Loading･･･";
    private String url1 = "";
    /**
     * Actions set on prevIntent and nextIntent; they are the only difference between the two
     * Intents, which keeps their PendingIntents distinct even though both use request code 0.
     */
    private String PREV_BUTTON_ACTION = "PREV_BUTTON_ACTION";
    private String NEXT_BUTTON_ACTION = "NEXT_BUTTON_ACTION";
    private Bitmap newsBottomButton = null;
    /**
     * False on the first rotation run and after a manual button press, so the run where
     * autoNewsCount becomes 1 shows the current item without advancing it; run() sets it back to
     * true.
     */
    private boolean initFlg = false;
    /**
     * Set by setNewsBottomButton so the next count-1 run attaches the prev_in layout; run() clears
     * it on that run.
     */
    private boolean prevPageFlg = false;

    /**
     * Main image cache; it is reloaded when the main flag is set and downscaled in place to fit
     * 171x171 when applied.
     */
    private Bitmap mainImg = null;
    private Bitmap countdownImgLeft = null;
    private Bitmap countLeftBitmapLeft = null;
    private Bitmap countRightBitmapLeft = null;
    /**
     * Each slot shows a countdown image if one loaded, else a banner. Each successful load nulls
     * the other image of that slot, and the countdown wins when both exist.
     */
    private Bitmap countdownImgRight = null;
    private Bitmap countLeftBitmapRight = null;
    private Bitmap countRightBitmapRight = null;
    /**
     * Countdown mode per slot: 0 shows the remaining-day digits, 1 shows the event-day view, and 2
     * hides both after the event date has passed.
     */
    private int countdownRestNoLeft = 0;
    private int countdownRestNoRight = 0;
    private String countdownUrlLeft = "";
    private String countdownUrlRight = "";
    private Bitmap bannerLeftImg = null;
    private String bannerLeftUrl = "";
    private Bitmap bannerRightImg = null;
    private String bannerRightUrl = "";
    /**
     * Runs since the last rotation, kept within 0–11; it is reset to 0 by the button methods and
     * when it reaches 11.
     */
    private int autoNewsCount = 0;

    /**
     * True when either display dimension is 240 px or less. It makes run() set the news title to
     * text size 13.
     */
    private boolean QVGAFlag = false;

    // 各種DBリスト
    private List<Map<String, String>> newsList;
    private List<Map<String, String>> bannerList;
    private Map<String, String> countdownLeftMap;
    private Map<String, String> countdownRightMap;
    private List<Map<String, String>> countdownDetailLeftList;
    private List<Map<String, String>> countdownDetailRightList;
    private List<Map<String, String>> mainImgList;

    /**
     * Decode options for icons, placeholders and digit images; optionBack holds the same settings
     * and is used only for background frames.
     */
    private BitmapFactory.Options option;
    private BitmapFactory.Options optionBack;

    // 各種コンポーネント
    private DatabaseGet dbGet;
    /**
     * The three Intents are built once and reused on every run; only PendingIntents are recreated.
     */
    private Intent settingIntent;
    private Intent prevIntent;
    private Intent nextIntent;

    int index = 0;

    /**
     * Prepares everything run() reuses: layout ids, display-size check, decode options, database
     * access and Intents. It must run before run() because it stores the SharedPreferences in
     * App.WidgetUpdateTask_sharedPreferences, which run() reads.
     */
    public WidgetUpdateTask(final Context ctx, final ComponentName thisWidget, final Resources resources) {

        this.ctx = ctx;
        this.manager = AppWidgetManager.getInstance(this.ctx);
        this.thisWidget = thisWidget;
        this.packageName = thisWidget.getPackageName();

        // レイアウトIDの取得
        this.layoutId = R.layout.widget_main;
        this.layoutId_news_prev_in = R.layout.widget_news_prev_in;
        this.layoutId_news_next_in = R.layout.widget_news_next_in;
        this.layoutId_news_next_out= R.layout.widget_news_next_out;
        this.resources = resources;

        // The display size is read once here; for example a 240x320 screen sets QVGAFlag because
        // its width is 240.
        WindowManager winManager = (WindowManager) this.ctx
                .getSystemService(Context.WINDOW_SERVICE);
        Display disp = winManager.getDefaultDisplay();
        if(disp.getWidth() <= 240 || disp.getHeight() <= 240) {
            QVGAFlag = true;
        }
        autoNewsCount = 0;
        // inScaled=false keeps resource bitmaps at their stored pixel size instead of scaling them
        // to screen density; ARGB_8888 keeps full colour and alpha.
        this.option = new BitmapFactory.Options();
        this.option.inScaled = false;
        this.option.inPreferredConfig = Bitmap.Config.ARGB_8888;
        this.option.inPurgeable = false;
        this.option.inInputShareable = false;
        this.option.inDither = true;

        optionBack = new BitmapFactory.Options();
        optionBack.inScaled = false;
        optionBack.inPreferredConfig = Bitmap.Config.ARGB_8888;
        optionBack.inPurgeable = false;
        optionBack.inInputShareable = false;
        optionBack.inDither = true;

        // 設定ファイル取得
        App.WidgetUpdateTask_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

        dbGet = new DatabaseGet(ctx);

        settingIntent = new Intent(this.ctx, Settings.class);
        // Extra the Settings screen receives under the widget_size_no key; this widget always
        // passes 1.
        settingIntent.putExtra(this.ctx.getString(R.string.widget_size_no), 1);
        // Both news Intents target WidgetService, which receives the prev/next taps.
        prevIntent = new Intent(this.ctx, WidgetService.class);
        prevIntent.setAction(this.PREV_BUTTON_ACTION);
        nextIntent = new Intent(this.ctx, WidgetService.class);
        nextIntent.setAction(this.NEXT_BUTTON_ACTION);

    }

    /**
     * Builds one full widget update. The order is: rotate news, set fixed taps, reload flagged
     * parts, apply all cached state to the views, then push them. Any exception skips the push and
     * clears every update flag.
     */
    public void run() {

        try {

            // Flags are read once at the start. updateNewsFlg is not final because a rotation
            // forces a news reload on this run.
            final boolean updateBackFlg = App.WidgetUpdateTask_sharedPreferences.getBoolean(ctx.getString(R.string.widget_update_back), false);
            boolean updateNewsFlg = App.WidgetUpdateTask_sharedPreferences.getBoolean(ctx.getString(R.string.widget_update_news), false);
            final boolean updateMainFlg = App.WidgetUpdateTask_sharedPreferences.getBoolean(ctx.getString(R.string.widget_update_main), false);

            // BEGIN Viewの定義
            RemoteViews rv = new RemoteViews(this.packageName, this.layoutId);
            // news表示用のView（切替時に差し替える）
            RemoteViews rv_news = new RemoteViews(this.packageName, this.layoutId_news_next_in);
            // END Viewの定義

            // BEGIN newsの自動切替
            if(newsList != null && newsList.size() > 0) {

                // Counts 1 through 11 and then resets, so one rotation cycle spans 11 runs.
                autoNewsCount++;

                // 表示が進む場合
                if(prevPageFlg == false) {
                    if(autoNewsCount == 1) {
                        rv.removeAllViews(R.id.news_layout);
                        rv.addView(R.id.news_layout, rv_news);
                    } else if(autoNewsCount == 11) {
                        rv_news = new RemoteViews(this.packageName, this.layoutId_news_next_out);
                        rv.removeAllViews(R.id.news_layout);
                        rv.addView(R.id.news_layout, rv_news);
                    }
                }

                // 表示が戻る場合
                else {
                    // Backward direction after setNewsBottomButton: the counter was reset to 0, so
                    // this run sees 1, attaches prev_in, and switches back to forward rotation.
                    if(autoNewsCount == 1) {
                        rv_news = new RemoteViews(this.packageName, this.layoutId_news_prev_in);
                        rv.removeAllViews(R.id.news_layout);
                        rv.addView(R.id.news_layout, rv_news);
                        prevPageFlg = false;
                    }
                }
                // 1回目表示の場合は行送りしない
                if(autoNewsCount == 1 && initFlg) {
                    setNewsBottomButtonAuto();
                    // Forces the news block below to reload the list and rebuild date1, title1 and
                    // url1 for the advanced index.
                    updateNewsFlg = true;
                } else {
                    initFlg = true;
                }
                // Reset at 11 so the next run counts 1 and triggers the next advance.
                if(autoNewsCount >= 11){
                    autoNewsCount = 0;
                }
            }
            // END newsの自動切替

            final Intent splashIntent = new Intent(ctx, EmtgAppMainActivity.class);
            // The logo tap opens the main activity with the splash_flg extra set to true.
            splashIntent.putExtra(ctx.getString(R.string.splash_flg), true);

            // ロゴタップイベント
            PendingIntent pending = PendingIntent.getActivity(ctx, 0, splashIntent
                    , PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.logo, pending);

            // 設定ボタンのタップイベント
            pending = PendingIntent.getActivity(ctx, 1, settingIntent
                    , PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.setting, pending);

            // 電池残量の取得開始
            // 設定の更新があれば
            if (App.WidgetUpdateTask_sharedPreferences.getBoolean(ctx.getString(R.string.battery_change), false)) {
                battery = App.WidgetUpdateTask_sharedPreferences.getInt(ctx.getString(R.string.battery), -1);
                // With a stored level of -1 the flag is left set, so the check repeats on the next
                // run.
                if (battery >= 0) {
                    // Level to icon: 91–100 gives battery100, 81–90 battery090, 61–80 battery080,
                    // 41–60 battery060, 21–40 battery040, 11–20 battery020, 0–10 battery000. For
                    // example 85 picks battery090.
                    if (battery >= 91) {
                        batteryBitmap = BitmapFactory.decodeResource(resources, R.drawable.battery100, option);
                    } else if (battery >= 81) {
                        batteryBitmap = BitmapFactory.decodeResource(resources, R.drawable.battery090, option);
                    } else if (battery >= 61) {
                        batteryBitmap = BitmapFactory.decodeResource(resources, R.drawable.battery080, option);
                    } else if (battery >= 41) {
                        batteryBitmap = BitmapFactory.decodeResource(resources, R.drawable.battery060, option);
                    } else if (battery >= 21) {
                        batteryBitmap = BitmapFactory.decodeResource(resources, R.drawable.battery040, option);
                    } else if (battery >= 11) {
                        batteryBitmap = BitmapFactory.decodeResource(resources, R.drawable.battery020, option);
                    } else if (battery >= 0) {
                        batteryBitmap = BitmapFactory.decodeResource(resources, R.drawable.battery000, option);
                    } else {
                        batteryBitmap = BitmapFactory.decodeResource(resources, R.drawable.battery000, option);
                    }
                    // Clearing the flag makes later runs reuse batteryBitmap until the level
                    // changes again.
                    final SharedPreferences.Editor editor = App.WidgetUpdateTask_sharedPreferences.edit();
                    editor.putBoolean(ctx.getString(R.string.battery_change), false);
                    editor.commit();
                }
            }
            // 背景画像処理
            if (updateBackFlg) {
                // An empty or absent frame setting falls through to the default bg_a frame in the
                // outer else.
                String frameTmp = App.WidgetUpdateTask_sharedPreferences.getString(ctx.getString(R.string.widgetframe_key), "");
                if(frameTmp != null && frameTmp.length() > 0) {
                    // A built-in frame is used only when its frame-enable string resource equals
                    // "1". Any other value is opened as a file name in app-private storage.
                    if(frameTmp.equals(" frame1") && ctx.getString(R.string.frame1_enable).equals("1")) {
                        backgroundImg = BitmapFactory.decodeResource(resources, R.drawable.bg_a, optionBack);
                        // This fits the frame inside 329x217 while keeping its aspect ratio and
                        // never enlarges it. Example: 987x217 gives scale 3 and a result of
                        // 329x72.
                        float widthRatio = backgroundImg.getWidth() / (float) 329;
                        float heightRatio = backgroundImg.getHeight() / (float) 217;
                        float scale = Math.max(widthRatio, heightRatio);
                        if (scale > 1) {
                            int width = (int) (backgroundImg.getWidth() / scale);
                            int height = (int) (backgroundImg.getHeight() / scale);
                            backgroundImg = Bitmap.createScaledBitmap(backgroundImg, width, height, true);
                        }
                    } else if (frameTmp.equals(" frame2") && ctx.getString(R.string.frame2_enable).equals("1")) {
                        // Same fit-within-329x217 downscale as for the first built-in frame.
                        backgroundImg = BitmapFactory.decodeResource(resources, R.drawable.bg_b, optionBack);
                        float widthRatio = backgroundImg.getWidth() / (float) 329;
                        float heightRatio = backgroundImg.getHeight() / (float) 217;
                        float scale = Math.max(widthRatio, heightRatio);
                        if (scale > 1) {
                            int width = (int) (backgroundImg.getWidth() / scale);
                            int height = (int) (backgroundImg.getHeight() / scale);
                            backgroundImg = Bitmap.createScaledBitmap(backgroundImg, width, height, true);
                        }
                    } else if (frameTmp.equals(" frame3") && ctx.getString(R.string.frame3_enable).equals("1")) {
                        // Same fit-within-329x217 downscale as for the first built-in frame.
                        backgroundImg = BitmapFactory.decodeResource(resources, R.drawable.bg_c, optionBack);
                        float widthRatio = backgroundImg.getWidth() / (float) 329;
                        float heightRatio = backgroundImg.getHeight() / (float) 217;
                        float scale = Math.max(widthRatio, heightRatio);
                        if (scale > 1) {
                            int width = (int) (backgroundImg.getWidth() / scale);
                            int height = (int) (backgroundImg.getHeight() / scale);
                            backgroundImg = Bitmap.createScaledBitmap(backgroundImg, width, height, true);
                        }
                    } else {
                        try {
                            // The setting names a file in app-private storage, decoded with
                            // optionBack and then fitted to 329x217.
                            FileInputStream in = ctx.openFileInput(frameTmp);
                            backgroundImg = BitmapFactory.decodeStream(in, null, optionBack);
                            in.close();

                            float widthRatio = backgroundImg.getWidth() / (float) 329;
                            float heightRatio = backgroundImg.getHeight() / (float) 217;
                            float scale = Math.max(widthRatio, heightRatio);
                            if (scale > 1) {
                                int width = (int) (backgroundImg.getWidth() / scale);
                                int height = (int) (backgroundImg.getHeight() / scale);
                                backgroundImg = Bitmap.createScaledBitmap(backgroundImg, width, height, true);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            backgroundImg = BitmapFactory.decodeResource(resources, R.drawable.bg_a, optionBack);
                            float widthRatio = backgroundImg.getWidth() / (float) 329;
                            float heightRatio = backgroundImg.getHeight() / (float) 217;
                            float scale = Math.max(widthRatio, heightRatio);
                            if (scale > 1) {
                                int width = (int) (backgroundImg.getWidth() / scale);
                                int height = (int) (backgroundImg.getHeight() / scale);
                                backgroundImg = Bitmap.createScaledBitmap(backgroundImg, width, height, true);
                            }
                        }
                    }
                } else {
                    // No frame setting: bg_a is decoded and fitted like the others.
                    backgroundImg = BitmapFactory.decodeResource(resources, R.drawable.bg_a, optionBack);
                    float widthRatio = backgroundImg.getWidth() / (float) 329;
                    float heightRatio = backgroundImg.getHeight() / (float) 217;
                    float scale = Math.max(widthRatio, heightRatio);
                    if (scale > 1) {
                        int width = (int) (backgroundImg.getWidth() / scale);
                        int height = (int) (backgroundImg.getHeight() / scale);
                        backgroundImg = Bitmap.createScaledBitmap(backgroundImg, width, height, true);
                    }
                }
                // Cleared after loading so the frame is decoded once per change; later runs reuse
                // backgroundImg.
                final SharedPreferences.Editor editor = App.WidgetUpdateTask_sharedPreferences.edit();
                editor.putBoolean(ctx.getString(R.string.widget_update_back), false);
                editor.commit();
            }

            // newsデータが更新されているか
            if (updateNewsFlg) {
                // Reloads the whole news list from the database.
                getNews();
                if (this.newsList != null && this.newsList.size() > 0) {
                    // Keeps the index in range after the list shrinks; for example index 7 with 5
                    // items resets to 0.
                    if(this.newsIndexTop >= this.newsList.size()){
                        this.newsIndexTop = 0;
                    }
                    // The date line is the item's date and category joined by one space.
                    this.date1 = this.newsList.get(this.newsIndexTop).get(ctx.getString(R.string.news_date)) + " " + this.newsList.get(this.newsIndexTop).get(ctx.getString(R.string.news_category));
                    this.title1 = this.newsList.get(this.newsIndexTop).get(ctx.getString(R.string.news_title));
                    this.url1 = newsList.get(this.newsIndexTop).get(ctx.getString(R.string.news_link));
                    // An item with an empty title shows the loading placeholder and has no tap
                    // URL.
                    if(this.title1.length() <= 0){
                        this.date1 = "";
                        this.title1 = "Now Loading･･･";
                        this.url1 = "";
                    }
                } else {
                    this.date1 = "";
                    this.title1 = "Now Loading･･･";
                    this.url1 = "";
                }
                // Cleared so news is not reloaded until the flag is set again or a rotation forces
                // it.
                final SharedPreferences.Editor editor = App.WidgetUpdateTask_sharedPreferences.edit();
                editor.putBoolean(ctx.getString(R.string.widget_update_news), false);
                editor.commit();
            }

            // main系データが更新されているか
            if (updateMainFlg) {

                // Reloads banners, both countdown slots and the main image list in one call.
                getContents();

                // メイン画像
                if (mainImgList != null && mainImgList.size() > 0) {
                    // The index is Integer.MAX_VALUE when no entry has a start time in the past,
                    // so such a run gets the loading image.
                    int mainImgIndex = getMainImgIndex();
                    // 該当データがある場合
                    if (mainImgIndex < Integer.MAX_VALUE && mainImgIndex < mainImgList.size()) {
                        String mainImgPath = mainImgList.get(mainImgIndex).get(ctx.getString(R.string.main_img));
                        if (mainImgPath != null && mainImgPath.length() > 0) {
                            try {
                                // A missing file leaves mainImg at its previous value, because
                                // only FileNotFoundException is caught here.
                                FileInputStream in = ctx.openFileInput(mainImgPath);
                                BufferedInputStream bufferedIn = new BufferedInputStream(in, BUFFER_SIZE);
                                BitmapDrawable drawable = new BitmapDrawable(bufferedIn);
                                bufferedIn.close();
                                mainImg = drawable.getBitmap();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            mainImg = BitmapFactory.decodeResource(resources, R.drawable.loading_battery, option);
                        }
                    } else {
                        mainImg = BitmapFactory.decodeResource(resources, R.drawable.loading_battery, option);
                    }
                } else {
                    mainImg = BitmapFactory.decodeResource(resources, R.drawable.loading_battery, option);
                }

                // 左カウントダウン画像
                boolean leftBannerFlg = true;
                if (countdownLeftMap != null && countdownLeftMap.size() > 0
                        && countdownDetailLeftList != null && countdownDetailLeftList.size() > 0) {
                    // The array holds the detail index, days until the event, the tens digit and
                    // the units digit, or is null when there is no current detail or event date.
                    int []countdownImgIndex = getCountdownImgIndex(countdownLeftMap, countdownDetailLeftList);
                    // 該当データがある場合
                    if (countdownImgIndex != null && countdownImgIndex.length > 3) {
                        int index = countdownImgIndex[0];
                        int countdown = countdownImgIndex[1];
                        int countLeftNo = countdownImgIndex[2];
                        int countRightNo = countdownImgIndex[3];
                        if (index < Integer.MAX_VALUE && index < countdownDetailLeftList.size()) {
                            String detailImgPath = countdownDetailLeftList.get(index).get(ctx.getString(R.string.detail_img));
                            String detailUrl = countdownDetailLeftList.get(index).get(ctx.getString(R.string.detail_url));
                            if (detailImgPath != null && detailImgPath.length() > 0) {
                                try {
                                    FileInputStream in = ctx.openFileInput(detailImgPath);
                                    BufferedInputStream bufferedIn = new BufferedInputStream(in, BUFFER_SIZE);
                                    BitmapDrawable drawable = new BitmapDrawable(bufferedIn);
                                    bufferedIn.close();
                                    countdownImgLeft = drawable.getBitmap();
                                    bannerLeftImg = null;
                                    countdownUrlLeft = detailUrl;

                                    // １．イベント当日の場合 || ２．イベントを越えた場合
                                    if (countdown >= 0) {
                                        if (countLeftNo == 0 && countRightNo == 0) {
                                            countdownRestNoLeft = 1; // １．イベント当日の場合
                                        } else {
                                            countdownRestNoLeft = 0;
                                            if (countLeftNo > 0) {
                                                countLeftBitmapLeft = getCountImg(countLeftNo);
                                            } else {
                                                countLeftBitmapLeft = null;
                                            }
                                            countRightBitmapLeft = getCountImg(countRightNo);
                                        }
                                    } else {
                                        countdownRestNoLeft = 2; // ２．イベントを越えた場合
                                    }
                                    // Set only after the image was read, so a missing countdown
                                    // file still lets the banner fallback run.
                                    leftBannerFlg = false;
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Becomes 1 only when the left slot successfully shows banner 0; the right slot
                // then uses banner 1. Otherwise the right slot also starts from banner 0.
                int bannerFlgLeft = 0;
                if (leftBannerFlg) {
                    if (bannerList != null && bannerList.size() > 0) {
                        // The left slot always takes the first banner in the list.
                        Map<String, String> banner = bannerList.get(0);
                        if (banner != null && banner.size() > 0) {
                            String bannerImgPath = banner.get(ctx.getString(R.string.banner_img));
                            String bannerUrl = banner.get(ctx.getString(R.string.banner_url));
                            if (bannerImgPath != null && bannerImgPath.length() > 0) {
                                try {
                                    FileInputStream in = ctx.openFileInput(bannerImgPath);
                                    BufferedInputStream bufferedIn = new BufferedInputStream(in, BUFFER_SIZE);
                                    BitmapDrawable drawable = new BitmapDrawable(bufferedIn);
                                    bufferedIn.close();
                                    bannerLeftImg = drawable.getBitmap();
                                    bannerLeftUrl = bannerUrl;
                                    countdownImgLeft = null;
                                    bannerFlgLeft = 1;
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A banner entry without an image path shows the loading banner
                                // and gets no tap URL.
                                bannerLeftImg = BitmapFactory.decodeResource(resources, R.drawable.loading_banner, option);
                                bannerLeftUrl = "";
                                countdownImgLeft = null;
                            }
                        } else {
                            bannerLeftImg = BitmapFactory.decodeResource(resources, R.drawable.loading_banner, option);
                            bannerLeftUrl = "";
                            countdownImgLeft = null;
                        }
                    } else {
                        bannerLeftImg = BitmapFactory.decodeResource(resources, R.drawable.loading_banner, option);
                        bannerLeftUrl = "";
                        countdownImgLeft = null;
                    }
                }

                // 右カウントダウン画像
                boolean rightBannerFlg = true;
                if (countdownRightMap != null && countdownRightMap.size() > 0
                        && countdownDetailRightList != null && countdownDetailRightList.size() > 0) {
                    int []countdownRightImgIndex = getCountdownImgIndex(countdownRightMap, countdownDetailRightList);
                    // 該当データがある場合
                    if (countdownRightImgIndex != null && countdownRightImgIndex.length > 3) {
                        int index = countdownRightImgIndex[0];
                        int countdownRight = countdownRightImgIndex[1];
                        int countLeftNo = countdownRightImgIndex[2];
                        int countRightNo = countdownRightImgIndex[3];
                        if (index < Integer.MAX_VALUE && index < countdownDetailRightList.size()) {
                            String detailImgPath = countdownDetailRightList.get(index).get(ctx.getString(R.string.detail_img));
                            String detailUrl = countdownDetailRightList.get(index).get(ctx.getString(R.string.detail_url));
                            if (detailImgPath != null && detailImgPath.length() > 0) {
                                try {
                                    FileInputStream in = ctx.openFileInput(detailImgPath);
                                    BufferedInputStream bufferedIn = new BufferedInputStream(in, BUFFER_SIZE);
                                    BitmapDrawable drawable = new BitmapDrawable(bufferedIn);
                                    bufferedIn.close();
                                    countdownImgRight = drawable.getBitmap();
                                    bannerRightImg = null;
                                    countdownUrlRight = detailUrl;

                                    // １．イベント当日の場合 || ２．イベントを越えた場合
                                    if (countdownRight >= 0) {
                                        if (countLeftNo == 0 && countRightNo == 0) {
                                            countdownRestNoRight = 1; // １．イベント当日の場合
                                        } else {
                                            countdownRestNoRight = 0;
                                            if (countLeftNo > 0) {
                                                countLeftBitmapRight = getCountImg(countLeftNo);
                                            } else {
                                                countLeftBitmapRight = null;
                                            }
                                            countRightBitmapRight = getCountImg(countRightNo);
                                        }
                                    } else {
                                        countdownRestNoRight = 2; // ２．イベントを越えた場合
                                    }
                                    rightBannerFlg = false;
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // A null bannerList is handled by the else-if below with the loading banner.
                if (rightBannerFlg && bannerList != null) {
                    // For example, with one banner after the left slot used it (bannerFlgLeft 1),
                    // size 1 is not greater than 1 and the placeholder is shown.
                    if (bannerList.size() > bannerFlgLeft) {
                        Map<String, String> bannerRight = bannerList.get(bannerFlgLeft);
                        if (bannerRight != null && bannerRight.size() > 0) {
                            String bannerRightImgPath = bannerRight.get(ctx.getString(R.string.banner_img));
                            String bannerRightUrlStr = bannerRight.get(ctx.getString(R.string.banner_url));
                            if (bannerRightImgPath != null && bannerRightImgPath.length() > 0) {
                                try {
                                    FileInputStream in = ctx.openFileInput(bannerRightImgPath);
                                    BufferedInputStream bufferedIn = new BufferedInputStream(in, BUFFER_SIZE);
                                    BitmapDrawable drawable = new BitmapDrawable(bufferedIn);
                                    bufferedIn.close();
                                    bannerRightImg = drawable.getBitmap();
                                    bannerRightUrl = bannerRightUrlStr;
                                    countdownImgRight = null;
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                bannerRightImg = BitmapFactory.decodeResource(resources, R.drawable.loading_banner, option);
                                bannerRightUrl = "";
                                countdownImgRight = null;
                            }
                        } else {
                            bannerRightImg = BitmapFactory.decodeResource(resources, R.drawable.loading_banner, option);
                            bannerRightUrl = "";
                            countdownImgRight = null;
                        }
                    } else {
                        bannerRightImg = BitmapFactory.decodeResource(resources, R.drawable.loading_banner, option);
                        bannerRightUrl = "";
                        countdownImgRight = null;
                    }
                } else if (rightBannerFlg) {
                    bannerRightImg = BitmapFactory.decodeResource(resources, R.drawable.loading_banner, option);
                    bannerRightUrl = "";
                    countdownImgRight = null;
                }
                // Cleared so main, countdown and banner data are reloaded only when the flag is
                // set again.
                final SharedPreferences.Editor editor = App.WidgetUpdateTask_sharedPreferences.edit();
                editor.putBoolean(ctx.getString(R.string.widget_update_main), false);
                editor.commit();
            }

            // 背景フレームセット
            if (backgroundImg != null) {
                rv.setImageViewBitmap(R.id.widget_back, backgroundImg);
            }

            // バッテリーセット
            if (battery >= 0 && battery <= 100) {
                if (batteryBitmap != null) {
                    rv.setTextViewText(R.id.battery_text, battery + "%");
                    rv.setImageViewBitmap(R.id.battery_img, batteryBitmap);
                }
            }

            // news 日付
            if ( date1!= null && date1.length() > 0 ) {
                rv_news.setTextViewText(R.id.news_top_date, date1);
                // Colours come from App.getColorResource so the date and title keep their widget
                // colours on every redraw.
                rv_news.setTextColor(R.id.news_top_date, App.getColorResource(R.color.widget_date));
            }
            if ( title1!= null && title1.length() > 0 ) {
                rv_news.setTextViewText(R.id.news_top_title, title1);
                rv_news.setTextColor(R.id.news_top_title, App.getColorResource(R.color.widget_news));
                // setTextSize with a single float is taken in sp, so small screens get a 13sp
                // title.
                if(QVGAFlag) {
                    rv_news.setFloat(R.id.news_top_title, "setTextSize", 13);
                }
            }
            if(url1 != null && url1.length() > 0){
                // The news tap opens the main activity with the item's link in the widget_url
                // extra; with no URL no click is set on news_top.
                final Intent intent_news_top = new Intent(ctx, EmtgAppMainActivity.class);
                intent_news_top.putExtra(ctx.getString(R.string.widget_url), url1);
                final PendingIntent pending_news_top = PendingIntent.getActivity(ctx, 2, intent_news_top
                        , PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setOnClickPendingIntent(R.id.news_top, pending_news_top);
            }

            // The down-arrow icon is set on every run, even before any news has loaded.
            rv.setImageViewResource(R.id.news_next, R.drawable.news_down);

            // Prev and next taps are wired only when news exists; they send the prev/next actions
            // to WidgetService.
            if (this.newsList != null && this.newsList.size() > 0) {
                pending = PendingIntent.getService(ctx, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setOnClickPendingIntent(R.id.news_prev, pending);
                pending = PendingIntent.getService(ctx, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setOnClickPendingIntent(R.id.news_next, pending);
            }

            // メイン画像セット
            if (mainImg != null) {
                // Fits within 171x171 without enlarging; for example 342x200 gives scale 2 and
                // 171x100. The scaled bitmap is stored back, so later runs find scale at most 1
                // and skip scaling.
                float widthRatio = mainImg.getWidth() / (float) 171;
                float heightRatio = mainImg.getHeight() / (float) 171;
                float scale = Math.max(widthRatio, heightRatio);
                if (scale > 1) {
                    int width = (int) (mainImg.getWidth() / scale);
                    int height = (int) (mainImg.getHeight() / scale);
                    mainImg = Bitmap.createScaledBitmap(mainImg, width, height, true);
                }
                rv.setImageViewBitmap(R.id.main_img, mainImg);
            }

            // 左カウントダウン画像セット
            if (countdownImgLeft != null) {
                // The left slot's tap opens the countdown detail URL with request code 4. A
                // countdown with no URL leaves footer_button_left without a new click on this
                // rebuilt view.
                rv.setImageViewBitmap(R.id.countdown_left_img, countdownImgLeft);
                if(countdownUrlLeft != null && countdownUrlLeft.length() > 0){
                    final Intent intent_all_footer = new Intent(ctx, EmtgAppMainActivity.class);
                    intent_all_footer.putExtra(ctx.getString(R.string.widget_url), countdownUrlLeft);
                    final PendingIntent pending_all_footer = PendingIntent.getActivity(ctx, 4, intent_all_footer
                            , PendingIntent.FLAG_UPDATE_CURRENT);
                    rv.setOnClickPendingIntent(R.id.footer_button_left, pending_all_footer);
                }
                rv.setViewVisibility(R.id.banner_left, View.GONE);
                rv.setViewVisibility(R.id.countdown_left, View.VISIBLE);
                // Mode 1 is when the remaining days are 0.
                if (countdownRestNoLeft == 1) {

                    // イベント当日の場合
                    rv.setViewVisibility(R.id.appointed_day_left, View.VISIBLE);
                    rv.setViewVisibility(R.id.countdown_left_text_layout, View.GONE);

                } else if (countdownRestNoLeft == 0) {

                    // 残り日数を表示する場合
                    rv.setViewVisibility(R.id.countdown_left_text_layout, View.VISIBLE);
                    rv.setViewVisibility(R.id.appointed_day_left, View.GONE);
                    if (countLeftBitmapLeft != null) {
                        rv.setImageViewBitmap(R.id.countdown_left_date_left, countLeftBitmapLeft);
                        rv.setViewVisibility(R.id.countdown_left_date_left, View.VISIBLE);
                    } else {
                        // INVISIBLE instead of GONE keeps the tens position, so a single-digit
                        // count keeps the same layout.
                        rv.setViewVisibility(R.id.countdown_left_date_left, View.INVISIBLE);
                    }
                    if (countRightBitmapLeft != null) {
                        rv.setImageViewBitmap(R.id.countdown_left_date_right, countRightBitmapLeft);
                    }

                } else if (countdownRestNoLeft == 2) {

                    // イベントを越えた場合
                    rv.setViewVisibility(R.id.countdown_left_text_layout, View.GONE);
                    // After the event, both the digits and the event-day view are hidden, leaving
                    // only the countdown image.
                    rv.setViewVisibility(R.id.appointed_day_left, View.INVISIBLE);

                }
            } else if (bannerLeftImg != null) {
                // Banner fallback for the left slot, with its own request code 5 so its URL does
                // not replace the countdown one.
                rv.setImageViewBitmap(R.id.banner_left_img, bannerLeftImg);
                if(bannerLeftUrl != null && bannerLeftUrl.length() > 0){
                    final Intent intent_all_footer = new Intent(ctx, EmtgAppMainActivity.class);
                    intent_all_footer.putExtra(ctx.getString(R.string.widget_url), bannerLeftUrl);
                    final PendingIntent pending_all_footer = PendingIntent.getActivity(ctx, 5, intent_all_footer
                            , PendingIntent.FLAG_UPDATE_CURRENT);
                    rv.setOnClickPendingIntent(R.id.footer_button_left, pending_all_footer);
                }
                rv.setViewVisibility(R.id.banner_left, View.VISIBLE);
                rv.setViewVisibility(R.id.countdown_left, View.GONE);
            }

            // 右カウントダウン画像セット
            if (countdownImgRight != null) {
                // Mirrors the left slot's logic with the right-side view ids and request codes 6
                // and 7.
                rv.setImageViewBitmap(R.id.countdown_right_img, countdownImgRight);
                if(countdownUrlRight != null && countdownUrlRight.length() > 0){
                    final Intent intent_all_footer = new Intent(ctx, EmtgAppMainActivity.class);
                    intent_all_footer.putExtra(ctx.getString(R.string.widget_url), countdownUrlRight);
                    final PendingIntent pending_all_footer = PendingIntent.getActivity(ctx, 6, intent_all_footer
                            , PendingIntent.FLAG_UPDATE_CURRENT);
                    rv.setOnClickPendingIntent(R.id.footer_button_right, pending_all_footer);
                }
                rv.setViewVisibility(R.id.banner_right, View.GONE);
                rv.setViewVisibility(R.id.countdown_right, View.VISIBLE);
                if (countdownRestNoRight == 1) {

                    // イベント当日の場合
                    rv.setViewVisibility(R.id.appointed_day_right, View.VISIBLE);
                    rv.setViewVisibility(R.id.countdown_right_text_layout, View.GONE);

                } else if (countdownRestNoRight == 0) {

                    // 残り日数を表示する場合
                    rv.setViewVisibility(R.id.countdown_right_text_layout, View.VISIBLE);
                    rv.setViewVisibility(R.id.appointed_day_right, View.GONE);
                    if (countLeftBitmapRight != null) {
                        rv.setImageViewBitmap(R.id.countdown_right_date_left, countLeftBitmapRight);
                        rv.setViewVisibility(R.id.countdown_right_date_left, View.VISIBLE);
                    } else {
                        // As on the left, INVISIBLE keeps the tens position for single-digit
                        // counts.
                        rv.setViewVisibility(R.id.countdown_right_date_left, View.INVISIBLE);
                    }
                    if (countRightBitmapRight != null) {
                        rv.setImageViewBitmap(R.id.countdown_right_date_right, countRightBitmapRight);
                    }

                } else if (countdownRestNoRight == 2) {

                    // イベントを越えた場合
                    rv.setViewVisibility(R.id.appointed_day_right, View.INVISIBLE);
                    rv.setViewVisibility(R.id.countdown_right_text_layout, View.GONE);

                }

            } else if (bannerRightImg != null) {
                rv.setImageViewBitmap(R.id.banner_right_img, bannerRightImg);
                if(bannerRightUrl != null && bannerRightUrl.length() > 0){
                    final Intent intent_all_footer = new Intent(ctx, EmtgAppMainActivity.class);
                    intent_all_footer.putExtra(ctx.getString(R.string.widget_url), bannerRightUrl);
                    final PendingIntent pending_all_footer = PendingIntent.getActivity(ctx, 7, intent_all_footer
                            , PendingIntent.FLAG_UPDATE_CURRENT);
                    rv.setOnClickPendingIntent(R.id.footer_button_right, pending_all_footer);
                }
                rv.setViewVisibility(R.id.banner_right, View.VISIBLE);
                rv.setViewVisibility(R.id.countdown_right, View.GONE);
            }

            // 部品の更新
            this.manager.updateAppWidget(this.thisWidget, rv);

        } catch (Exception e) {
            // Any failure skips this push and clears all three flags, so the next run does not
            // repeat the same failing reload but keeps showing cached state.
            Log.e(TAG, "task error", e);
            final SharedPreferences.Editor editor = App.WidgetUpdateTask_sharedPreferences.edit();
            editor.putBoolean(ctx.getString(R.string.widget_update_back), false);
            editor.putBoolean(ctx.getString(R.string.widget_update_news), false);
            editor.putBoolean(ctx.getString(R.string.widget_update_main), false);
            editor.commit();
        }
    }

    /**
     * Replaces the cached list; run() calls this only on runs where updateNewsFlg is set.
     */
    public void getNews()
    {
        newsList = dbGet.getNews();
    }

    /**
     * Loads banners, both countdown slots and main images in that order. The countdown queries get
     * the current time formatted as yyyy-MM-dd HH:mm:ss.
     */
    public void getContents()
    {
        bannerList = dbGet.getBanner();

        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nowDateString = dateFormat.format(now);

        // Slot "0" feeds the left countdown and slot "1" the right. Detail lists are fetched only
        // for the start/end range of a countdown that was found.
        countdownLeftMap = dbGet.getCountdown("0", nowDateString);
        // With an empty countdown result the detail list keeps its earlier value; run() ignores it
        // because it also requires the countdown map to be non-empty.
        if(countdownLeftMap.size() > 0){
            String start = countdownLeftMap.get(ctx.getString(R.string.countdown_start_date));
            String end = countdownLeftMap.get(ctx.getString(R.string.countdown_end_date));
            countdownDetailLeftList = dbGet.getCountdownDetail("0", start, end);
        }
        countdownRightMap = dbGet.getCountdown("1", nowDateString);
        if(countdownRightMap.size() > 0){
            String start = countdownRightMap.get(ctx.getString(R.string.countdown_start_date));
            String end = countdownRightMap.get(ctx.getString(R.string.countdown_end_date));
            countdownDetailRightList = dbGet.getCountdownDetail("1", start, end);
        }
        mainImgList = dbGet.getMainImg();
    }

    /**
     * Returns the entry whose start time is the most recent one before now. Example at 12:00 with
     * starts 10:00, 11:00 and 13:00: diffs are 2h, 1h and negative, so the 11:00 entry wins.
     * Unparseable dates and a start exactly at now are skipped, and the strict comparison keeps
     * the first of equal times.
     */
    public int getMainImgIndex ()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = Calendar.getInstance().getTime();
        long nowTime = now.getTime();
        int returnIndex = Integer.MAX_VALUE;
        long diffTime = Long.MAX_VALUE;
        for (int i = 0; i < mainImgList.size(); i++) {
            String start = mainImgList.get(i).get(ctx.getString(R.string.main_start_date));
            Date nextValidDate = null;
            try {
                nextValidDate = dateFormat.parse(start);
            } catch (ParseException e) {}
            if (nextValidDate != null) {
                long nextValidTime = nextValidDate.getTime();
                long diffNextValid = nowTime - nextValidTime;
                if (diffNextValid > 0 && diffNextValid < diffTime) {
                    returnIndex = i;
                    diffTime = diffNextValid;
                }
            }
        }
        return returnIndex;
    }

    /**
     * Picks the current detail entry the same way getMainImgIndex does, then counts whole days
     * from local midnight today to the event date. Example: an event 23 days ahead returns {index,
     * 23, 2, 3}.
     */
    public int[] getCountdownImgIndex(Map<String, String> countdownMap, List<Map<String, String>> countdownDetailList)
    {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = Calendar.getInstance().getTime();
        long nowTime = now.getTime();
        int returnIndex = Integer.MAX_VALUE;
        long diffTime = Long.MAX_VALUE;
        for (int i = 0; i < countdownDetailList.size(); i++) {
            String start = countdownDetailList.get(i).get(ctx.getString(R.string.detail_start_date));
            Date nextValidDate = null;
            try {
                nextValidDate = dateFormat.parse(start);
            } catch (ParseException e) {}
            if (nextValidDate != null) {
                long nextValidTime = nextValidDate.getTime();
                long diffNextValid = nowTime - nextValidTime;
                if (diffNextValid > 0 && diffNextValid < diffTime) {
                    returnIndex = i;
                    diffTime = diffNextValid;
                }
            }
        }

        // Allocated up front and replaced with null when no detail has started or the event date
        // does not parse.
        int []countdownIndex = null;
        countdownIndex = new int[4];
        // 該当イベントがある場合
        if (returnIndex < Integer.MAX_VALUE) {
            // Midnight today in local time. The event date parsed from yyyy-MM-dd is also local
            // midnight, so the difference is in whole days.
            long nowDateTime = new Date(now.getYear(), now.getMonth(), now.getDate(), 0, 0 ,0).getTime();

            SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
            String event = countdownMap.get(ctx.getString(R.string.countdown_event_date));
            Date eventDate = null;
            try {
                eventDate = dateFormat2.parse(event);
            } catch (ParseException e) {}
            if (eventDate != null) {
                long eventTime = eventDate.getTime();
                // Division truncates toward zero: an event tomorrow gives 1, today gives 0, and
                // yesterday gives -1.
                long countdown = (eventTime - nowDateTime) / (1000*60*60*24);
                // Splits the count into tens and units for the digit images; for 23, tens 2 and
                // units 3.
                int countLeftNo = (int)(countdown / 10);
                int countRightNo = (int)(countdown % 10);
                countdownIndex[0] = returnIndex;
                countdownIndex[1] = (int)countdown;
                countdownIndex[2] = countLeftNo;
                countdownIndex[3] = countRightNo;
            } else {
                countdownIndex = null;
            }
        } else {
            countdownIndex = null;
        }
        return countdownIndex;
    }

    /**
     * Maps a single digit 0–9 to its num_ drawable; any other value returns null.
     */
    public Bitmap getCountImg(int index)
    {
        Bitmap retBitmap = null;
        switch(index) {
            case 0:
                retBitmap = BitmapFactory.decodeResource(resources, R.drawable.num_0, option);
                break;
            case 1:
                retBitmap = BitmapFactory.decodeResource(resources, R.drawable.num_1, option);
                break;
            case 2:
                retBitmap = BitmapFactory.decodeResource(resources, R.drawable.num_2, option);
                break;
            case 3:
                retBitmap = BitmapFactory.decodeResource(resources, R.drawable.num_3, option);
                break;
            case 4:
                retBitmap = BitmapFactory.decodeResource(resources, R.drawable.num_4, option);
                break;
            case 5:
                retBitmap = BitmapFactory.decodeResource(resources, R.drawable.num_5, option);
                break;
            case 6:
                retBitmap = BitmapFactory.decodeResource(resources, R.drawable.num_6, option);
                break;
            case 7:
                retBitmap = BitmapFactory.decodeResource(resources, R.drawable.num_7, option);
                break;
            case 8:
                retBitmap = BitmapFactory.decodeResource(resources, R.drawable.num_8, option);
                break;
            case 9:
                retBitmap = BitmapFactory.decodeResource(resources, R.drawable.num_9, option);
                break;
        }
        return retBitmap;
    }

    /**
     * Moves forward one item, wrapping from the last item to 0; for example with 4 items, index 3
     * becomes 0. Resetting the counter and initFlg makes the next run attach next_in without
     * advancing again.
     */
    public void setNewsTopButton()
    {
        if(this.newsList != null){
            if(this.newsList.size() > 1){
                if(newsIndexTop >= this.newsList.size() -1 ){
                    newsIndexTop = 0;
                } else {
                    newsIndexTop++;
                }
            }
            this.autoNewsCount = 0;
            this.initFlg = false;
        }
    }

    /**
     * Moves back one item, wrapping from 0 to the last; with 4 items, 0 becomes 3. prevPageFlg
     * makes the next run attach the prev_in layout.
     */
    public void setNewsBottomButton()
    {
        if(this.newsList != null){
            if(this.newsList.size() > 1){
                if(newsIndexTop <= 0){
                    newsIndexTop = this.newsList.size() -1;
                } else {
                    newsIndexTop--;
                }
            }
            this.autoNewsCount = 0;
            this.initFlg = false;
            this.prevPageFlg = true;
        }
    }

    /**
     * The automatic forward step used by run(); unlike the button methods it leaves the counter
     * and flags alone, because run() manages them.
     */
    public void setNewsBottomButtonAuto()
    {
        // With zero or one item the index does not move.
        if(this.newsList != null && this.newsList.size() > 1){
            if(newsIndexTop >= this.newsList.size() -1){
                newsIndexTop = 0;
            } else {
                newsIndexTop++;
            }
        }
    }
}
