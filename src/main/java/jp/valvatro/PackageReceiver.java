/*
 * Receives broadcast Intents through onReceive, which currently takes no action on any of them.
 */
package jp.valvatro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * アプリに関するインテントを受け取ります。
 */
public class PackageReceiver extends BroadcastReceiver {

    private static final String TAG = "PackageReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
