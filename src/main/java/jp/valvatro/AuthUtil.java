/*
 * Builds the device identifiers sent to the server and performs the app's HTTP calls for the
 * version check, review mode and login. The constructor loads or creates a UID kept in preferences
 * and then derives the AID from it. The static request methods share one setup: an app-version
 * header, connect and read timeouts from one integer resource, a user agent, and basic-auth
 * credentials added only when both resource strings are non-empty. Login replies are parsed into
 * the static map App.AuthUtil_xmlHm, which each loginCheck call replaces and then returns.
 */
package jp.valvatro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AuthUtil {
	/**
	 * Algorithm names passed through hash to MessageDigest.getInstance; MD5 yields 32 hex
	 * characters and SHA-256 yields 64.
	 */
	public static final String CHANGE_MD5 = "MD5";
	public static final String CHANGE_SHA256 = "SHA-256";
	private static final String PREFERENCES_SUFFIX = ".preferences";

	private String mUID;
	private String mAID;
	/**
	 * 0 when the UID was loaded from preferences or built from the device id, and -1 when the
	 * random fallback UID had to be made.
	 */
	private int mStatus;

	private Context context;

	public AuthUtil(Context context) {
		this.mUID = "";
		this.mAID = "";
		this.mStatus = 0;
		this.context = context;
		// Order matters here: CreateAID hashes mUID, so calling it before CreateUID would hash an
		// empty UID plus the key.
		CreateUID();
		CreateAID();
	}

	public String getmUID() {
		return mUID;
	}

	public String getmAID() {
		return mAID;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getSeqno() {
		return App.AuthUtil_seqno;
	}

	public String getRetcode() {
		return App.AuthUtil_retcode;
	}

	public String getReason() {
		return App.AuthUtil_reason;
	}

	public String getDuedate() {
		return App.AuthUtil_duedate;
	}

	/**
	 * UIDが未作成のときに発行します。
	 */
	private void CreateUID(){
		mUID = EmtgPreferenceHelper.getEmtgUid(context);
		// Only an empty stored value or this one fixed value counts as missing; any other stored
		// UID is kept, and mStatus stays 0.
		if(mUID.equals("") || mUID.equals("37e215c3e6421b00edd81cfc39ddce5f")) {
			try {
				// Without this permission the device id can't be read, so the fallback below makes
				// the UID.
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
					TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					// A null or empty id sends the code to the random fallback, the same as a
					// missing permission or any exception.
					String mImeiStr = manager.getDeviceId();
					if (mImeiStr == null || mImeiStr.equals("")) {
						mStatus = -1;
					} else {
						mStatus = 0;
						Log.d("EMTG", "IMEI=" + mImeiStr);
						// The UID is the MD5 hex of the device id with UID_KEY appended, so it
						// stays the same for the same device and key.
						mUID = hash(mImeiStr + WidgettaConstants.UID_KEY, AuthUtil.CHANGE_MD5);
						EmtgPreferenceHelper.saveEmtgUid(context, mUID);
					}
				} else {
					mStatus = -1;
				}
			}catch (Exception e){
				mStatus = -1;
				e.printStackTrace();
			}
			// The fallback mixes a random UUID, a random double and the current time to the second
			// before hashing, so separate runs differ. The result is saved, so later instances
			// load it instead of making a new one.
			if(mStatus == -1){
				String uid = UUID.randomUUID().toString();
				Random random = new Random();
				DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
				Date date = new Date(System.currentTimeMillis());
				uid += String.valueOf(random.nextDouble());
				uid += df.format(date);
				mUID = hash(uid + WidgettaConstants.UID_KEY, AuthUtil.CHANGE_MD5);
				EmtgPreferenceHelper.saveEmtgUid(context, mUID);
			}
		}
	}

	/**
	 * AIDを作成する。
	 */
	public void CreateAID() {
        // Depends only on mUID and AID_KEY, so the AID changes exactly when the UID does, and
        // calling this again with the same UID gives the same value.
        mAID = AuthUtil.hash(mUID + WidgettaConstants.AID_KEY, AuthUtil.CHANGE_MD5);
    }


	/**
	 * Hashes the default-charset bytes of key and writes each digest byte as two lowercase hex
	 * digits. An unknown algorithm name returns the empty string instead of throwing.
	 */
	public final static String hash(String key, String algo) {
		String ret = "";
		try {
            MessageDigest md = MessageDigest.getInstance(algo);
            StringBuilder builder = new StringBuilder();
            md.reset();
            md.update(key.getBytes());
            byte[] bytes = md.digest();
            for (int i = 0; i < bytes.length; ++i) {
                // Masking with 0xff maps a negative byte into 0..255, so -1 becomes 255 and prints
                // "ff". A value below 16, such as 10, prints the single digit "a", so a leading 0
                // is added to give "0a".
                String i_s = Integer.toHexString((bytes[i]) & 0xff);
                if (i_s.length() == 1) {
                    builder.append("0");
                }
                builder.append(i_s);
			}
            ret = builder.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return ret;
    }

	/**
	 * バージョンチェックを行う.
	 * @param context コンテキスト
	 * @param user_agent user-agent
	 * @return レスポンス本文, HTTPエラー時は"-1", 例外時は"-2"
	 */
	public static String versionCheck(Context context, String user_agent){
		// Starting at -2 means an exception anywhere, from the package lookup to reading the body,
		// ends in the catch and returns -2.
		String appVersion = "-2";
		try{
			// インターネット接続
			PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			String version = packInfo.versionName;
			HttpGet httpReq = new HttpGet(WidgettaConstants.VERSION_CHECK_URL);
			// The installed versionName is sent in the header v; the URL itself is the fixed
			// constant.
			httpReq.setHeader("v", version);
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, App.getIntegerResource(R.integer.api_timeout_millisec));
			HttpConnectionParams.setSoTimeout(httpParameters, App.getIntegerResource(R.integer.api_timeout_millisec));

			httpParameters.setParameter (CoreProtocolPNames.USER_AGENT, user_agent);
			DefaultHttpClient client = new DefaultHttpClient(httpParameters);//HttpClient
			// Credentials are registered only when both the id and the password resources are
			// non-empty. They are scoped to the request's own host and port.
			if(!App.getStringResource(R.string.webview_basic_auth_id).equals("") && !App.getStringResource(R.string.webview_basic_auth_pass).equals("")){
				String userId = App.getStringResource(R.string.webview_basic_auth_id);
				String userPw = App.getStringResource(R.string.webview_basic_auth_pass);
				UsernamePasswordCredentials cred = new UsernamePasswordCredentials(userId, userPw);
				AuthScope auth = new AuthScope(httpReq.getURI().getHost(), httpReq.getURI().getPort());
				client.getCredentialsProvider().setCredentials(auth, cred);
			}
			HttpResponse httpRes = client.execute(httpReq);//HTTPレスポンス取得
			// Any status other than 200 gives -1, and the body is not read.
			if(httpRes.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				Log.e("Connection.download", "download failed");
				appVersion = "-1";
			} else{
				HttpEntity entity = httpRes.getEntity();
				byte[] bytearray = EntityUtils.toByteArray(entity);
				// The body is returned untrimmed, decoded as UTF-8.
				appVersion = new String(bytearray, "UTF-8");
			}
		} catch(Exception e){}
		return appVersion;
	}

	/**
	 * レビューモードの取得
	 * @param context コンテキスト
	 * @param user_agent user-agent
	 * @return void
	 */
	public static void getReviewMode(Context context, String user_agent){
		try{
			// インターネット接続
			PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			String version = packInfo.versionName;
			String appId = App.getStringResource(R.string.app_id);
			// The format string receives the app id first, then the version name.
			String url = String.format(App.getStringResource(R.string.api_getreview),appId,version);
			HttpGet httpReq = new HttpGet(url);
			httpReq.setHeader("v", version);
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, App.getIntegerResource(R.integer.api_timeout_millisec));
			HttpConnectionParams.setSoTimeout(httpParameters, App.getIntegerResource(R.integer.api_timeout_millisec));

			httpParameters.setParameter (CoreProtocolPNames.USER_AGENT, user_agent);
			DefaultHttpClient client = new DefaultHttpClient(httpParameters);//HttpClient
			if(!App.getStringResource(R.string.webview_basic_auth_id).equals("") && !App.getStringResource(R.string.webview_basic_auth_pass).equals("")){
				String userId = App.getStringResource(R.string.webview_basic_auth_id);
				String userPw = App.getStringResource(R.string.webview_basic_auth_pass);
				UsernamePasswordCredentials cred = new UsernamePasswordCredentials(userId, userPw);
				AuthScope auth = new AuthScope(httpReq.getURI().getHost(), httpReq.getURI().getPort());
				client.getCredentialsProvider().setCredentials(auth, cred);
			}
			HttpResponse httpRes = client.execute(httpReq);//HTTPレスポンス取得
			if(httpRes.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				Log.e("Connection.download", "download failed");
			} else{
				HttpEntity entity = httpRes.getEntity();
				byte[] bytearray = EntityUtils.toByteArray(entity);
				String response = new String(bytearray,"UTF-8");
				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setInput(new StringReader(response));
				int eventType = xmlPullParser.getEventType();
				// flag is true only between a review_flg start tag and its end tag, so text in any
				// other element is ignored.
				boolean flag = false;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_TAG:
							if(xmlPullParser.getName().equals("review_flg")){
								flag = true;
							}
							break;
						case XmlPullParser.END_TAG:
							if (xmlPullParser.getName().equals("review_flg")) {
								flag = false;
							}
							break;
						case XmlPullParser.TEXT:
							if(flag){
								// Each text event inside review_flg is parsed as an int and saved;
								// for example, <review_flg>1</review_flg> saves 1. Non-numeric or
								// space-padded text throws NumberFormatException, which the outer
								// catch absorbs, ending the parse without saving.
								Utility.saveReviewStatus(context,Integer.parseInt(xmlPullParser.getText()));
							}
							break;
					}
					eventType = xmlPullParser.next();
				}
			}

		} catch(Exception e){}

	}


	/**
	 * Posts email and password as a form body, with the UID and AID in headers. Returns the parsed
	 * reply map, or null when the status is not 200 or any exception is thrown.
	 */
	public static HashMap<String, String> loginCheck(Context context, String user_agent, String uid, String aid, String email, String passwd ){
		// The shared map is replaced before anything else, so after a failed call it is empty
		// instead of holding the previous reply.
		App.AuthUtil_xmlHm = new HashMap<>();
		String carrier_id = WidgettaUtil.getCarrierId(context);
		try {
			// インターネット接続
			String url = WidgettaConstants.getLoginCheckUrl(carrier_id);
			URI uri = new URI(url);
			HttpPost httpPost = new HttpPost(uri);
			httpPost.setHeader("X-SMARTPHONE-UID", uid);
			httpPost.setHeader("X-SMARTPHONE-AID", aid);

			HttpParams httpParameters = new BasicHttpParams();
			// タイムアウト設定
			HttpConnectionParams.setConnectionTimeout(httpParameters, App.getIntegerResource(R.integer.api_timeout_millisec));
			HttpConnectionParams.setSoTimeout(httpParameters, App.getIntegerResource(R.integer.api_timeout_millisec));

			httpParameters.setParameter (CoreProtocolPNames.USER_AGENT, user_agent);

			// The timeouts and user agent are attached to the request, not to the client, which is
			// built with default parameters.
			httpPost.setParams(httpParameters);
			DefaultHttpClient client = new DefaultHttpClient();

			//POSTデータセット
			List<NameValuePair> post = new ArrayList<>();
			post.add(new BasicNameValuePair("email",email));
			post.add(new BasicNameValuePair("passwd",passwd));
			httpPost.setEntity(new UrlEncodedFormEntity(post));
			if(!App.getStringResource(R.string.webview_basic_auth_id).equals("") && !App.getStringResource(R.string.webview_basic_auth_pass).equals("")){
				String userId = App.getStringResource(R.string.webview_basic_auth_id);
				String userPw = App.getStringResource(R.string.webview_basic_auth_pass);
				UsernamePasswordCredentials cred = new UsernamePasswordCredentials(userId, userPw);
				AuthScope auth = new AuthScope(httpPost.getURI().getHost(), httpPost.getURI().getPort());
				client.getCredentialsProvider().setCredentials(auth, cred);
			}
			HttpResponse httpRes = client.execute(httpPost);//HTTPレスポンス取得

			if(httpRes.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				Log.e("Connection.download", "download failed");
				return null;
			} else{
				//レスポンス中身の受け取り
				HttpEntity entity = httpRes.getEntity();
				byte[] bytearray = EntityUtils.toByteArray(entity);
				// The whole body is held in memory before parsing, and InputStreamReader decodes
				// it with the default charset.
				ByteArrayInputStream in = new ByteArrayInputStream(bytearray);

				//XmlPaserにHTTPレスポンス(XML)をセットしてパース
				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setInput(new InputStreamReader(in));
				// xmlParser fills App.AuthUtil_xmlHm and catches its own parse errors, so a
				// malformed reply still returns the map with whatever keys were read before the
				// error.
				xmlParser(xmlPullParser);
			}
		} catch (Exception e) {
			return null;
		}
		return App.AuthUtil_xmlHm;
	}

	/**
	 * Walks the whole document. For each seqno, retcode, reason or duedate start tag it stores the
	 * text that immediately follows under that name, and a later element with the same name
	 * overwrites the earlier value.
	 */
	private static void xmlParser(XmlPullParser parser) {
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {

					case XmlPullParser.START_TAG:
						String nodeName = parser.getName();
						if(nodeName.equals("seqno")){
							// Stepping one event ahead means an empty element such as <reason/>
							// gives END_TAG and stores nothing, while <retcode>0</retcode> stores
							// retcode=0. The loop's next() then moves past that text.
							parser.next();
							if(parser.getEventType() == XmlPullParser.TEXT){
								App.AuthUtil_xmlHm.put("seqno",parser.getText());
							}
						} else if(nodeName.equals("retcode")){
							parser.next();
							if(parser.getEventType() == XmlPullParser.TEXT){
								App.AuthUtil_xmlHm.put("retcode",parser.getText());
							}
						} else if(nodeName.equals("reason")){
							parser.next();
							if(parser.getEventType() == XmlPullParser.TEXT){
								App.AuthUtil_xmlHm.put("reason",parser.getText());
							}
						} else if(nodeName.equals("duedate")){
							parser.next();
							if(parser.getEventType() == XmlPullParser.TEXT){
								App.AuthUtil_xmlHm.put("duedate",parser.getText());
							}
						}
						break;
				}
				System.out.println("");//空白行の出力
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void setNodeData(XmlPullParser parser, String tag){
		try {
			if(parser.next() == XmlPullParser.TEXT){
				if(tag.equalsIgnoreCase("seqno")){
					App.AuthUtil_xmlHm.put("seqno",parser.getText());
				} else if(tag.equalsIgnoreCase("retcode")){
					App.AuthUtil_xmlHm.put("retcode",parser.getText());
					App.AuthUtil_retcode = parser.getText();
				} else if(tag.equalsIgnoreCase("reason")){
					App.AuthUtil_xmlHm.put("reason",parser.getText());
					App.AuthUtil_reason = parser.getText();
				} else if(tag.equalsIgnoreCase("duedate")){
					App.AuthUtil_xmlHm.put("duedate",parser.getText());
					App.AuthUtil_duedate = parser.getText();
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
