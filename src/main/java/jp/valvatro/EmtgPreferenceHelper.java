/*
 * Reads and writes the SDK's string values in one app-private SharedPreferences file. Every getter
 * returns an empty string when its key is absent, so an absent key and a stored empty string look
 * the same. One save method writes with commit() and the rest with apply().
 */
package jp.valvatro;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * <pre>
 * EMTG SDK共有プリファレンスの値へアクセスをするためのセレクタクラス
 * </pre>
 */
public final class EmtgPreferenceHelper {

	// 　EMTGの共有プリファレンス
	private static final String EMTG_PREFERENCES = "EmtgPreferences";

	// プリファレンスキーの定義
	private static final String KEY_EMTG_OEM_USER_ID = "emtg_oem_user_id"; // OEMユーザID
	private static final String KEY_EMTG_LOGIN_SESSION_ID = "emtg_login_session_id"; // ログインセッションID
	private static final String KEY_EMTG_DEVICE_TOKEN = "emtg_device_token"; // デバイストークン
	/**
	 * These two keys are stored literally as "APP-AID" and "APP-UID".
	 */
	private static final String KEY_EMTG_AID = "APP-AID";
	private static final String KEY_EMTG_UID = "APP-UID";
	private static final String EMTG_STAMP_LOGS = "emtg_stamp_logs";
	private static final String KEY_EMTG_APP_VERSION = "emtg_app_version";

	/**
	 * 共有プリファレンスをオープンします。
	 */
	private static SharedPreferences getEmtgPreferences(Context context) {
		// MODE_PRIVATE restricts the file to this app; each helper call reopens it by name.
		return context.getSharedPreferences(EMTG_PREFERENCES,
				Context.MODE_PRIVATE);
	}

	/**
	 * OemUserIdをオープンされた共有プリファレンスから探します。
	 * 
	 * @return OemUserIdが存在しない場合、空文字
	 */
	public static String getOemUserId(Context context) {
		return getEmtgPreferences(context).getString(KEY_EMTG_OEM_USER_ID, "");
	}

	/**
	 * LoginSessionIdをオープンされた共有プリファレンスから探します。
	 * 
	 * @return LoginSessionIdが存在しない場合、空文字
	 */
	public static String getLoginSessionId(Context context) {
		return getEmtgPreferences(context).getString(KEY_EMTG_LOGIN_SESSION_ID,
				"");
	}

	/**
	 * DeviceTokenをオープンされた共有プリファレンスから探します。
	 * 
	 * @return DeviceTokenが存在しない場合、空文字
	 */
	public static String getDeviceToken(Context context) {
		return getEmtgPreferences(context).getString(KEY_EMTG_DEVICE_TOKEN, "");
	}

	/**
	 * DeviceTokenをSharedPreferencesに保存します。
	 */
	public static void saveDeviceToken(Context context, String deviceToken) {
		// commit() writes synchronously on the calling thread; its boolean result is ignored here.
		getEmtgPreferences(context).edit()
				.putString(KEY_EMTG_DEVICE_TOKEN, deviceToken).commit();
	}

	/**
	 * Emtg AIDをSharedPreferencesに保存します。
	 */
	public static void saveEmtgAid(Context context, String aid) {
		// apply() updates memory at once and writes to disk in the background, with no result
		// reported.
		getEmtgPreferences(context).edit().putString(KEY_EMTG_AID, aid)
				.apply();
	}

	/**
	 * Emtg UIDをSharedPreferencesに保存します。
	 */
	public static void saveEmtgUid(Context context, String uid) {
		getEmtgPreferences(context).edit().putString(KEY_EMTG_UID, uid)
				.apply();
	}

	/**
	 * Emtg UIDをSharedPreferencesから取得します。
	 * 
	 * @return EmtgUidが存在しない場合、空文字
	 */
	public static String getEmtgUid(Context context) {
		return getEmtgPreferences(context).getString(KEY_EMTG_UID, "");
	}

	/**
	 * The stamp logs are held as a single string, empty when none were saved.
	 */
	public static String getStampLogs(Context context) {
		return getEmtgPreferences(context).getString(EMTG_STAMP_LOGS, "");
	}

	public static void saveStampLogs(Context context, String stampLogs) {
		// Replaces the whole stored string; nothing is appended to the previous value.
		getEmtgPreferences(context).edit()
				.putString(EMTG_STAMP_LOGS, stampLogs).apply();
	}

	/**
	 * アプリバージョンを取得します。
	 */
	public static String getAppVersion(Context context) {
		// Returns an empty string if no version has been saved.
		return getEmtgPreferences(context).getString(KEY_EMTG_APP_VERSION, "");
	}

	/**
	 * アプリバージョンを保存します。
	 * 
	 * @param appVersion 保存するアプリバージョン
	 */
	public static void saveAppVersion(Context context, String appVersion) {
		getEmtgPreferences(context).edit().putString(KEY_EMTG_APP_VERSION, appVersion)
				.apply();
	}
	
}
