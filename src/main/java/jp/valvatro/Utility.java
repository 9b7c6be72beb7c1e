/*
 * Stores and reads app settings and schedules the background download alarms. The version-up and
 * new-install flags go through App's user-setting store as the strings "1" and "0". All other
 * values live in the private SharedPreferences file "pref" and are written with commit(). The two
 * schedule methods set or cancel repeating AlarmManager alarms that start DownloadContentsService
 * and DownloadNewsService. They track the classes that enabled each alarm in the shared sets
 * App.Utility_mainSet and App.Utility_newsSet, so an alarm is cancelled only after every requester
 * has disabled it.
 */
package jp.valvatro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Date;

/**
 * ユーティリティクラス
 */
public class Utility {
	
	private static final String TAG = Utility.class.getSimpleName();

	//設定値
	public static boolean getVersionUp(Context context) {
		// A missing value (null) or any value other than "1" reads as false.
		String v = App.getUserSettingValue("version_up");
		if (v == null) return false;
		return v.equals("1");
	}
	public static void saveVersionUp(Context context, boolean flag) {
		// Writes "1" or "0" so that the equals("1") check in getVersionUp reads the same flag
		// back.
		if (flag)
			App.setUserSettingValue("version_up", "1");
		else
			App.setUserSettingValue("version_up", "0");
	}
	public static boolean getNewInstall(Context context) {
		String v = App.getUserSettingValue("new_install");
		if (v == null) return false;
		return v.equals("1");
	}
	public static void saveNewInstall(Context context, boolean flag) {
		if (flag)
			App.setUserSettingValue("new_install", "1");
		else
			App.setUserSettingValue("new_install", "0");
	}
	
	//振動フラグ
	public static void savePushVibrationFlag(Context context, boolean vibe) {
		// commit() writes synchronously and returns only after the file is saved, so a read right
		// after this call sees the new value.
		SharedPreferences preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("push_vibration_flag", vibe);
		editor.commit();
	}
	public static boolean getPushVibrationFlag(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		// Defaults to true when nothing has been saved, so vibration is on before the user changes
		// it.
		return preferences.getBoolean("push_vibration_flag", true);
	}
	
	//チェックマーク
	public static void savePushFlag(Context context, boolean flag) {
		SharedPreferences preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("push_flag", flag);
		editor.commit();
	}
	public static boolean getPushFlag(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		// Also defaults to true when unset.
		return preferences.getBoolean("push_flag", true);
	}
	
