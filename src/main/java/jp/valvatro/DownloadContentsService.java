/*
 * An IntentService that runs DownloadContents.downloadContents with the application context on its
 * worker thread, handling one intent at a time.
 */
package jp.valvatro;

import android.app.IntentService;
import android.content.Intent;

/**
 * サービス(コンテンツ)
 */
public class DownloadContentsService extends IntentService {

    public DownloadContentsService() {
        super("DownloadContentsService");
    }

    @Override
	protected void onHandleIntent(Intent intent) {
    	//DownloadContentsクラスをインスタンス化してコンテンツをDL
		DownloadContents downloadContents = new DownloadContents(getApplicationContext());
        downloadContents.downloadContents();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
}
