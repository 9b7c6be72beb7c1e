/*
 * Keeps the Android Application object as a static singleton, along with public static fields that
 * screens, widgets and services share: the main activity and its WebView, widget timers,
 * preferences and login results. It also builds the User-Agent used on API calls. That agent is
 * the WebView default string joined to a custom part carrying the UID, AID, app version, OS
 * release and app id, and each piece is cached in a static field once it is built non-empty.
 * Resource lookups and a small key/value table in SQLite, reached through DatabaseHelper, complete
 * the shared helpers. The helpers reach their Context through getInstance, so they work only after
 * Android has constructed this class.
 */
package jp.valvatro;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ScheduledFuture;

public class App extends Application  implements  Serializable{

    /**
     * シングルトンのインスタンスを保持する。
     */
    private static App instance = null;
    
    

    /**
     * コンストラクタ。 このクラスは Android により生成されるので、 コンストラクタは private ではない。
     */
    public App() {
        super();
        // Android creates the Application once per process before any component runs, and storing
        // it here is what makes getInstance and the static helpers usable.
        instance = this;
    }

    /**
     * シングルトンなインスタンスを提供する。
     */
    public static App getInstance() {
        return instance;
    }

    /**
     * メインのアクティビティのインスタンスを保持する。(staticメソッドからアクセスするため)
     */
    public static Activity EmtgAppMainActivity_instance;
    
    /**
     * メインのアクティビティのWebViewのインスタンスを保持する。(staticメソッドからアクセスするため)
     */
    public static WebView EmtgAppMainActivity_mainWv;
    
    /**
     * バインドされているメインメニューウィジェットの状態を保持する。
     */
    public static HashSet<Class<?>> Utility_mainSet = new HashSet<Class<?>>();
        
    /**
     * バインドされてるニュースウィジェットの状態を保持する。
     */
    public static HashSet<Class<?>> Utility_newsSet = new HashSet<Class<?>>();
    
    /**
     * ウィジェット自動更新タイマーの実装クラスのインスタンスを保持する。うぃじぇっと１
     */
    public static ScheduledFuture<?> WidgetService_scheduledFuture = null;
    
    /**
     * ウィジェット自動更新タイマーの実装クラスのインスタンスを保持する。うぃじぇっと小
     */
    public static ScheduledFuture<?> WidgetServiceSmall_scheduledFuture = null;
    
    /**
     * WidgetUpdateTask用のSharedPreferences
     */
    public static SharedPreferences WidgetUpdateTask_sharedPreferences;
    
    /**
     * WidgetUpdateTaskSmall用のSharedPreferences
     */
    public static SharedPreferences WidgetUpdateTaskSmall_sharedPreferences;
    
    /**
     * Settings用のSharedPreferences
     */
    public static SharedPreferences Settings_sharedPreferences;
    
    /**
     * ダウンロードスレッドタスクのkey
     */
    public static ArrayList<String>ImageDownloadService_downloadTask = new ArrayList<String>();
    
    
    //ログイン(AuthUtil)関連の変数群
    /**
     * AuthUtil_xml用のHashMap
     */
    public static HashMap<String,String>  AuthUtil_xmlHm;
    
    /**
     * AuthUtil_認証シーケンス
     */
    public static String AuthUtil_seqno;
    
    /**
     * AuthUtil_通信結果コード
     */
    public static String AuthUtil_retcode = "";
    
    /**
     * AuthUtil_登録シーケンス
     */
    public static String AuthUtil_reason = "";
    
    /**
     * AuthUtil_有効期限
     */
    public static String AuthUtil_duedate = "";
    
    /**
     * EmtgAppMainActivityアプリログイン成功フラグ
     */
    public static boolean EmtgAppMainActivity_appLoginEnable = false;
    
    
    /**
     * 通常のUserAgent.
     */
    private static String normalUserAgent = "";
    
    /**
     * UserAgentのカスタムパート.
     */
    private static String customPartUserAgent = "";
    
    /**
     * 文字列のUserAgentを生成する.
     */
    public static String createNormalUserAgent(){
        // This local shadows the static cache; only createUserAgent and getNormalUserAgent store
        // the returned value.
        String normalUserAgent = "";
        
        // A throwaway WebView supplies the platform's default agent string, and its Context serves
        // the newer API.
        WebView w = new WebView(App.getInstance());
        
        // API 17 added the static getDefaultUserAgent; older releases read the agent from a
        // WebView's settings.
        if (Build.VERSION.SDK_INT >= 17) {
            normalUserAgent = WebSettings.getDefaultUserAgent(w.getContext());
        } else {
            normalUserAgent = w.getSettings().getUserAgentString();
        }
        
        // If the WebView reports an empty string, the last saved value in the default preferences
        // is used instead. A non-empty result refreshes that saved copy so later fallbacks can use
        // it.
        if(normalUserAgent.equals("")){
            normalUserAgent = PreferenceManager.getDefaultSharedPreferences(
                App.getInstance()).getString(App.getStringResource(
                    R.string.keep_webview_normal_user_agent_key), "");
        }else{
            SharedPreferences.Editor editor = 
                PreferenceManager.getDefaultSharedPreferences(
                    App.getInstance()).edit();
            
            editor.putString(App.getStringResource(
                R.string.keep_webview_normal_user_agent_key), normalUserAgent);
            // commit writes synchronously, so the value is stored before the method returns.
            editor.commit();
        }
        
        return normalUserAgent;
    }
    
