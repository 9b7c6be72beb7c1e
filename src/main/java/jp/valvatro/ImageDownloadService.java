/*
 * Runs on the IntentService worker thread to fetch one image over HTTP and write it to the public
 * Pictures directory. The URL, optional file name, extension, title and User-Agent all come from
 * the intent extras. The shared App.ImageDownloadService_downloadTask collection holds the URLs
 * being fetched. A request for a URL already in it is dropped, and the finally block always
 * removes the URL again.
 */
package jp.valvatro;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 画像をダウンロードして端末の画像フォルダ(Pictures)に保存するサービス。
 * ダウンロード中のURLは App.ImageDownloadService_downloadTask に持ち、同じURLを重ねて取得しない。
 */
public class ImageDownloadService extends IntentService {

    private static final String TAG = "ImageDownloadService";

    public ImageDownloadService() {
        super("ImageDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("image_url");
        String imageName = intent.getStringExtra("image_name");
        String imageExtension = intent.getStringExtra("image_extension");
        String title = intent.getStringExtra("image_title");
        // A missing URL returns before anything is added to the shared collection, so there is
        // nothing to remove later.
        if (url == null) {
            return;
        }
        // The check and the add happen under one lock on the shared collection, so a second
        // request for the same URL can't slip in between them.
        synchronized (App.ImageDownloadService_downloadTask) {
            if (App.ImageDownloadService_downloadTask.contains(url)) {
                return;
            }
            App.ImageDownloadService_downloadTask.add(url);
        }
        try {
            HttpGet method = new HttpGet(url);
            method.setHeader("User-Agent", intent.getStringExtra("ua"));
            HttpResponse response = new DefaultHttpClient().execute(method);
            // This return, like any exception below, still reaches the finally block, so a failed
            // URL can be requested again.
            if (response.getStatusLine().getStatusCode() != 200) {
                Log.e(TAG, "download failed: " + url);
                return;
            }
            // 拡張子の指定がなければ Content-Type から決める
            if (imageExtension == null) {
                Header type = response.getEntity().getContentType();
                // For example "image/png" gives "png", while a missing or non-image type falls
                // back to "jpeg".
                imageExtension = type != null && type.getValue().startsWith("image/")
                        ? type.getValue().substring("image/".length()) : "jpeg";
            }
            // ファイル名の指定がなければURLから作る
            if (imageName == null || "".equals(imageName)) {
                // With no title and no name, this gives "image_" followed by AuthUtil.hash of the
                // URL, so the same URL always maps to the same file.
                imageName = (title == null ? "image" : title) + "_" + AuthUtil.hash(url, AuthUtil.CHANGE_MD5);
            }
            // A name "photo" with extension "png" becomes "photo.png", while "photo.png" is left
            // as it is.
            if (!imageName.endsWith("." + imageExtension)) {
                imageName = imageName + "." + imageExtension;
            }
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            // FileOutputStream replaces any earlier file of the same name, and the whole body is
            // read into memory before the write.
            FileOutputStream fos = new FileOutputStream(new File(dir, imageName));
            fos.write(EntityUtils.toByteArray(response.getEntity()));
            fos.close();
        } catch (Exception e) {
            Log.e(TAG, "download exception.", e);
        } finally {
            synchronized (App.ImageDownloadService_downloadTask) {
                App.ImageDownloadService_downloadTask.remove(url);
            }
        }
    }
}
