/*
 * Fetches a contents XML listing for the widget, decides for each section (banner, countdown, main
 * image) whether it changed, downloads the files it names into app-private storage and replaces
 * the matching SQLite tables. Each attempt runs in a fixed order: downloadXML writes contents.xml,
 * then checkUpdate compares each section's update text with the value kept in SharedPreferences
 * and sets three update flags. Next, downloadData parses the same file into insert lists while
 * fetching files, insertDB rewrites the changed tables, and the deleteFile methods remove stale
 * files. The download, parse and database steps record failure in the shared MissFlg field, and
 * each later step is skipped once it is set. The flags, insert lists and downloaded-file lists are
 * instance fields written by one step and read by the next, so the private methods only make sense
 * in that order.
 */
package jp.valvatro;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An instance keeps the identifiers built by the constructor plus the state of the current
 * attempt; downloadContents locks on the Context, not on this object.
 */
public class DownloadContents {

	private Context context;
	private SharedPreferences sp;

	private String serviceId = "";				// サービスＩＤ
	private String artistId = "";				// アーティストＩＤ
	private String urlBanner = "";				// URL
	private String user_agent = "";				// User-Agent
	/**
	 * Stays empty unless the constructor could hash a device ID; uid and aid must both be
	 * non-empty for the identity headers to be sent.
	 */
	private String uid = "";					// UID
	private String aid = "";					// AID
	/**
	 * A file URL must start with this value followed by the file kind (bnr, countdown or img) for
	 * downloadImage to fetch it.
	 */
	private String downloadURLImage = "";		// URL

	/**
	 * Set by any failing step of the current attempt, cleared at the start of each attempt and
	 * saved as contents_miss_flg after it.
	 */
	private boolean MissFlg = false;

	/**
	 * Current XML section: 1 banner, 2 count_down, 3 image. Depth-2 start tags set it, and
	 * checkUpdate and downloadData both use it.
	 */
	private int dataNo = 0;

	/**
	 * Set by checkUpdate for each section; when false, that section's fields are not collected,
	 * its table is kept and its files are not pruned.
	 */
	private boolean bannerUpdateFlg = false;
	private boolean countdownUpdateFlg = false;
	private boolean mainUpdateFlg = false;

	/**
	 * App-private file that downloadXML writes and that both parsing steps read back.
	 */
	private String outputFileName = "contents.xml";

	/**
	 * Names of private files fetched in the current attempt; the deleteFile methods keep these and
	 * remove other files with the same prefix.
	 */
	private List<String> downloadBannerList;
	private List<String> downloadCountdownList;
	private List<String> downloadMainList;

	/**
	 * Rows collected by downloadData, one map per closed row element, keyed by XML tag name. The
	 * insert methods look values up by column-name resource strings, so tag names must equal those
	 * strings.
	 */
	private List<Map<String, String>> insertListBanner;
	private Map<String, String> insertMapBanner;

	private List<Map<String, String>> insertListCountDown;
	private Map<String, String> insertMapCountDown;

	/**
	 * Detail rows also carry title, position and the countdown's start and end dates, copied in
	 * when each detail element closes.
	 */
	private List<Map<String, String>> insertListCountDownDetail;
	private Map<String, String> insertMapCountDownDetail;

	private List<Map<String, String>> insertListImage;
	private Map<String, String> insertMapImage;


