/*
 * Downloads a news feed, parses its items and replaces newsTable with them. downloadContents
 * repeats downloadXML, downloadData and insertDB for up to four attempts. Each step runs only
 * while missFlg is clear. The parsed items pass from downloadData to insertNews through a field.
 * The outcome either sets the widget news refresh flags or hands rescheduling to
 * Utility.scheduleNews.
 */
package jp.valvatro;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Xml;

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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * データをダウンロードして保存する
 */
public class DownloadNews{
	private Context context;
	private String url = "";
	/**
	 * Name of the private file that receives a raw copy of the feed.
	 */
	private String fileName = "contents.xml";
	/**
	 * Set by any failing step and cleared at the start of each attempt.
	 */
	private boolean missFlg = false;
	//ダウンロード
	private List<Map<String,String>> insertListNews;
	private Map<String,String> insertMapNews;
	private List<String> downloadFileNameList;

    /**
     * コンストラクタ
     */
	public DownloadNews(Context context) {
        this.context = context;
        this.url = context.getString(R.string.news_url);
	}

    /**
     * コンテンツのダウンロード
     */
	public void downloadContents(){
		int retryCnt = 0;
		// Locks on the given Context object, so callers that pass the same Context object run one
		// after another.
		synchronized (context) {
			do {
				// retryCnt goes 1 to 4. After the fourth pass the condition fails, so at most four
				// attempts are made.
				retryCnt++;
				this.missFlg = false;
				this.downloadFileNameList = new ArrayList<String>();
	            //xmlダウンロード
	            if(!missFlg){
	            	downloadXML();
	            }
	            //xml解析
				if(!missFlg){
					downloadData();
				}
				//DBに登録
				if(!missFlg){
					insertDB();
				}
			} while(retryCnt <= 3  && missFlg);
			
            // Checks only the last attempt. Example: a miss on attempt 1 followed by success on
            // attempt 2 sets the refresh flags.
            if(!missFlg){
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(context.getString(R.string.widget_update_news), true);
                editor.putBoolean(context.getString(R.string.widget_update_news_small), true);
                editor.commit();
            }else{
            	//失敗したときは次回アラーム設定をやっておく
                Utility.scheduleNews(context, DownloadNews.class, true);
            }
        }		
	}

    /**
     * xmlのダウンロード
     */
    private void downloadXML(){
        // Saves the raw feed to contents.xml, overwriting any earlier copy. downloadData then
        // parses a fresh response from the same URL instead of this file.
        HttpClient mClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet();
        try {
            URI uri = new URI(url);
            httpGet.setURI(uri);
            HttpResponse httpResponse = mClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            InputStream inputStream = httpEntity.getContent();
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            int readSize;
            byte[] buf = new byte[10 * 1024];
            try {
                while ((readSize = inputStream.read(buf)) != -1) {
                    fos.write(buf, 0, readSize);
                }
            } finally {
                fos.close();
            }
            downloadFileNameList.add(fileName);
		//Exception
		} catch (URISyntaxException e) {
			missFlg = true;
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			missFlg = true;
			e.printStackTrace();
		} catch (IOException e) {
			missFlg = true;
			e.printStackTrace();
		}
    }
    
