package jp.valvatro;

import android.content.Context;
import android.os.AsyncTask;

/**
 * ApiPush.boot をバックグラウンドで呼び出すタスク
 */
public class BootAsyncTask extends AsyncTask<Integer, Void, Void> {
    // コンテキスト
    private Context context;

    /**
     * コンストラクタ
     * @param context
     */
    public BootAsyncTask(Context context){
        this.context = context;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        // Only a single positive app number triggers the boot call; no arguments, several, or a
        // value of zero or less do nothing.
        int appNo = 0;
        if(params != null && params.length == 1){
            appNo = params[0];
        }

        if(appNo > 0){
            ApiPush.boot(context, appNo);
        }
        return null;
    }
}