	//バージョン名
	public static String getVersionName(Context context) {
		// Stays null if the package lookup throws NameNotFoundException, because that exception is
		// swallowed.
		String version = null;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			version = info.versionName;
		}catch(PackageManager.NameNotFoundException e) {
		}
		return version;
	}
	
	//リンクURL
	public static void savePushUrl(Context context, String url) {
		SharedPreferences preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("push_url", url);
		editor.commit();
	}
	public static String getPushUrl(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		// Defaults to an empty string, not null like the registration id and device token getters.
		return preferences.getString("push_url", "");
	}
	public static void savePushId(Context context, int id) {
		SharedPreferences preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("push_id", id);
		editor.commit();
	}
	public static int getPushId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		return preferences.getInt("push_id", 0);
	}
	
	//レジストレーションID
	public static void saveRegistrationId(Context context, String registration_id) {
		SharedPreferences preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("registration_id", registration_id);
		editor.commit();
	}
	public static String getRegistrationId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		// null means no registration id has been saved.
		return preferences.getString("registration_id", null);
	}
	
	//Device Token
	public static void saveDeviceToken(Context context, String device_token) {
		SharedPreferences preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("sp_key_device_token", device_token);
		editor.commit();
	}
	public static String getDeviceToken(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		return preferences.getString("sp_key_device_token", null);
	}
	
	//ホワイトリスト更新日時
	public static void saveWhiteListUpdate(Context context, Date update) {
		SharedPreferences preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Stored as epoch milliseconds, so update must be non-null.
		editor.putLong("sp_whitelist_update", update.getTime());
		editor.commit();
	}
	public static Date getWhiteListUpdate(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		// An unset value reads back as 0 ms, which gives a Date at the epoch.
		return new Date(preferences.getLong("sp_whitelist_update", 0));
	}
	
	/**
	 * Adds or removes cls as a requester of the repeating DownloadContentsService alarm, whose
	 * period comes from Settings.getUpdateInterval. Settings and DownloadContents are not added to
	 * the set. They only reschedule an alarm that is already requested.
	 */
	static public void scheduleMain(Context context, Class<?> cls, boolean enable) {
		// Locking on the shared set keeps the set change and the alarm change together when
		// widgets, services and settings call this concurrently.
		synchronized (App.Utility_mainSet) {
			AlarmManager service = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(Intent.ACTION_SYNC, null, context, DownloadContentsService.class);
			// The same request code (0) and the same explicit intent give the same PendingIntent
			// on every call, so cancel() removes the earlier alarm before setRepeating replaces
			// it.
			PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			if (enable) {
				// Any other class becomes a requester, and the first run comes 3000 ms from now.
				if(!cls.getName().equals(context.getPackageName() + ".Settings") &&
						!cls.getName().equals(context.getPackageName() + ".DownloadContents")) 
				{
					long interval = Settings.getUpdateInterval(context);
					long triggerAtTime = System.currentTimeMillis() + 3000;
					service.cancel(pIntent);
					service.setRepeating(AlarmManager.RTC, triggerAtTime, interval, pIntent);
					App.Utility_mainSet.add(cls);
				} else if(!App.Utility_mainSet.isEmpty() && cls.getName().equals(context.getPackageName() + ".Settings")){
					long interval = Settings.getUpdateInterval(context);
					long triggerAtTime = System.currentTimeMillis() + 10;
					service.cancel(pIntent);
					service.setRepeating(AlarmManager.RTC, triggerAtTime, interval, pIntent);
				} else if(!App.Utility_mainSet.isEmpty() && cls.getName().equals(context.getPackageName() + ".DownloadContents")){
					long interval = Settings.getUpdateInterval(context);
					long triggerAtTime = System.currentTimeMillis() + 180000;
					service.cancel(pIntent);
					service.setRepeating(AlarmManager.RTC, triggerAtTime, interval, pIntent);
				}
			} else {
				App.Utility_mainSet.remove(cls);
				// Cancels only when the last requester is removed. While other classes remain, the
				// alarm keeps running.
				if(App.Utility_mainSet.isEmpty()) {
					service.cancel(pIntent);
				}
			}
		}
	}
	/**
	 * Same requester scheme as scheduleMain, for DownloadNewsService, with a fixed period of
	 * 60*60*1000 = 3,600,000 ms, which is one hour.
	 */
	static public void scheduleNews(Context context, Class<?> cls, boolean enable) {
		synchronized (App.Utility_newsSet) {
			AlarmManager service = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(Intent.ACTION_SYNC, null, context, DownloadNewsService.class);
			PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			if (enable) {
				// Any class other than DownloadNews registers and triggers at once. DownloadNews
				// pushes the next run 180000 ms out without registering itself. Unlike
				// scheduleMain, it does not check whether the set is empty.
				if(!cls.getName().equals(context.getPackageName() + ".DownloadNews")) 
				{
					long triggerAtTime = System.currentTimeMillis();
					long interval	   = 60*60*1000;
					service.cancel(pIntent);
					service.setRepeating(AlarmManager.RTC, triggerAtTime, interval, pIntent);
					App.Utility_newsSet.add(cls);
				} else {
					long triggerAtTime = System.currentTimeMillis() + 180000;
					long interval	   = 60*60*1000;
					service.cancel(pIntent);
					service.setRepeating(AlarmManager.RTC, triggerAtTime, interval, pIntent);
				}
			} else {
				App.Utility_newsSet.remove(cls);
				if(App.Utility_newsSet.isEmpty()) {
					service.cancel(pIntent);
				}
			}
		}
	}

	public static void saveReviewStatus(Context context, int status) {
		SharedPreferences preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("review_status", status).commit();
	}
	public static int getReviewStatus(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		// The default when nothing is saved is the integer resource review_mode_default_value.
		return preferences.getInt("review_status", App.getIntegerResource(R.integer.review_mode_default_value));
	}
	
}