    /**
     * xmlのダウンロードと解析
     */
    private void downloadData(){
        HttpClient mClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet();
        insertListNews = new ArrayList<Map<String,String>>();
        insertMapNews = new HashMap<String,String>();
        try {
            URI uri = new URI(url);
            httpGet.setURI(uri);
            HttpResponse httpResponse = mClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            InputStream inputStream = httpEntity.getContent();
            // Relaxed mode lets the parser accept malformed markup instead of throwing. Namespace
            // awareness keeps element names such as pubDate without a prefix.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setValidating(false);
            factory.setFeature(Xml.FEATURE_RELAXED, true);
            factory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(inputStream, "UTF-8");
            int eventType = xmlPullParser.getEventType();
            boolean inItem = false;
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
	                        // Items are expected at depth 3 and their fields at depth 4, as in rss
	                        // > channel > item > title.
	                        if(depth == 3 && name.equals("item")){
	                            insertMapNews = new HashMap<String,String>();
	                            inItem = true;
	                        }
	                        if(depth == 4 && inItem){
	                        	//前後に必要じゃない空白があるので、触る前にトリム
	                        	String nodeValue = decodeHTML(xmlPullParser.nextText()).trim();
	                        	if(nodeValue.length() <= 0) nodeValue = "";
	                            insertMapNews.put(name, nodeValue);
	                        }
	                        break;
	                    }
	                    case XmlPullParser.END_TAG: {
	                        String name = xmlPullParser.getName();
	                        if(inItem && name.equals("item")){
	                            // Unlike the background parser, this adds a map even when it is
	                            // empty.
	                            insertListNews.add(insertMapNews);
	                            inItem = false;
	                        }
	                        break;
	                    }
	                }
	                //ループを抜ける
	                if(missFlg){
	                	break;
	                }
        		} catch (ClientProtocolException e) {
        			missFlg = true;
        			e.printStackTrace();
        		} catch (IOException e) {
        			missFlg = true;
        			e.printStackTrace();
        		}
                if(missFlg) break;
                eventType = xmlPullParser.next();
            }
		//Exception
		} catch (ClientProtocolException e) {
			missFlg = true;
			e.printStackTrace();
		} catch (IOException e) {
			missFlg = true;
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			missFlg = true;
			e.printStackTrace();
		} catch (URISyntaxException e) {
			missFlg = true;
			e.printStackTrace();
		}
        // Releases the feed's connection and stream, read whole or not.
        mClient.getConnectionManager().shutdown();
    }
    
    /**
     * DBに登録
     */
    private void insertDB(){
    	DatabaseHelper helper = new DatabaseHelper(context);
    	SQLiteDatabase db = helper.getWritableDatabase();
    	db.beginTransaction();
    	try {
    		// An empty feed leaves newsTable as it was instead of clearing it. The transaction
    		// rolls back if insertNews throws.
    		if(insertListNews.size() > 0){
    			insertNews(db);
    		}
    		db.setTransactionSuccessful();
        } catch (Exception e) {
        	missFlg = true;
        } finally {
        	db.endTransaction();
        	db.close();
        }
    }
    
    /**
     * 「お知らせ」をDBに登録
     */
    private void insertNews(SQLiteDatabase db) {
        // A failing delete still lets the inserts run. The exception then reaches insertDB, which
        // rolls everything back.
        try {
        	//テーブルの中身を削除
            db.delete("newsTable", null, null);
        } finally {
        	for(int i=0;i<insertListNews.size();i++){
                Map<String,String> tmpMap = insertListNews.get(i);
                ContentValues values = new ContentValues();
                values.put(context.getString(R.string.news_title), tmpMap.get(context.getString(R.string.news_title)));
                // The raw pubDate text goes through AnalysisDate.analysisPubDate before it is
                // stored in the date column.
                values.put(context.getString(R.string.news_date), AnalysisDate.analysisPubDate(tmpMap.get("pubDate")));
                // A missing category is stored as "" because the column is not null. A missing
                // title, date or link makes insert return -1, and the loop moves on to the next
                // item.
                if(tmpMap.get(context.getString(R.string.news_category)) == null){
                    values.put(context.getString(R.string.news_category), "");
                }else{
                    values.put(context.getString(R.string.news_category), tmpMap.get(context.getString(R.string.news_category)));
                }
                values.put(context.getString(R.string.news_link), tmpMap.get(context.getString(R.string.news_link)));
                db.insert("newsTable", null, values);
            }
        }
    }
    /**
     * ファイルの拡張子を取得
     */
    public static String getSuffix(String contentName){
        // Returns the text after the last dot. Examples: "a.tar.gz" gives "gz", a name without a
        // dot gives "", "x." gives "" and null gives null.
        if (contentName == null){
            return null;
        }
        String file = "";
        int point = contentName.lastIndexOf(".");
        if (point != -1) {
            file = contentName.substring(point + 1);
        }
        return file;
    }
    
  /**
   * Replaces a fixed set of entities. &ensp; becomes a plain space.
   */
  public String decodeHTML(String val){
      val = val.replace("&gt;", ">");
      val = val.replace("&lt;", "<");
      val = val.replace("&quot;", "\"");
      val = val.replace("&#039;", "'");
      val = val.replace("&ensp;", " ");
      // &amp; is replaced last so that only one level is decoded. For example, "&amp;lt;" becomes
      // "&lt;" and not "<".
      val = val.replace("&amp;", "&");
      return val;
  }
}
