/*
 * An IntentService that runs DownloadNews.downloadContents with the application context on its
 * worker thread, one intent at a time.
 */
package jp.valvatro;

import android.app.IntentService;
import android.content.Intent;

/**
 * サービス(news)
 */
public class DownloadNewsService extends IntentService {

    public DownloadNewsService() {
        super("DownloadNewsService");
    }

    @Override
	protected void onHandleIntent(Intent intent) {
    	//DownloadNewsクラスをインスタンス化してコンテンツをDL
		DownloadNews downloadNews = new DownloadNews(getApplicationContext());
        downloadNews.downloadContents();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
}
