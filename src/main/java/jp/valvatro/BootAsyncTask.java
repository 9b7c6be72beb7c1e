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
        // Only a single positive push id triggers the boot call; no arguments, several, or a
        // value of zero or less do nothing.
        int pushId = 0;
        if(params != null && params.length == 1){
            pushId = params[0];
        }

        if(pushId > 0){
            ApiPush.boot(context, pushId);
        }
        return null;
    }
}
