/*
 * Makes three authenticated calls to the push server: turning notifications on or off, reporting
 * an app launch for a push id, and registering a device token. Each call builds its request the
 * same way, with UID and AID headers from AuthUtil, the app's User-Agent, connect and read
 * timeouts from one integer resource, and optional Basic credentials, and it treats any status
 * other than 200 as failure. The setting and registration calls parse the XML body with
 * simpleResponse, which succeeds only on a retcode element of "1", while the launch call succeeds
 * on any 200 reply. Every exception is logged and turned into false, so callers see only a
 * boolean.
 */
package jp.valvatro;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ApiPush {
    private static final String TAG = "DownloadPush";
    /**
     * Text that a retcode element must hold for simpleResponse to report success.
     */
    private static final String RESULT_OK = "1";

    /**
     * Push通知ON/OFF設定
     */
    public static boolean setting(Context context, boolean isOn) {

        Log.d(TAG, "setting start");

        boolean result = false;

        // Maps the switch to the value placed in the setting URL: true becomes 1 and false becomes
        // 0.
        int flag = 1;

        if (isOn) {
            flag = 1;
        } else {
            flag = 0;
        }

        try {
            String url = getSettingUrl(flag);
            Log.d(TAG, "url: " + url);

            // AuthUtil supplies the device identifiers sent as headers; if it throws, the catch
            // below turns the call into false.
            AuthUtil auth = new AuthUtil(context);

            HttpGet method = 
                new HttpGet(url);
            method.setHeader("X-SMARTPHONE-UID", auth.getmUID());
            method.setHeader("X-SMARTPHONE-AID", auth.getmAID());
            method.setHeader("User-Agent", App.getUserAgent());
            
            Log.d(TAG, "userAgent: " + App.getUserAgent());

            // The same resource value, in milliseconds, bounds both the time to connect and the
            // wait for each read of the response.
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 
                App.getIntegerResource(R.integer.api_timeout_millisec));
            HttpConnectionParams.setSoTimeout(httpParams, 
                App.getIntegerResource(R.integer.api_timeout_millisec));

            DefaultHttpClient client = new DefaultHttpClient(httpParams);
            //ベーシック認証
            final String sEmpApiAuthId = App.getStringResource(R.string.webview_basic_auth_id);
            final String sEmpApiAuthPass = App.getStringResource(R.string.webview_basic_auth_pass);
            // Basic credentials are registered only when both resource strings are non-empty;
            // otherwise the request goes out without them.
            if(!sEmpApiAuthId.equals("") && !sEmpApiAuthPass.equals("")){
                final UsernamePasswordCredentials up;
                up = new UsernamePasswordCredentials(sEmpApiAuthId , sEmpApiAuthPass);
                // The scope is limited to the request URL's host and port, so the credentials are
                // offered only to that server.
                final AuthScope as = new AuthScope(method.getURI().getHost(), method.getURI().getPort());
                client.getCredentialsProvider().setCredentials(as, up);
            }
            
            HttpResponse response = client.execute(method);
            /**
             * 接続失敗
             */
            if (response.getStatusLine().getStatusCode() != 200) {
                Log.e(TAG, "push setting failed.");
                // On a non-200 status such as 404 or 500, the client is released before false is
                // returned.
                client.getConnectionManager().shutdown();
                return false;
            }

            /**
             * コンテンツ取得
             */
            byte[] content = EntityUtils.toByteArray(response.getEntity());
            // The whole body is read into memory first, so the pull parser works on a local byte
            // stream and not on the live connection; InputStreamReader uses the platform default
            // charset.
            ByteArrayInputStream bais = new ByteArrayInputStream(content);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new InputStreamReader(bais));

            // Only a retcode of "1" makes the result true, so a 200 reply with any other code
            // still returns false.
            result = simpleResponse(parser);
            Log.e(TAG, "push setting success.");

        } catch (Exception e) {
            // Any error in building, sending or reading the request, including a timeout, leaves
            // result at false.
            Log.d(TAG, "boot exception.", e);
        }
        Log.d(TAG, "boot end");
        return result;
    }

    /**
     * アプリ起動通知
     */
    public static boolean boot(Context context, int pushId) {

        Log.d(TAG, "boot start");

        boolean result = false;

        try {
            // The push id is passed to the URL builder unchanged, and the GET request carries no
            // body.
            String url = getBootUrl(pushId);
            Log.d(TAG, "url: " + url);

            AuthUtil auth = new AuthUtil(context);

            HttpGet method = 
                new HttpGet(url);
            method.setHeader("X-SMARTPHONE-UID", auth.getmUID());
            method.setHeader("X-SMARTPHONE-AID", auth.getmAID());
            method.setHeader("User-Agent", App.getUserAgent());
            
            Log.d(TAG, "userAgent: " + App.getUserAgent());

            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 
                App.getIntegerResource(R.integer.api_timeout_millisec));
            HttpConnectionParams.setSoTimeout(httpParams,
                App.getIntegerResource(R.integer.api_timeout_millisec));

            DefaultHttpClient client = new DefaultHttpClient(httpParams);
            //ベーシック認証
            final String sEmpApiAuthId = App.getStringResource(R.string.webview_basic_auth_id);
            final String sEmpApiAuthPass = App.getStringResource(R.string.webview_basic_auth_pass);
            if(!sEmpApiAuthId.equals("") && !sEmpApiAuthPass.equals("")){
                final UsernamePasswordCredentials up;
                up = new UsernamePasswordCredentials(sEmpApiAuthId , sEmpApiAuthPass);
                final AuthScope as = new AuthScope(method.getURI().getHost(), method.getURI().getPort());
                client.getCredentialsProvider().setCredentials(as, up);
            }
            
            HttpResponse response = client.execute(method);
            /**
             * 接続失敗
             */
            if (response.getStatusLine().getStatusCode() != 200) {
                Log.e(TAG, "push boot failed.");
                client.getConnectionManager().shutdown();
                return false;
            }

            /**
             * コンテンツ取得
             */
            HttpEntity entity = response.getEntity();
            // The body is read to finish the response and then discarded, so any 200 reply counts
            // as success whatever it contains.
            EntityUtils.toByteArray(entity);
            result = true;

            Log.e(TAG, "push boot success.");

        } catch (Exception e) {
            Log.d(TAG, "boot exception.", e);
        }
        Log.d(TAG, "boot end");
        return result;
    }

    /**
     * 汎用的な仕様のレスポンスを処理する. 仕様:
     * .
     * <br><b>retcode</b>
     * <br>&nbsp;&nbsp;結果コード。
     * <br>&nbsp;&nbsp;&nbsp;&nbsp;1：OK
     */
    private static boolean simpleResponse(XmlPullParser parser) {

        // Walks the parser events until the end of the document and returns true at the first
        // retcode element whose text is "1". For example, <result><retcode>1</retcode></result>
        // gives true, while a retcode of "0" is passed over and scanning continues.
        try {

            int event = parser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {

                switch (event) {
                case XmlPullParser.START_TAG:

                    // In the check below, nextText moves the parser to the element's end tag, so
                    // the next() call that follows resumes after it. It throws
                    // XmlPullParserException if the element holds child tags.
                    String key = parser.getName();

                    /**
                     * retcode
                     * 結果コード
                     */
                    if ("retcode".equals(key) && RESULT_OK.equals(parser.nextText())) {
                        return true;
                    }

                // START_TAG falls through to here, so every event advances with the same next()
                // call.
                default: 
                    break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            // Malformed XML and read errors are logged and reported as false, the same result as a
            // missing retcode.
            Log.e(TAG, "XmlPullParserException exception.", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException.", e);
        }

        return false;
    }

    /**
     * RegistrationID登録
     */
    public static boolean regist(Context context, String registrationId) {

        boolean result = false;

        try {

            AuthUtil auth = new AuthUtil(context);
            String url = getRegistUrl();
            Log.d(TAG, "url: " + url);
            HttpPost method = new HttpPost(url);

            method.setHeader("X-SMARTPHONE-UID", auth.getmUID());
            method.setHeader("X-SMARTPHONE-AID", auth.getmAID());
            method.setHeader("User-Agent", App.getUserAgent());
            Log.d(TAG, "uid: " + auth.getmUID());
            Log.d(TAG, "aid: " + auth.getmAID());
            Log.d(TAG, "userAgent: " + App.getUserAgent());

            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams,
                App.getIntegerResource(R.integer.api_timeout_millisec));
            HttpConnectionParams.setSoTimeout(httpParams,
                App.getIntegerResource(R.integer.api_timeout_millisec));


            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            params.add(new BasicNameValuePair("registration_id", registrationId));
            // The type field is sent as a fixed value alongside the token. The list's initial
            // capacity of 1 is only a size hint, and it grows to hold both fields.
            params.add(new BasicNameValuePair("type", "gcm"));

            Log.d(TAG, "registrationId: " + registrationId);
            Log.d(TAG, "type: " + "fcm");

            // エンコーディングは指定しない
            method.setEntity(new UrlEncodedFormEntity(params));

            DefaultHttpClient client = new DefaultHttpClient(httpParams);
            //ベーシック認証
            final String sEmpApiAuthId = App.getStringResource(R.string.webview_basic_auth_id);
            final String sEmpApiAuthPass = App.getStringResource(R.string.webview_basic_auth_pass);
            if(!sEmpApiAuthId.equals("") && !sEmpApiAuthPass.equals("")){
                final UsernamePasswordCredentials up;
                up = new UsernamePasswordCredentials(sEmpApiAuthId , sEmpApiAuthPass);
                final AuthScope as = new AuthScope(method.getURI().getHost(), method.getURI().getPort());
                client.getCredentialsProvider().setCredentials(as, up);
            }

            HttpResponse response = client.execute(method);

            /**
             * 接続失敗
             */
            if (response.getStatusLine().getStatusCode() != 200) {
                Log.e(TAG, "registrationId regist failed.");
                client.getConnectionManager().shutdown();
                return false;
            }

            /**
             * コンテンツ取得
             */
            byte[] content = EntityUtils.toByteArray(response.getEntity());
            ByteArrayInputStream bais = new ByteArrayInputStream(content);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new InputStreamReader(bais));

            // Uses the same rule as setting: the result is true only when the XML reply carries a
            // retcode of "1".
            result = simpleResponse(parser);
        } catch (Exception e) {
            Log.d(TAG, "regist exception.", e);
        }
        return result;
    }

    /**
     * Push通知ON/OFF設定URL
     */
    private static String getSettingUrl(int push) {

        // The 1 or 0 flag from setting goes straight into the URL builder.
        return WidgettaConstants.getPushSettingUrl(push);

    }

    /**
     * アプリ起動通知URL
     */
    private static String getBootUrl(int pushId) {

        return WidgettaConstants.getPushBootUrl(pushId);

    }

    /**
     * RegistrationID登録URL
     */
    private static String getRegistUrl() {

        // Unlike the other two URLs this one takes no parameter, because the token travels in the
        // POST body.
        return WidgettaConstants.PUSH_REGIST_URL;
    }
}