    /**
     * 文字列のUserAgentを生成する.
     */
    public static String createCustomPartUserAgent(){
        // Returns an empty string if any step throws, which leaves the cache empty so the next
        // caller tries again.
        String customPartUserAgent = "";
        try {
            AuthUtil auth = new AuthUtil(App.getInstance());
            
            PackageInfo info = App.getInstance().getPackageManager()
                .getPackageInfo(App.getInstance().getPackageName(), PackageManager.GET_META_DATA);
            
            // The result has the shape "**boundary**
            // X-SMARTPHONE-UID:<uid>;X-SMARTPHONE-AID:<aid>;v=<versionName>;osv=<release>;X-APP-ID:<app
            // id>;".
            customPartUserAgent = 
                    "**boundary** "
                    + "X-SMARTPHONE-UID:" + auth.getmUID() + ";"
                    + "X-SMARTPHONE-AID:" + auth.getmAID() + ";"
                    + "v" + "=" + info.versionName + ";"
                    + "osv" + "=" + android.os.Build.VERSION.RELEASE  + ";"
                    + "X-APP-ID" + ":" + App.getStringResource(R.string.app_id) + ";";
            
        } catch (Exception e) {
            Log.e("App", "createUserAgent exception.", e);
        }
        return customPartUserAgent;
    }
    
    /**
     * UserAgent文字列を生成する
     */
    public static void createUserAgent(){
        
        // An empty field means the piece is not yet built; a build that itself returns empty is
        // retried on the next call.
        if(normalUserAgent.equals("")){
            normalUserAgent = createNormalUserAgent();
        }
        if(customPartUserAgent.equals("")){
            customPartUserAgent = createCustomPartUserAgent();
        }
    }
    
    /**
     * 文字列のUserAgentを生成する.
     */
    public static String getNormalUserAgent(){
        
        if(normalUserAgent.equals("")){
            normalUserAgent = createNormalUserAgent();
        }
        
        return normalUserAgent;
    }
    
    /**
     * 文字列のUserAgentを生成する.
     */
    public static String getCustomPartUserAgent(){
        
        if(customPartUserAgent.equals("")){
            customPartUserAgent = createCustomPartUserAgent();
        }
        
        return customPartUserAgent;
    }
    
    /**
     * 文字列のUserAgentを返却する.
     */
    public static String getUserAgent(){
        
        createUserAgent();
        
        // No separator is added here, so the custom part's leading marker follows the normal agent
        // directly.
        return normalUserAgent + customPartUserAgent;
    }
    
    /**
     * リソースから文字列を取得する。
     * 
     * R参照クラスのID（数値）を指定する。
     */
    public static String getStringResource(int resourceId) {
        // The resource helpers resolve the id against the Application's resources, so they fail
        // while getInstance is still null.
        return App.getInstance().getString(resourceId);
    }
    
    /**
     * リソースから整数を取得する。
     * 
     * R参照クラスのID（数値）を指定する。
     */
    public static int getIntegerResource(int resourceId) {
        return App.getInstance().getResources().getInteger(resourceId);
    }
    
    /**
     * リソースから色を取得する。
     * 
     * R参照クラスのID（数値）を指定する。
     */
    public static int getColorResource(int resourceId) {
        return App.getInstance().getResources().getColor(resourceId);
    }
    
    /**
     * ユーザの設定値を保存する.
     */
    public static boolean setUserSettingValue(String key, String value){
        
        // Each call opens its own helper and connection and closes them in finally, so no handle
        // is kept between calls.
        DatabaseHelper helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getWritableDatabase();
        
        try {            
            // DBに登録
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);

            // The lookup opens and closes its own connection, which is why the writable handle is
            // fetched again before writing.
            String oldValue = getUserSettingValue(key);
            
            db = helper.getWritableDatabase();
            
            // A null lookup means no row exists for the key, so a row is inserted; otherwise the
            // existing row is updated in place, which keeps one row per key.
            if(oldValue == null){
                db.insert("user_settings", null, values);
            }
            else{
                db.update("user_settings", values, "key=?", new String[]{key});
            }
            
        } catch (Exception e) {
            Log.e("SQLDo ERR", "SQLDo: " + e.getMessage());
            // Database errors are logged and reported as false, and the finally block still closes
            // the connection.
            return false;
        }finally{
            // DBを閉じる
            db.close();
        }

        return true;

    }
    
    /**
     * ユーザの設定値を取得する.
     */
    public static String getUserSettingValue(String key){
        DatabaseHelper helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();
         
        String returnValue = null;
        try {
            // A null projection returns every column in table order, and index 1 is read as the
            // value, so the table's second column must hold it.
            Cursor c = db.query("user_settings", null, "key=?", new String[]{key}, null, null, null);
            
            // Returns null when no row matches; if several rows match, only the first is read.
            if(c.getCount() > 0){
                c.moveToFirst();
                returnValue = c.getString(1);
            }
            c.close();
        } finally {
            // DBを閉じる
            db.close();
        }
        
        return returnValue;
    }
}
