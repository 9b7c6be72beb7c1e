/*
 * Fetches an XML list of background images for this service and artist, downloads the images into
 * app-private files and replaces backgroundTable with the list. downloadContents runs up to four
 * attempts of downloadData, insertDB and deleteFile, in that order. Each step runs only while
 * missFlg is still false, and any step can set it. State passes between the steps through fields:
 * the parsed rows, the names of the files saved this attempt, and backgroundUpdateFlg.
 * SharedPreferences keep the last update stamp and whether the last attempt missed.
 */
package jp.valvatro;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DownloadBackground {
	private Context context;
	/**
	 * The list endpoint, built in the constructor from WIDGET_BACKGROUND_URL plus the service and
	 * artist ids.
	 */
	private String url = "";
	private String user_agent = "";
	/**
	 * Only img URLs that begin with this prefix are downloaded. Any other URL is stored in the
	 * table unchanged.
	 */
	private String downloadURLImage = "";
	/**
	 * Set by any step that fails, and cleared at the start of each attempt. Later steps of the
	 * same attempt check it and skip their work.
	 */
	private boolean missFlg = false;
	private SharedPreferences sharedPreferences;
	//ダウンロード
	private List<Map<String,String>> insertListBackground;
	private Map<String,String> insertMapBackground;
	/**
	 * Names of the image files saved during the current attempt. deleteFile keeps these and
	 * removes every other "back_" file.
	 */
	private List<String> downloadFileNameList;
	/**
	 * Whether this run should replace the table and files. It is decided when an update element is
	 * read. Without one, it keeps the value from the previous attempt or call.
	 */
	private boolean backgroundUpdateFlg = false;
	/**
	 * Set to 1 once the root background element is seen. List and update elements count only after
	 * that.
	 */
	private int dataNo = 0;

    /**
     * コンストラクタ
     */
	public DownloadBackground(Context context) {
        this.context = context;
        // Both URLs end in "/", so the endpoint paths are built as segments such as
        // "service_id/<id>/".
        String serviceId = context.getString(R.string.service_id);
        String artistId = this.context.getString(R.string.artist_id);
        this.downloadURLImage = WidgettaConstants.WIDGET_BASE_URL+"bgimg/service_id/"+serviceId+"/";
        this.url = WidgettaConstants.WIDGET_BACKGROUND_URL + "service_id/"+serviceId+"/artist_id/"+artistId+"/";
		//自分のバージョンを取得
		PackageManager pm = context.getPackageManager();
		// If the package lookup fails, nVer stays "", and the user agent then ends in a bare "/".
		String nVer = "";
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			nVer = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		this.user_agent = context.getString(R.string.user_agent) + "/" + nVer;
	}

    /**
     * コンテンツのダウンロード
     */
	public synchronized void downloadContents(){
		// Fetched here rather than in the constructor because every step below reads or writes it
		// through this field.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int retryCnt = 0;
		// retryCnt reaches 1, 2, 3 and 4 on the four passes. After the fourth pass, 4 <= 3 is
		// false, so the loop stops at four attempts even if the last one missed.
		do {
			retryCnt++;
			this.missFlg = false;
			this.downloadFileNameList = new ArrayList<String>();
			//xmlダウンロード
			if(!missFlg){
                downloadData();
			}
			//DBに登録
			if(!missFlg){
				insertDB();
			}
			//ファイルの削除
			if(!missFlg){
				deleteFile();
			}
            // Saved after every attempt. The next downloadData reads it as _miss_flg and forces an
            // update if the previous attempt failed.
            SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(context.getString(R.string.background_miss_flg), missFlg);
			editor.commit();
		} while(retryCnt <= 3  && missFlg);
	}

    /**
     * コンテンツのダウンロード
     */
    private void downloadData(){
        DefaultHttpClient mClient = new DefaultHttpClient();
		HttpParams params = mClient.getParams();
		// Appends this app's agent to the client's default one instead of replacing it. This
		// assumes the default http.useragent parameter is set, because toString is called on it.
		params.setParameter("http.useragent",
				params.getParameter("http.useragent").toString() + " " + user_agent);
        HttpGet httpGet = new HttpGet();
        insertListBackground = new ArrayList<Map<String,String>>();
        insertMapBackground = new HashMap<String,String>();
		// Read before parsing so that the stored miss flag from the previous attempt can override
		// an unchanged update stamp.
		boolean _miss_flg = sharedPreferences.getBoolean(context.getString(R.string.background_miss_flg), false); 
        try {
            URI uri = new URI(url);
            httpGet.setURI(uri);

            //ユーザーIDとパスワードが設定されていたら、Basic認証を行う
            String id = App.getStringResource(R.string.webview_basic_auth_id);
            String pass = App.getStringResource(R.string.webview_basic_auth_pass);
            if(!id.equals("") && !pass.equals("")){
	            UsernamePasswordCredentials mCredential = new UsernamePasswordCredentials(id, pass);
	            // Credentials apply only to the list host and port, so an image on another host
	            // gets no Basic authentication.
	            AuthScope mScope = new AuthScope(httpGet.getURI().getHost(), httpGet.getURI().getPort());
	            mClient.getCredentialsProvider().setCredentials(mScope, mCredential);
			}
            HttpResponse httpResponse = mClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            // The list is read whole first, so the same client is free to fetch the images below.
            InputStream inputStream = new ByteArrayInputStream(EntityUtils.toByteArray(httpEntity));
            // XmlPullParserの設定
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(inputStream, "UTF-8");
            int eventType = xmlPullParser.getEventType();
            boolean inList = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                try{
                	switch (eventType) {
	                    //ドキュメントの開始タグ
	                    case XmlPullParser.START_DOCUMENT:
	                        break;
	                    case XmlPullParser.END_DOCUMENT:
	                        break;
	                    case XmlPullParser.START_TAG: {
	                        int depth = xmlPullParser.getDepth();
	                        String name = xmlPullParser.getName();
	                        //背景の開始タグ
	                        if(depth == 1 && name.equals("background")){
	                            dataNo = 1;
	                        }
	                        //一覧の開始タグ
	                        if(depth == 2 && dataNo == 1 && name.equals("list")){
	                            insertMapBackground = new HashMap<String,String>();
	                            inList = true;
	                        }
	                        else
	                        //更新日時
	                        if(depth == 2 && dataNo == 1 && name.equals("update")){
	                            String update = xmlPullParser.nextText();
	                            // The new stamp is stored before any image is fetched. If the
	                            // attempt then fails, the next attempt sees an equal stamp, and
	                            // only the stored miss flag makes it update again. The update
	                            // element must come before the list elements, because the flag is
	                            // tested as each child is read.
	                            if(update.equals(sharedPreferences.getString(context.getString(R.string.background_update), ""))){
	                            	//前回更新時のデータと一緒だったらfalse
	                            	backgroundUpdateFlg = false;
	                            	//前回がエラーだったらtrue
	                            	if(_miss_flg){
		                            	backgroundUpdateFlg = true;
	                            	}
	                            } else {
	                            	//前回更新時のデータと違ったらtrue
	                            	backgroundUpdateFlg = true;
	                            }
	                            SharedPreferences.Editor editor = sharedPreferences.edit();
	                            editor.putString(context.getString(R.string.background_update), update);
	                            editor.commit();
	                        }
	                        //一覧の項目
	                        if(depth == 3 && inList){
	                        	String nodeValue = xmlPullParser.nextText();
	                        	if(backgroundUpdateFlg){
			                        if(nodeValue.length() <= 0) nodeValue = "";
		                            //画像ダウンロード
		                            if(name.equals("img")){
		                            	// The client and the request object are reused.
		                            	// downloadImage changes the request's URI, which is safe
		                            	// because the list body is already in memory. On success,
		                            	// the URL is replaced by the local file name.
		                            	nodeValue = downloadImage(nodeValue, nodeValue, mClient, httpGet);
		                            }
		                            insertMapBackground.put(name, nodeValue);
	                            }
	                        }
	                        break;
	                    }
	                    case XmlPullParser.END_TAG: {
	                        String name = xmlPullParser.getName();
	                        //一覧の終了タグ
	                        if(inList && name.equals("list")){
	                            // Empty maps are skipped, so an unchanged list yields no rows.
	                            if(insertMapBackground != null && insertMapBackground.size() > 0)
	                                insertListBackground.add(insertMapBackground);
	                            inList = false;
	                        }
	                        break;
	                    }
	                }
				}catch (ClientProtocolException e) {
					missFlg = true;
					e.printStackTrace();
				}catch (IOException e) {
					missFlg = true;
					e.printStackTrace();
				}
                // Stops parsing at the first failure, including a failed image download, so no
                // partial list reaches insertDB.
                if(missFlg) break;
                eventType = xmlPullParser.next();
            }
         }catch (ClientProtocolException e) {
			missFlg = true;
			e.printStackTrace();
		}catch (IOException e) {
			missFlg = true;
			e.printStackTrace();
		}catch (XmlPullParserException e) {
			missFlg = true;
			e.printStackTrace();
		} catch (URISyntaxException e) {
			missFlg = true;
			e.printStackTrace();
		}
        // Releases the list's and the images' connection, the run done or not.
        mClient.getConnectionManager().shutdown();

    }

    /**
     * イメージのダウンロード
     */
    private String downloadImage(String orgNodeValue,String nodeValue, HttpClient mClient, HttpGet httpGet){
        // Returns either the local file name of the saved image or the unchanged URL. The URL
        // comes back unchanged when it is outside the image folder or the download fails. A
        // failure also sets missFlg.
        try {

        	//保存先フォルダのURLが一致しなかったらスルー
        	if(!orgNodeValue.startsWith(this.downloadURLImage)) return nodeValue;
        	//出しわけるためにファイル名に接頭辞を付ける
        	String[] tmpS = nodeValue.split("/");
			if(tmpS.length < 0) return nodeValue;
        	// Example: a URL ending in "/sky.png" is saved as "back_sky.png". The "back_" prefix
        	// is what deleteFile uses to tell these files from others.
        	String _file_name = tmpS[tmpS.length - 1];
            _file_name = "back_"+_file_name;

            URI uri1 = new URI(orgNodeValue);
            httpGet.setURI(uri1);
            HttpResponse httpResponse = mClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            // An error answer is no image: the saved file stays and the attempt counts as missed.
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                EntityUtils.consume(httpEntity);
                throw new IOException("background download failed: " + httpResponse.getStatusLine());
            }
            InputStream inputStream = httpEntity.getContent();
            // Each image overwrites any earlier file of the same name. The stream is copied in 10
            // KB chunks.
            FileOutputStream fos = context.openFileOutput(_file_name, Context.MODE_WORLD_READABLE);
            int readSize;
            byte[] buf = new byte[10240];
            try {
                while ((readSize = inputStream.read(buf)) != -1) {
                    fos.write(buf, 0, readSize);
                }
            } finally {
                fos.close();
            }
            // Recorded only after the whole body is written, so that deleteFile does not remove
            // the new file.
            downloadFileNameList.add(_file_name);

            nodeValue = _file_name;
            
		}catch (URISyntaxException e) {
			missFlg = true;
			e.printStackTrace();
		}catch (ClientProtocolException e) {
			missFlg = true;
			e.printStackTrace();
		}catch (IOException e) {
			missFlg = true;
			e.printStackTrace();
		}

        return nodeValue;
    }
    /**
     * DBに登録
     */
    private void insertDB(){
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        // Everything runs in one transaction. A failure in insertBackground skips
        // setTransactionSuccessful, so endTransaction rolls back and the old rows stay.
        try {
        	if(backgroundUpdateFlg){
                insertBackground(db);
        	}
            db.setTransactionSuccessful();
        } catch (Exception e) {
            missFlg = true;
        } finally {
            db.endTransaction();
            db.close();
            //更新フラグをONに
            if(!missFlg){
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(context.getString(R.string.widget_update_back), true);
                editor.putBoolean(context.getString(R.string.widget_update_back_small), true);
                editor.commit();
            }
        }
    }
    
    /**
     * 「背景」をDBに登録
     */
    private void insertBackground(SQLiteDatabase db) {
        // If the delete throws, the inserts in finally still run. The exception then reaches
        // insertDB, which rolls all of it back.
        try {
        	//テーブルの中身を削除
            db.delete("backgroundTable", null, null);
        } finally {
        	for(int i=0;i<insertListBackground.size();i++){
                Map<String,String> tmpMap = insertListBackground.get(i);
                ContentValues values = new ContentValues();
                // The resource strings serve both as the map keys, which are element names from
                // the list, and as the column names of backgroundTable, so they must match both.
                values.put(context.getString(R.string.background_name), tmpMap.get(context.getString(R.string.background_name)));
                values.put(context.getString(R.string.background_img), tmpMap.get(context.getString(R.string.background_img)));
                db.insert("backgroundTable", null, values);
            }
        }
    }

    /**
     * ファイルの削除
     */
    public void deleteFile(){
    	String[] fileNameList;
    	boolean hitFlg;
    	// Nothing is deleted unless this run replaced the table. Example: after an update that
    	// saved back_new.png, an older back_old.png is removed. Files without the "back_" prefix
    	// are never touched.
    	if(backgroundUpdateFlg){
        	fileNameList = context.fileList();
        	for(String fileName : fileNameList){
        		hitFlg = true;
	    		for(String tmpFileNM : this.downloadFileNameList){
	    			if(fileName.equals(tmpFileNM)){
	    				hitFlg = false;
	    				break;
	    			}
	    		}
        		//ファイルが見つからなかったら削除
	    		if(hitFlg){
	    			if(fileName.startsWith("back_")){
		        		context.deleteFile(fileName);
		        	}
	    		}
        	}
    	}
    }
}
