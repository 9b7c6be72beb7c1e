/*
 * Runs a full-screen splash that first makes sure three runtime permissions are held, then does
 * its startup work in a background task and closes itself. When a permission is missing, the
 * system prompt is shown and onRequestPermissionsResult either starts the task or shows a confirm
 * dialog. That dialog sends the user to the app's settings or asks for the permissions again. The
 * task does three things in order: it refreshes the local whitelist table when the server reports
 * a newer date, registers the device token once, and passes the push id read in onCreate to the
 * push boot API.
 */
package jp.valvatro;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.valvatro.dao.WhiteListDao;
import jp.valvatro.entity.WhiteListEntity;

public class WidgettaSplashActivity extends FragmentActivity {

    private final static String TAG = "WidgettaSplashActivity";

    /**
     * Push id from the launching intent. It is 0 when absent, and bootApi only calls the push boot
     * API when the id is above 0.
     */
    private int pushId = 0;

    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult, so
     * results for other requests are ignored.
     */
    private static final int REQUEST_PERMISSION_ID = 170;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate start");
        // Window features must be requested before setContentView, so the title removal and
        // fullscreen flags are set first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_full);
        // getIntExtra falls back to 0 when the key is missing; the extras check skips the lookup
        // for intents that carry no bundle.
        if (getIntent() != null && getIntent().getExtras() != null) {
            this.pushId = getIntent().getIntExtra(getString(R.string.boot_push_id), 0);
        }
        requestPermissions();

