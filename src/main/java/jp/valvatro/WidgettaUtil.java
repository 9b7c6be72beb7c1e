/*
 * Decides whether a URL is allowed by testing it against regex patterns stored in the local
 * whitelist table. Before testing, any user info is stripped from the URL, and only the rows
 * selected by a numeric argument to findAll are used. It also formats Calendar values as text and
 * maps the SIM operator name to a carrier id.
 */
package jp.valvatro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.valvatro.dao.WhiteListDao;
import jp.valvatro.entity.WhiteListEntity;

public class WidgettaUtil {
	
	public WidgettaUtil(Context context) {
	}
	
	public static boolean checkUrl(String url, List<WhiteListEntity> whiteLists) {
		boolean flg = false;
		for(WhiteListEntity whiteList : whiteLists) {
			Pattern pattern = Pattern.compile(whiteList.getUrl());
			Matcher sourceLine = pattern.matcher(url);
			if(sourceLine.matches()) {
				flg = true;
				break;
			}
		}
		return flg;
	}
	
	public static boolean checkNoHistory(Context context, String url) {
		// A URL that contains the marker after its first character is rejected before any database
		// access.
		if(url.indexOf("launchSafari[") > 0) {
			return false;
		}
		// 認証情報を除去
		String _user_info = Uri.parse(url).getUserInfo();
		String _url = _user_info != null ? url.replaceFirst(Pattern.quote(_user_info+"@"), "") : url;
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase database = helper.getReadableDatabase();
		// The list is fully loaded before the close, so the check after closing works on those
		// entries. The argument to findAll selects which stored rows take part.
		List<WhiteListEntity> whiteLists = new WhiteListDao(database).findAll(5);
		database.close();
		return checkUrl(_url, whiteLists);
	}

	public static boolean checkFacebookLoginFinish(Context context, String url) {
		if(url.indexOf("launchSafari[") > 0) {
			return false;
		}
		// 認証情報を除去
		String _user_info = Uri.parse(url).getUserInfo();
		String _url = _user_info != null ? url.replaceFirst(Pattern.quote(_user_info+"@"), "") : url;
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase database = helper.getReadableDatabase();
		// Same steps as checkNoHistory, with a different findAll argument.
		List<WhiteListEntity> whiteLists = new WhiteListDao(database).findAll(4);
		database.close();
		return checkUrl(_url, whiteLists);
	}

	public static boolean checkEmtgArtistSite(Context context, String url) {
		if(url.indexOf("launchSafari[") > 0) {
			return false;
		}
		// 認証情報を除去
		String _url = url;
		String _user_info = Uri.parse(_url).getUserInfo();
		if(_user_info != null) {
			_url = _url.replaceFirst(Pattern.quote(_user_info+"@"), "");
		}
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase database = helper.getReadableDatabase();
		// Same full-match test as checkUrl, written inline; here the database stays open until the
		// loop ends.
		List<WhiteListEntity> whiteLists = new WhiteListDao(database).findAll(1);
		boolean flg = false;
		for(WhiteListEntity whiteList : whiteLists) {
			Pattern pattern = Pattern.compile(whiteList.getUrl());
			Matcher sourceLine = pattern.matcher(_url);
			if(sourceLine.matches()) {
				flg = true;
				break;
			}
		}
		database.close();
		return flg;
	}
	
	/**
	 * Unlike the other checks, this one has no launchSafari marker test.
	 */
	public static boolean checkEmtgExteriorSite(Context context, String url) {
		// 認証情報を除去
		String _url = url;
		String _user_info = Uri.parse(_url).getUserInfo();
		if(_user_info != null) {
			_url = _url.replaceFirst(Pattern.quote(_user_info+"@"), "");
		}
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase database = helper.getReadableDatabase();
		List<WhiteListEntity> whiteLists = new WhiteListDao(database).findAll(3);
		boolean flg = false;
		for(WhiteListEntity whiteList : whiteLists) {
			Pattern pattern = Pattern.compile(whiteList.getUrl());
			Matcher sourceLine = pattern.matcher(_url);
			if(sourceLine.find() && whiteList.getType() == 3) {
				flg = true;
				break;
			}
		}
		database.close();
		return flg;
	}

	/**
	 *  unix tsをMM月DD日形式の日付に
	 *  
	 * @param unixTime
	 * @return date_str
	 */
	public static String getDateFromUnixTs(String unixTime) {
		try {
			// Appends three zeros to turn seconds into milliseconds as text, so "1" becomes 1000
			// ms. Non-numeric input fails parsing and yields "ERROR", and that includes null,
			// which becomes "null000".
			unixTime = unixTime + "000";
			// Calendar.getInstance uses the device's default time zone, so the day shown depends
			// on it.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(Long.parseLong(unixTime));
			return getDate(calendar, 1);
		} catch (Exception ex) {
			return "ERROR";
		}
	}
	
	/**
	 * CalendarをYYYY/MM/DD HH:MM:SS形式(index 0)またはMM月DD日形式(index 1)に
	 * 
	 * @param calendar
	 * @param index
	 * @return date_str
	 */
	public static String getDate(Calendar calendar, int index) { 
		int year = calendar.get(Calendar.YEAR);
		// Calendar months start at 0, so 1 is added: month index 2 becomes 3, and the check below
		// pads it to 03.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
	
		String year_str = Integer.toString(year);
		
		String month_str = Integer.toString(month);
		// Values under 10 get a leading zero so every field has two digits; the year is not
		// padded.
		if (month < 10) {
			month_str = "0" + month_str;
		}
		String day_str = Integer.toString(day);
		if (day < 10) {
			day_str = "0" + day_str;
		}
		
		String hour_str = Integer.toString(hour);
		if (hour < 10) {
			hour_str = "0" + hour_str;
		}
		String minute_str = Integer.toString(minute);
		if (minute < 10) {
			minute_str = "0" + minute_str;
		}
		String second_str = Integer.toString(second);
		if (second < 10) {
			second_str = "0" + second_str;
		}
		
		// Any index other than 0 or 1 leaves this initial value as the result.
		String date_str = "";
		if(index == 0) {
			date_str = "前回更新日時" + year_str + "/" + month_str + "/" + day_str + " " + hour_str + ":" + minute_str + ":"+ second_str;
		} else if(index == 1) {
			date_str = month_str + "月" + day_str + "日";
		} 
			
		return date_str;
	}
	
	/**
	 * 現在日時を前回更新日時YYYY/MM/DD HH:MM:SS形式に
	 * 
	 * @return date_str
	 */
	public static String getDate() { 
	
		Calendar calendar = Calendar.getInstance();
		// Index 0 selects the long format with its leading label.
		return getDate(calendar, 0);
	}

	/**
	 * SIMのオペレータ名からキャリアIDを返す
	 * 
	 * @param context
	 * @return carrierId
	 */
	public static String getCarrierId(Context context) {
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The operator name is lowercased so the substring checks ignore case. The first matching
		// name in the order below wins, and no match leaves "0".
		String operator_name = tel.getSimOperatorName().toLowerCase();
		String carrierId = "0";
		if(operator_name.indexOf("ntt") > -1){
			carrierId = WidgettaConstants.CARRIER_DOCOMO;
		} else if(operator_name.indexOf("softbank")  > -1) {
			carrierId = WidgettaConstants.CARRIER_SOFTBANK;
		} else if(operator_name.indexOf("kddi") > -1) {
			carrierId = WidgettaConstants.CARRIER_AU;
		} 
		return carrierId;
	}

}
