/*
 * Holds app-wide constants: fixed keys and codes, values read from string resources, and API URLs
 * built from a host resource plus fixed paths and ids. Static fields are set once, in declaration
 * order, when the class is first initialized, so API_HOST and the ids already have values when the
 * URL fields below concatenate them. The three static methods build URLs whose query part depends
 * on a runtime argument.
 */
package jp.valvatro;

public final class WidgettaConstants {
	public static final String SEQ_NO = "777";
	public static final String NOFLICK = "_noflick_=1";
	
	/**
	 * These are not compile-time constants, so code using them reads the value at run time instead
	 * of having it inlined, and each holds whatever App.getStringResource returned at class
	 * initialization.
	 */
	public static final String APP_ID = App.getStringResource(R.string.app_id);
	public static final String SERVICE_CODE = App.getStringResource(R.string.service_code);
	public static final String SERVICE_ID = App.getStringResource(R.string.service_id);
	public static final String UID_KEY = App.getStringResource(R.string.uid_key);
	public static final String AID_KEY = App.getStringResource(R.string.aid_key);
	
	// XMLのタグ名称
	public static final String XML_HM_KEY_RETCODE = "retcode";
	public static final String XML_HM_KEY_REASON = "reason";
	public static final String XML_HM_KEY_SEQNO = "seqno";
	public static final String XML_HM_KEY_DUEDATE = "duedate";
	
	// XMLのホワイトリスト領域
	public static final String XML_WHITE_TYPE = "type";
	public static final String XML_WHITE_URL = "url";
	
	// 各種URL
	public static final String HOME_URL = App.getStringResource(R.string.home_url);
	public static final String MY_PAGE_URL = App.getStringResource(R.string.my_page_url);
	public static final String HELP_URL = App.getStringResource(R.string.help_url);
	public static final String WIDGET_INFO_URL = App.getStringResource(R.string.widget_info_url);
	public static final String MARKET_URL = App.getStringResource(R.string.market_url);
	
	public static final String API_HOST = App.getStringResource(R.string.api_host);
	
	/**
	 * Ids are concatenated into the query without encoding, so the resource values must already be
	 * valid in a URL query.
	 */
	public static final String VERSION_CHECK_URL = API_HOST + "/common/v1/client/version-status/?app_id=" + APP_ID;
	
	public static final String WHITELIST_URL = API_HOST + "/common/v1/whitelist/list/?app_id=" + APP_ID + "&service_id=" + SERVICE_ID;
	public static final String WHITELIST_UPDATE_URL = API_HOST + "/common/v1/whitelist/lastupdate/?app_id=" + APP_ID + "&service_id=" + SERVICE_ID;
	
	public static final String PUSH_REGIST_URL = API_HOST + "/common/v1/push/regist/?app_id=" + APP_ID + "&service_id=" + SERVICE_ID;
	
	public static final String CARRIER_DOCOMO = "1";	// DOCOMO
	public static final String CARRIER_AU = "2";		// AU
	public static final String CARRIER_SOFTBANK = "3";	// SOFTBANK
	
	public static final String WIDGET_BASE_URL = API_HOST + "/widgetinfo/v1/file/";
	public static final String WIDGET_BACKGROUND_URL = API_HOST + "/widgetinfo/v1/background/list/";
	public static final String WIDGET_CONTENTS_URL = API_HOST + "/widgetinfo/v1/contents/list/";
	
	public static final String MENU_HOME = App.getStringResource(R.string.menu_home);
	public static final String MENU_LOGIN = App.getStringResource(R.string.menu_login);
	public static final String MENU_LOGOUT = App.getStringResource(R.string.menu_logout);
	public static final String MENU_MY_PAGE = App.getStringResource(R.string.menu_my_page);
	public static final String MENU_INFORMATION = App.getStringResource(R.string.menu_information);
	public static final String MENU_APP_INFO = App.getStringResource(R.string.menu_app_info);
	public static final String MENU_WIDGET_INFO = App.getStringResource(R.string.menu_widget_info);
	public static final String MENU_PUSH_SETTING = App.getStringResource(R.string.menu_push_setting);
	
	public static final String INTENT_KEY_EMAIL = "intent_key_email";
	public static final String INTENT_KEY_PASSWD = "intent_key_passwd";
	
	// SharedPreferences KEY
	public static final String SP_KEY_EMAIL = "sp_key_email";
	public static final String SP_KEY_PASSWORD = "sp_key_password";
	public static final String SP_KEY_NEW_INSTALL_FLAG = "new_install";
	public static final String SP_KEY_REVIEW_STATUS = "review_status";
	public static final String SP_KEY_VERSION_UP = "version_up";
	public static final String SP_KEY_PUSH_FLAG = "push_flag";
	public static final String SP_KEY_WHITELIST_UPDATE = "sp_whitelist_update";
	public static final String SP_KEY_REGISTRATION_ID = "registration_id";
	
	public static final String SP_KEY_PUSH_ID = "push_id";
	public static final String SP_KEY_PUSH_URL = "push_url";
	public static final String SP_KEY_PUSH_VIBRATION_FLAG = "push_vibration_flag";
	public static final String SP_KEY_DEVICE_TOKEN = "sp_key_device_token";
	
	public static final int REQ_CD_LOGIN = 7777;
		
	/**
	 * String forms of the push flag. getPushSettingUrl takes an int instead, e.g. 1 ends the URL
	 * with push_flg=1.
	 */
	public static final String PUSH_ON = "1";
	public static final String PUSH_OFF = "0";
	
	public static String getLoginCheckUrl(String enc_str) {
		// enc_str is appended as given, with no encoding here, so callers must pass a value
		// already valid in a query string. SEQ_NO is fixed for every login check.
		return API_HOST + "/common/v1/authorize/login?crr=" + enc_str + "&seqno=" + WidgettaConstants.SEQ_NO + "&service_code=" + WidgettaConstants.SERVICE_CODE + "&service_id=" + WidgettaConstants.SERVICE_ID;
	}
	
	public static String getPushSettingUrl(int flg) {
		return API_HOST + "/common/v1/push/setting/?app_id=" + APP_ID + "&service_id=" + SERVICE_ID + "&push_flg=" + String.valueOf(flg);
	}
	
	/**
	 * pushId appears in decimal at the end, e.g. 42 gives &id=42.
	 */
	public static String getPushBootUrl(int pushId) {
		return API_HOST + "/common/v1/push/boot/?app_id=" + APP_ID + "&service_id=" + SERVICE_ID + "&id=" + String.valueOf(pushId);
	}
}