        Log.d(TAG, "onCreate end");
    }

    /**
     * Collects only the permissions not yet granted. When all three are already held it goes
     * straight to splash(); otherwise the system prompt is shown and the flow continues in
     * onRequestPermissionsResult.
     */
    protected void requestPermissions() {
        List<String> permissionList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CAMERA);
        }
        if (permissionList.size() > 0) {
            String[] permissionNameArray = new String[permissionList.size()];
            permissionNameArray = permissionList.toArray(permissionNameArray);
            try {
                ActivityCompat.requestPermissions(this, permissionNameArray, REQUEST_PERMISSION_ID);
            } catch (Exception e) {
            }
        } else {
            splash();
        }
    }

    private void splash() {
        SplashTask splashTask = new SplashTask();
        splashTask.execute();
    }

    /**
     * Runs on the background thread after the whitelist sync. A positive push id triggers the boot
     * call, and the stored push id and URL are cleared either way, so a later launch does not
     * reuse them.
     */
    protected void bootApi(Context context, int push_id) {
        if (push_id > 0) {
            ApiPush.boot(context, push_id);
        }
        Utility.savePushId(context, 0);
        Utility.savePushUrl(context, "");
    }

    /**
     * Registers the device token only when no registration id is stored yet. The token is saved as
     * the registration id only when regist returns true, so a failed registration is tried again
     * on the next launch.
     */
    protected void registerFCM(Context context) {
        final String refreshedToken = Utility.getDeviceToken(context);
        Log.v(TAG, "Already registered");
        String registrationId = Utility.getRegistrationId(context);
        if (registrationId == null || "".equals(registrationId)) {
            if (ApiPush.regist(context, refreshedToken)) {
                Utility.saveRegistrationId(context, refreshedToken);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Any denied entry stops the flow and shows the settings dialog. A null or empty results
        // array falls through to splash().
        if(REQUEST_PERMISSION_ID == requestCode) {
            if(grantResults != null) {
                for (int i=0; grantResults.length > i; i++){
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        finishWithConfirmInsufficientPrivileges();
                        return;
                    }
                }
            }
            splash();
        }
    }

    /**
     * A positive click opens this app's system details settings in a new task and finishes the
     * splash. Any other button asks for the missing permissions again, so the user returns here
     * until they grant them or leave.
     */
    public void finishWithConfirmInsufficientPrivileges() {
        showConfirm(R.string.dialog_title_finish_insufficient_privileges,
                R.string.dialog_button_app_settings_open,
                0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            requestPermissions();
                        }
                    }
                });
    }

    /**
     * Every static and instance showConfirm overload ends in showDialog with the confirm title; a
     * message resource id is turned into its string first.
     */
    public static void showConfirm(FragmentActivity activity, int messageId, 
            int okButtonId, int ngButtonId, DialogInterface.OnClickListener listener) {
        showConfirm(activity, activity.getResources().getString(messageId), okButtonId, ngButtonId, listener);
    }

    public static void showConfirm(FragmentActivity activity, String msg, 
            int okButtonId, int ngButtonId, DialogInterface.OnClickListener listener) {
        WidgettaSplashActivity.showDialog(activity, R.string.dialog_title_confirm, 
                msg, okButtonId, ngButtonId, listener);
    }

    public void showConfirm(int messageId, int okButtonId,
            int ngButtonId, DialogInterface.OnClickListener listener) {
        showConfirm(this, messageId, okButtonId, ngButtonId, listener);
    }

    public void showConfirm(String msg, int okButtonId,
            int ngButtonId, DialogInterface.OnClickListener listener) {
        showDialog(R.string.dialog_title_confirm, msg, okButtonId, ngButtonId, listener);
    }

    /**
     * A null or empty message shows no dialog at all, so the listener is never called in that
     * case.
     */
    public static void showDialog(FragmentActivity activity, int titleId, String msg,
            int okButtonId, int ngButtonId, DialogInterface.OnClickListener listener) {
        if (!TextUtils.isEmpty(msg)) {
            ConfirmDialogFragment.show(activity.getSupportFragmentManager(), titleId, msg, okButtonId, ngButtonId, listener, null);
        }
    }

    public void showDialog(int titleId, String msg, int okButtonId, 
            int ngButtonId, DialogInterface.OnClickListener listener) {
        showDialog(this, titleId, msg, okButtonId, ngButtonId, listener);
    }

    /**
     * Does the whitelist sync, push registration and push boot off the main thread, then closes
     * the activity in onPostExecute.
     */
    private class SplashTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Called on the main thread before the background work starts.
            App.getUserAgent();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Date whiteListUpdate = Utility.getWhiteListUpdate(getApplicationContext());
                Date serverUpdate = DownloadWhiteList.whiteListUpdate(WidgettaSplashActivity.this);
                // Downloads only when the server date is strictly later than the stored one, and a
                // null server date skips the sync. With a stored 1000 ms and a server 2000 ms the
                // table is refreshed; with equal times it is not.
                if(serverUpdate != null && whiteListUpdate.getTime() < serverUpdate.getTime()) {
                    List<WhiteListEntity> whiteLists = DownloadWhiteList.getWhiteList(getApplicationContext());
                    // A failed download gives an empty list: the table and its date stay as they are.
                    if (whiteLists.isEmpty()) throw new IOException("whitelist download failed");
                    SQLiteDatabase database = new DatabaseHelper(WidgettaSplashActivity.this).getWritableDatabase();
                    WhiteListDao dao = new WhiteListDao(database);
                    // The whole table is replaced, not merged, in one transaction.
                    database.beginTransaction();
                    try {
                        dao.deleteAll();
                        for(WhiteListEntity whiteList : whiteLists) {
                            dao.insert(whiteList);
                        }
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                        // The database is closed after the transaction ends, whether it committed
                        // or rolled back.
                        database.close();
                    }
                    // The device's current time is stored, not the server date. It is written only
                    // after the replacement is committed.
                    Utility.saveWhiteListUpdate(getApplicationContext(), Calendar.getInstance().getTime());
                }
            } catch (Exception e) {
                // Any failure in the sync is only logged, and the steps below still run.
                Log.e(TAG, "whitelist sync error.", e);
            }
            // Registration and boot run whether or not the whitelist sync succeeded.
            registerFCM(getApplicationContext());
            bootApi(getApplicationContext(), pushId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                super.onPostExecute(result);
                // Closes the splash once the background work has finished.
                finish();
            } catch (Exception e) {
                Log.e(TAG, "error.", e);
            }
        }
    }
}