	/**
	 * Builds the listing URL, the User-Agent suffix and the two identity hashes once, so every
	 * download made by this instance reuses them.
	 */
	public DownloadContents(Context context) {
		this.context = context;

		// パラメータ生成
		serviceId = context.getString(R.string.service_id);		// サービスID
		artistId = context.getString(R.string.artist_id);		// アーティストID

		downloadURLImage = WidgettaConstants.WIDGET_BASE_URL;

		// Example: service 10 and artist 5 give the contents URL followed by
		// service_id/10/artist_id/5/banner_limit/2/.
		urlBanner = WidgettaConstants.WIDGET_CONTENTS_URL
						+ "service_id/" + serviceId + "/artist_id/" + artistId
						+ "/banner_limit/2/";

		// User-Agent生成
		String webuaSuffix = App.getNormalUserAgent();

		// バージョン名取得
		String versionName = "";
		PackageManager pm = context.getPackageManager();
		// If the package lookup fails, versionName stays empty and the agent suffix ends in a bare
		// slash.
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = pi.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		// Example: default agent X, app name Y and version 1.2 give "X Y/1.2".
		user_agent = webuaSuffix + " " + context.getString(R.string.user_agent) + "/" + versionName;

		//UIDとAIDを生成する
		//Smartphone-UID
		// Permission check.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = telephonyManager.getDeviceId();
			// A null device ID also leaves both IDs empty, without the log line.
			if (deviceId != null) {
				//端末IDが取得できた場合は、生成
				//末尾にサービスごとに変わる情報を付加
				StringBuilder uidBuffer = new StringBuilder();
				uidBuffer.append(deviceId);
				uidBuffer.append("UID_SALT_PLACEHOLDER");
				StringBuilder aidBuffer = new StringBuilder();
				try {
					// The AID is chained from the UID: md5 of the device ID plus one fixed suffix
					// gives the UID, and md5 of that 32-digit hex UID plus a second suffix gives
					// the AID.
					uid = md5(uidBuffer.toString());
					aidBuffer.append(uid);
					aidBuffer.append("AID_SALT_PLACEHOLDER");
					aid = md5(aidBuffer.toString());
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
		} else {
			uid = "";
			aid = "";
			Log.d("error", "Permission error");
		}
	}


	/**
	 * Runs up to four attempts of the whole pipeline and reports the outcome through
	 * SharedPreferences.
	 */
	public void downloadContents(){

		// Locking on the Context serializes runs made with the same Context object, because the
		// steps share files, tables and preferences.
		synchronized (context){

			Editor editor;
			sp = PreferenceManager.getDefaultSharedPreferences(context);
			editor = sp.edit();

			// widget_update_main_way stays true for the whole run and is cleared after the last
			// attempt.
			editor.putBoolean(context.getString(R.string.widget_update_main_way), true);
			editor.commit();

			int reTry = 0;
			// reTry is 1 after the first pass, and the condition reTry <= 3 allows passes 1 to 4,
			// so a run stops after four missed attempts.
			do{
				reTry++;

	    		MissFlg = false;

	            // The downloaded-file lists are rebuilt for each attempt, so pruning keeps only
	            // files fetched in the attempt that finally succeeds.
	            downloadBannerList = new ArrayList<String>();
	            downloadCountdownList = new ArrayList<String>();
	            downloadMainList = new ArrayList<String>();

				if(!MissFlg) downloadXML();
				if(!MissFlg) checkUpdate();
				if(!MissFlg) downloadData();
				if(!MissFlg) insertDB();

				// Pruning runs only after a clean database write, so a failed attempt keeps the
				// old files that the old rows still name.
				if(!MissFlg) deleteFileBanner();
				if(!MissFlg) deleteFileCountdown();
				if(!MissFlg) deleteFileMain();

				editor = sp.edit();
	        	// Saved after every attempt because the next checkUpdate reads it. The failed
	        	// attempt already stored the new update strings, so only this flag makes the retry
	        	// fetch again.
	        	editor.putBoolean(context.getString(R.string.contents_miss_flg), MissFlg);
	            editor.commit();

			}while(reTry <= 3 && MissFlg);

			editor = sp.edit();

			editor.putBoolean(context.getString(R.string.widget_update_main_way), false);

			// On success the two widget flags are raised. After four failures,
			// Utility.scheduleMain is called with this class instead, and those flags are left
			// unchanged.
			if(!MissFlg){
				editor.putBoolean(context.getString(R.string.widget_update_main), true);
				editor.putBoolean(context.getString(R.string.widget_update_main_small), true);
			}else{
				Utility.scheduleMain(context, DownloadContents.class, true);
			}

			editor.commit();

		}

	}


	/**
	 * Streams the listing body into contents.xml; any protocol, I/O or URI error marks the attempt
	 * missed.
	 */
	private void downloadXML(){

		try {

			DefaultHttpClient client = new DefaultHttpClient();

			//User-Agentにアプリ情報を追加
			HttpParams params = client.getParams();
			// Appends the app's suffix to the client's default agent rather than replacing it.
			params.setParameter("http.useragent", params.getParameter("http.useragent").toString() + " " + user_agent);

			HttpGet method = new HttpGet();
			URI u = new URI(urlBanner);
			method.setURI(u);

			//ヘッダーをセット
			if (uid.length() > 0 && aid.length() > 0){
				//UIDとAIDヘッダーをセットする
				method.setHeader("X_SMARTPHONE_UID", uid);
				method.setHeader("X_SMARTPHONE_AID", aid);
			}

			//ベーシック認証
			String webview_basic_auth_id = App.getStringResource(R.string.webview_basic_auth_id);
			String webview_basic_auth_pass = App.getStringResource(R.string.webview_basic_auth_pass);
			// Credentials are set only when both resource strings are non-empty, and they are
			// scoped to the listing's host and port.
			if ((!webview_basic_auth_id.equals("")) && (!webview_basic_auth_pass.equals(""))) {
				Credentials cred = new UsernamePasswordCredentials(webview_basic_auth_id, webview_basic_auth_pass);
				AuthScope scope = new AuthScope(method.getURI().getHost(), method.getURI().getPort());
				client.getCredentialsProvider().setCredentials(scope, cred);
			}

			HttpResponse response;
			response = client.execute(method);
    		HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();

            // MODE_PRIVATE overwrites the file, so the copy from an earlier attempt or run is
            // replaced.
            FileOutputStream fos = context.openFileOutput(outputFileName, Context.MODE_PRIVATE);
            byte buffer[] = new byte[10240];
            int size;

            try {
                while ((size = inputStream.read(buffer))!= -1) {
                        fos.write(buffer, 0, size);
                }
            } finally {
                fos.close();
            }

    	} catch (ClientProtocolException e) {
    		MissFlg = true;
    		e.printStackTrace();
    	} catch (IOException e) {
    		MissFlg = true;
    		e.printStackTrace();
    	} catch (URISyntaxException e) {
    		MissFlg = true;
			e.printStackTrace();
    	}

    }

	/**
	 * Reads contents.xml and sets the three update flags by comparing each section's update text
	 * with the stored one, storing the new text as it goes.
	 */
	private void checkUpdate(){

		try {

			FileInputStream fi = context.openFileInput(outputFileName);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(fi, "UTF-8");

			String strData = "";
			String updateStr = "";
			String countdownUpdateStr = "";
			boolean contentsMiss = sp.getBoolean(context.getString(R.string.contents_miss_flg), false);

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.START_TAG) {
					// getDepth is 1 for the root element, so depth-2 tags select the section and
					// depth-3 tags are that section's fields.
					final int depth = parser.getDepth();
					strData = parser.getName();

					if(depth == 2 && strData.equals("banner")){
						dataNo = 1;
					}else if(depth == 2 && strData.equals("count_down")){
						dataNo = 2;
					}else if(depth == 2 && strData.equals("image")){
						dataNo = 3;
					}

					if(depth == 3 && dataNo == 1 &&  strData.equals("update")){

						// Banner rule: a changed update string sets the flag, and an unchanged one
						// sets it only when the last recorded attempt missed.
						updateStr = parser.nextText();

						if(!updateStr.equals(sp.getString(context.getString(R.string.banner_update), ""))){
							bannerUpdateFlg = true;
						}else{
							bannerUpdateFlg = false;

							if(contentsMiss){
								bannerUpdateFlg = true;
							}

						}

						// The new value is stored at once, before any download, so a later failure
						// would hide the change; contents_miss_flg covers that case.
						Editor editor = sp.edit();
						editor.putString(context.getString(R.string.banner_update), updateStr);
			            editor.commit();

					}else if(depth == 3 && dataNo == 2 && strData.equals("update")){

						// The texts of all countdown update tags are joined and compared once
						// after parsing, so the whole countdown section shares one flag; for
						// example, "A" then "B" give "AB".
						countdownUpdateStr = countdownUpdateStr + parser.nextText();

					}else if(depth == 3 && dataNo == 3 && strData.equals("update")){

						// The image section uses the same rule as the banner, with the main_update
						// key.
						updateStr = parser.nextText();

						if(!updateStr.equals(sp.getString(context.getString(R.string.main_update), ""))){
							mainUpdateFlg = true;
						}else{
							mainUpdateFlg = false;

							if(contentsMiss){
								mainUpdateFlg = true;
							}

						}

						Editor editor = sp.edit();
						editor.putString(context.getString(R.string.main_update), updateStr);
			            editor.commit();

					}

				}

				eventType = parser.next();

			}
			fi.close();

			// A listing without countdown update tags gives an empty string. That equals the
			// default for an unset preference, so it counts as unchanged unless the last attempt
			// missed.
			if(!countdownUpdateStr.equals(sp.getString(context.getString(R.string.countdown_update), ""))){
				countdownUpdateFlg = true;
			}else{
				countdownUpdateFlg = false;

				if(contentsMiss){
					countdownUpdateFlg = true;
				}

			}

			Editor editor = sp.edit();
			editor.putString(context.getString(R.string.countdown_update), countdownUpdateStr);
            editor.commit();

    	} catch (ClientProtocolException e) {
    		MissFlg = true;
    		e.printStackTrace();
		} catch (IOException e) {
			MissFlg = true;
			e.printStackTrace();
		} catch (XmlPullParserException e) {
    		MissFlg = true;
			e.printStackTrace();
		}

	}

	/**
	 * Parses contents.xml a second time into the four insert lists, downloading a section's files
	 * only when its update flag is set.
	 */
	private void downloadData(){

		// One client and one GET object serve every file download of this pass; each download sets
		// the URI before executing.
		HttpClient client = new DefaultHttpClient();
		//User-Agentにアプリ情報を追加
		HttpParams params = client.getParams();
		params.setParameter("http.useragent", params.getParameter("http.useragent").toString() + " " + user_agent);

		HttpGet method = new HttpGet();

		//リストの初期化
		insertListBanner = new ArrayList<Map<String, String>>();
		insertListCountDown = new ArrayList<Map<String, String>>();
		insertListCountDownDetail = new ArrayList<Map<String, String>>();
		insertListImage = new ArrayList<Map<String, String>>();
		insertMapBanner = new HashMap<String, String>();
		insertMapCountDown = new HashMap<String, String>();
		insertMapCountDownDetail = new HashMap<String, String>();
		insertMapImage = new HashMap<String, String>();

		// Resets the section marker left over from checkUpdate.
		dataNo = 0;
		String keyName = "";
		try {

			//Androidデフォルトの高速なpull-parserXMLライブラリを使う
	    	boolean bannerListOpen = false;
	    	boolean countDownOpen = false;
	    	boolean countDownDetailOpen = false;
	    	boolean mainListOpen = false;

	    	FileInputStream fi = context.openFileInput(outputFileName);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(fi, "UTF-8");

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {

					case XmlPullParser.START_TAG:
						final int depth = parser.getDepth();
						keyName = parser.getName();

						if(depth == 2 && keyName.equals("banner")){
							dataNo = 1;
						}else if(depth == 2 && keyName.equals("count_down")){
							dataNo = 2;
						}else if(depth == 2 && keyName.equals("image")){
							dataNo = 3;
						}

						// Each open flag means the parser is inside a row element. The row's map
						// is created fresh here and added to its list at the matching end tag.
						if(depth == 3 && (dataNo == 1 && keyName.equals("list"))){
							//バナーLIST開始
							bannerListOpen = true;
							insertMapBanner = new HashMap<String, String>();
						} else if(depth == 2 && (dataNo == 2 && keyName.equals("count_down"))){
							//カウントダウンLIST開始
							countDownOpen = true;
							// The count_down element is itself the countdown row, so its fields
							// sit at depth 3 rather than 4.
							insertMapCountDown = new HashMap<String, String>();
						}  else if(depth == 3 && (dataNo == 2 && keyName.equals("detail"))){
							//カウントダウンイベント詳細LIST開始
							countDownDetailOpen = true;
							insertMapCountDownDetail = new HashMap<String, String>();
						} else if(depth == 3 && (dataNo == 3 && keyName.equals("list"))){
							//画像LIST開始
							mainListOpen = true;
							insertMapImage = new HashMap<String, String>();
						}

						// nextText consumes the field's text and its end tag, so the END_TAG case
						// below only sees row and section ends.
						if(depth == 4 && bannerListOpen == true){
							//バナー

							String strData = parser.nextText();
							// With the flag off, the text is read and dropped, and that section's
							// list stays empty.
							if(bannerUpdateFlg){

			    				if(strData.length() <= 0) strData = "";

			    				if(keyName.equals("img")){
			    					// The stored value becomes the local file name (for example
			    					// bnr_top.png) when the URL qualifies, or the unchanged text
			    					// otherwise.
			    					strData = downloadImage(strData, strData, client, method, "bnr");
			    				}

								insertMapBanner.put(keyName, strData);

			    			}

						} else if(depth == 3 && (countDownOpen == true && !keyName.equals("detail") && !keyName.equals("update"))){
							//カウントダウン

							String strData = parser.nextText();
							if(countdownUpdateFlg){

								if(strData.length() <= 0) strData = "";

								// Countdown fields exclude detail and update. The file field
								// triggers the ZIP download and keeps only the bare last path
								// segment.
								if(keyName.equals("file")){
				    				strData = downloadImage(strData, strData, client, method, "countdown");
				    			}

			    				insertMapCountDown.put(keyName, strData);

							}

						} else if(depth == 4 && (countDownDetailOpen == true)){
							//カウントダウンイベント詳細

							String strData = parser.nextText();
							// Detail fields are stored as read; their img value gets its
							// countdown_ prefix only at insert time.
							if(countdownUpdateFlg){

								if(strData.length() <= 0) strData = "";

								insertMapCountDownDetail.put(keyName, strData);

							}

						} else if(depth == 4 && mainListOpen == true){
							//画像

							String strData = parser.nextText();
							if(mainUpdateFlg){

			    				if(strData.length() <= 0) strData = "";

			    				if(keyName.equals("img")){
			    					strData = downloadImage(strData, strData, client, method, "img");
			    				}

								insertMapImage.put(keyName, strData);

			    			}

						}

						break;

					case XmlPullParser.END_TAG:
						keyName = parser.getName();

						// Rows with no collected fields, as when the section's flag is off, are
						// not added.
						if(bannerListOpen == true && keyName.equals("list")){
							//バナー　リスト終了
							//インサートMAPをリストへ格納
							if(insertMapBanner != null && insertMapBanner.size() > 0) insertListBanner.add(insertMapBanner);
							bannerListOpen = false;

						} else if(countDownOpen == true && keyName.equals("count_down")){
							//カウントダウン　リスト終了
							//インサートMAPをリストへ格納
							if(insertMapCountDown != null && insertMapCountDown.size() > 0) insertListCountDown.add(insertMapCountDown);
							countDownOpen = false;

						}else if(countDownDetailOpen == true && keyName.equals("detail")){
							//カウントダウンイベント詳細　リスト終了
							//インサートMAPをリストへ格納
							if(insertMapCountDown != null && insertMapCountDown.size() > 0){

								// Each detail row copies title, position and the countdown's
								// dates, renamed w_start_date and w_end_date. These four fields
								// must already be in the countdown map when the detail element
								// closes.
								String title = insertMapCountDown.get("title").toString();			// 名称
								String position = insertMapCountDown.get("position").toString();				// 配置位置
								String start_date = insertMapCountDown.get("start_date").toString();				// 公開日（開始日）
								String end_date = insertMapCountDown.get("end_date").toString();				// 公開日（終了日）

								insertMapCountDownDetail.put("title", title);
								insertMapCountDownDetail.put("position", position);
								insertMapCountDownDetail.put("w_start_date", start_date);
								insertMapCountDownDetail.put("w_end_date", end_date);

							}
							// Detail maps are added even when empty. insertCountDownDetail runs
							// only under the countdown flag, so empty ones from a skipped section
							// are never written.
							insertListCountDownDetail.add(insertMapCountDownDetail);
							countDownDetailOpen = false;

						} else if(mainListOpen == true && keyName.equals("list")){
							//画像　リスト終了
							//インサートMAPをリストへ格納
							if(insertMapImage != null && insertMapImage.size() > 0) insertListImage.add(insertMapImage);
							mainListOpen = false;

						}

						break;

				}

				// A failed file download stops parsing at once; insertDB is then skipped, and the
				// next attempt rebuilds every list.
				if(MissFlg) break;

				eventType = parser.next();

			}
			fi.close();

    	} catch (ClientProtocolException e) {
    		MissFlg = true;
    		e.printStackTrace();
		} catch (IOException e) {
			MissFlg = true;
			e.printStackTrace();
		} catch (XmlPullParserException e) {
    		MissFlg = true;
			e.printStackTrace();
		}

	}

	/**
	 * Downloads a URL that starts with the image base URL plus the given kind. Returns the value
	 * to store: the local file name for bnr and img, the bare last path segment for countdown, or
	 * the input unchanged for any other URL.
	 */
	private String downloadImage(String strData, String keyValue, HttpClient client, HttpGet method, String filePrefix){

		try {

			if(strData.startsWith(downloadURLImage + filePrefix)){

				// Example: a URL ending in /b.png gives last segment b.png, which the img kind
				// stores as img_b.png.
				String[] path = keyValue.split("/");
				if(path.length >= 0){
					keyValue = path[path.length - 1];

					// Countdown URLs name a ZIP whose entries downloadZIP unpacks; the returned
					// segment is not prefixed here.
					if(filePrefix.equals("countdown")){
				        //ZIPに変更

						downloadZIP(strData, client, method);

					}else{

						keyValue = filePrefix + "_" + keyValue;

						URI u = new URI(strData);
						method.setURI(u);

						HttpResponse response;
						response = client.execute(method);
			    		HttpEntity entity = response.getEntity();
			            // An error answer is no image: the saved file stays and the attempt counts as missed.
			            if (response.getStatusLine().getStatusCode() != 200) {
			            	EntityUtils.consume(entity);
			            	throw new IOException("image download failed: " + response.getStatusLine());
			            }
			            InputStream inputStream = entity.getContent();

			            // Written under the prefixed name, replacing any earlier file with that
			            // name.
			            FileOutputStream fos = context.openFileOutput(keyValue, Context.MODE_PRIVATE);
			            byte buffer[] = new byte[10240];
			            int size;

			            try {
			                while ((size = inputStream.read(buffer)) != -1) {
			                        fos.write(buffer, 0, size);
			                }
			            } finally {
			                fos.close();
			            }

			            //ダウンロード成功の場合、ダウンロード済みリストへ追加
			            if(filePrefix.equals("bnr")){
			            	downloadBannerList.add(keyValue);
			            }else if(filePrefix.equals("img")){
			            	downloadMainList.add(keyValue);
			            }

					}

				}

			}

		} catch (URISyntaxException e) {
			MissFlg = true;
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			MissFlg = true;
			e.printStackTrace();
		} catch (IOException e) {
			MissFlg = true;
			e.printStackTrace();
		}

		// On failure the flag is set and the name computed so far is returned; the caller stops at
		// its next MissFlg check.
		return keyValue;

	}

	/**
	 * Rewrites only the tables whose section changed, in one transaction, so any exception rolls
	 * all of them back and marks the attempt missed.
	 */
	private void insertDB(){

		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();

		db.beginTransaction();

		try {

			if(bannerUpdateFlg) insertBanner(db);

			// The countdown and detail tables share one flag, so they are always rewritten
			// together.
			if(countdownUpdateFlg) insertCountDown(db);

			if(countdownUpdateFlg) insertCountDownDetail(db);

			if(mainUpdateFlg)	insertMainImg(db);

			db.setTransactionSuccessful();

		} catch (Exception e) {
			MissFlg = true;
		} finally {
			db.endTransaction();
			db.close();
		}

	}

	/**
	 * Clears bannerTable and inserts one row per collected map, so a changed section with no list
	 * elements leaves the table empty.
	 */
	private void insertBanner(SQLiteDatabase db){

		try{

			//テーブルの初期化
			db.delete("bannerTable", null, null);

		} finally {

			//インサート
			Map<String, String> insertData = new HashMap<String, String>();
			for(int i=0; i < insertListBanner.size(); i++){

				insertData = insertListBanner.get(i);

				ContentValues values = new ContentValues();

				// Column name and map key come from the same resource string, so a tag missing
				// from the XML stores null in that column.
				values.put(context.getString(R.string.banner_img), insertData.get(context.getString(R.string.banner_img)));
				values.put(context.getString(R.string.banner_url), insertData.get(context.getString(R.string.banner_url)));

				db.insert("bannerTable", null, values);

			}

		}

	}

	/**
	 * Same clear-and-insert pattern for countdown rows, with six columns taken from each map.
	 */
	private void insertCountDown(SQLiteDatabase db){

		try{

			//テーブルの初期化
			db.delete("countDownTable", null, null);

		} finally {

			//インサート
			Map<String, String> insertData = new HashMap<String, String>();
			for(int i=0; i < insertListCountDown.size(); i++){

				insertData = insertListCountDown.get(i);

				ContentValues values = new ContentValues();

				values.put(context.getString(R.string.countdown_title), insertData.get(context.getString(R.string.countdown_title)));
				values.put(context.getString(R.string.countdown_event_date), insertData.get(context.getString(R.string.countdown_event_date)));
				values.put(context.getString(R.string.countdown_file), insertData.get(context.getString(R.string.countdown_file)));
				values.put(context.getString(R.string.countdown_position), insertData.get(context.getString(R.string.countdown_position)));
				values.put(context.getString(R.string.countdown_start_date), insertData.get(context.getString(R.string.countdown_start_date)));
				values.put(context.getString(R.string.countdown_end_date), insertData.get(context.getString(R.string.countdown_end_date)));

				db.insert("countDownTable", null, values);

			}

		}

	}

	private void insertCountDownDetail(SQLiteDatabase db){

		try{

			//テーブルの初期化
			db.delete("countDownDetailTable", null, null);

		} finally {

			//インサート
			Map<String, String> insertData = new HashMap<String, String>();
			for(int i=0; i < insertListCountDownDetail.size(); i++){

				insertData = insertListCountDownDetail.get(i);

				ContentValues values = new ContentValues();

				values.put(context.getString(R.string.detail_position), insertData.get(context.getString(R.string.detail_position)));
				// Adds the countdown_ prefix that downloadZIP gives each unpacked entry, so the
				// stored name matches the file on disk.
				values.put(context.getString(R.string.detail_img), "countdown_" + insertData.get(context.getString(R.string.detail_img)));
				values.put(context.getString(R.string.detail_url), insertData.get(context.getString(R.string.detail_url)));
				values.put(context.getString(R.string.detail_start_date), insertData.get(context.getString(R.string.detail_start_date)));
				values.put(context.getString(R.string.detail_w_start_date), insertData.get(context.getString(R.string.detail_w_start_date)));
				values.put(context.getString(R.string.detail_w_end_date), insertData.get(context.getString(R.string.detail_w_end_date)));

				db.insert("countDownDetailTable", null, values);

			}

		}

	}

	/**
	 * Same clear-and-insert pattern for main images; img values are already the img_ local names.
	 */
	private void insertMainImg(SQLiteDatabase db){

		try{

			//テーブルの初期化
			db.delete("mainImgTable", null, null);

		} finally {

			//インサート
			Map<String, String> insertData = new HashMap<String, String>();
			for(int i=0; i < insertListImage.size(); i++){

				insertData = insertListImage.get(i);

				ContentValues values = new ContentValues();

				values.put(context.getString(R.string.main_start_date), insertData.get(context.getString(R.string.main_start_date)));
				values.put(context.getString(R.string.main_img), insertData.get(context.getString(R.string.main_img)));

				db.insert("mainImgTable", null, values);

			}

		}

	}

	/**
	 * Deletes each private file starting with bnr_ that is not in downloadBannerList, and only
	 * when banners changed. Example: with bnr_a.png and bnr_b.png on disk and only bnr_b.png
	 * fetched, bnr_a.png is removed.
	 */
	public void deleteFileBanner(){
		if(bannerUpdateFlg){

			//ファイル消す(新規取得・更新取得のないもの)
	    	String[] list = context.fileList();
	    	for(int i=0; i < list.length; i++){
	          		boolean check = true;
	           		for(int c = 0; c < downloadBannerList.size(); c++){
	           			if(list[i].equals(downloadBannerList.get(c))){
	           				check = false;
	           				break;
	           			}
	           		}
	           		if(check){
	           			if(list[i].startsWith("bnr_")){
			           		context.deleteFile(list[i]);
	           			}
	           		}
	           	}

		}
	}

	/**
	 * Same pruning for countdown_ files, where the kept names come from the ZIP entries unpacked
	 * this attempt.
	 */
	public void deleteFileCountdown(){
		if(countdownUpdateFlg){

			//ファイル消す(新規取得・更新取得のないもの)
	    	String[] list = context.fileList();
	    	for(int i=0; i < list.length; i++){
	          		boolean check = true;
	           		for(int c = 0; c < downloadCountdownList.size(); c++){
	           			if(list[i].equals(downloadCountdownList.get(c))){
	           				check = false;
	           				break;
	           			}
	           		}
	           		if(check){
	           			if(list[i].startsWith("countdown_")){
			           		context.deleteFile(list[i]);
	           			}
	           		}
	           	}

		}
	}

	/**
	 * Same pruning for img_ files, keeping those that downloadImage recorded this attempt.
	 */
	public void deleteFileMain(){
		if(mainUpdateFlg){

			//ファイル消す(新規取得・更新取得のないもの)
	    	String[] list = context.fileList();
	    	for(int i=0; i < list.length; i++){
	          		boolean check = true;
	           		for(int c = 0; c < downloadMainList.size(); c++){
	           			if(list[i].equals(downloadMainList.get(c))){
	           				check = false;
	           				break;
	           			}
	           		}
	           		if(check){
	           			if(list[i].startsWith("img_")){
			           		context.deleteFile(list[i]);
	           			}
	           		}
	           	}

		}
	}

	/**
	 * zipダウンロード
	 * */
	private void downloadZIP(String url, HttpClient client, HttpGet method){

		// Unpacks each entry of the countdown ZIP straight from the response stream into a file
		// named countdown_ plus the entry name, overwriting older files.
		try{

			URI u = new URI(url);
			method.setURI(u);

			HttpResponse response;
			response = client.execute(method);
    		HttpEntity entity = response.getEntity();
            // An error answer is no archive: the unpacked files stay and the attempt counts as missed.
            if (response.getStatusLine().getStatusCode() != 200) {
            	EntityUtils.consume(entity);
            	throw new IOException("countdown download failed: " + response.getStatusLine());
            }
            InputStream inputStream = entity.getContent();

            ZipInputStream zipStream = new ZipInputStream(inputStream);
            ZipEntry entry;

            while((entry = zipStream.getNextEntry()) != null) {

            	String fileUrl = "countdown_" + entry.getName();

            	File filesDir = context.getFilesDir();
            	File outFile = new File(filesDir, fileUrl);
            	// Entries whose resolved path falls outside the files directory, such as names
            	// with .. segments, are skipped and not recorded.
            	if (!outFile.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
            		zipStream.closeEntry();
            		continue;
            	}

            	//ファイルをつくってwrite
                FileOutputStream fos = new FileOutputStream(outFile, false);

                int readsize;
                byte[] bufferbyte = new byte[1024];

                try {
                    // read returns -1 at the end of the current entry; the next getNextEntry then
                    // moves on to the following one.
                    while ((readsize = (zipStream.read(bufferbyte, 0, 1024))) > -1) {
                    	fos.write(bufferbyte, 0, readsize);
                    }
                } finally {
                    fos.close();
                }
                zipStream.closeEntry();

                //ダウンロード成功の場合、ダウンロード済みリストへ追加
	            downloadCountdownList.add(fileUrl);

            }
            // Closing releases the client's connection for the next file of this run.
            zipStream.close();

		} catch (URISyntaxException e) {
			MissFlg = true;
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			MissFlg = true;
			e.printStackTrace();
		} catch (IOException e) {
			MissFlg = true;
			e.printStackTrace();
		}

	}

	/**
	 * md5 function
	 * @param source input string
	 * @return hash string
	 * @throws NoSuchAlgorithmException
	 */
	public static String md5(String source) throws NoSuchAlgorithmException{
		// Returns the lowercase hex of the MD5 digest of the string's bytes in the platform
		// default charset, so 16 bytes give 32 characters.
		StringBuilder targetStr = new StringBuilder();

		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(source.getBytes());
		byte[] arr = md5.digest();

		for (int i = 0; i < arr.length; i++) {
			int valueInt = arr[i] & 0xff;
			// toHexString drops leading zeros, so byte 0x0a would give "a"; the padding turns it
			// into "0a" and keeps the length fixed.
			if (valueInt < 0x10) {
				targetStr.append("0");
			}
			targetStr.append(Integer.toHexString(valueInt));
		}
		return targetStr.toString();
	}

}
