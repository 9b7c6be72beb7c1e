/*
 * Runs when Firebase issues a new instance ID token, fetches the current token and passes it with
 * the application context to Utility.saveDeviceToken.
 */
package jp.valvatro.service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import jp.valvatro.Utility;

public class NpfFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        Log.d("NPF", "__onTokenRefresh__");
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d("NPF", "token refreshed");
        Utility.saveDeviceToken(getApplicationContext(), token);
    }
}
