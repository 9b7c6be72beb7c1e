/*
 * Exposes native actions to script running in a WebView: toggling and reading the push setting,
 * opening the login, push-setting and app-info screens, and reporting two values. Push changes go
 * through ApiPush.setting first, and the local flag kept by Utility is only rewritten when that
 * call reports success. Each screen is launched from the main activity that App holds in a static
 * field, so that field must be set before script calls these methods.
 */
package jp.valvatro;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

/**
 * WebView上のJavaScriptから呼び出されるメソッド群。
 */
public class JavaScriptUtil {
    /**
     * Returns false and leaves the saved flag unchanged when ApiPush.setting fails, so
     * isPushEnable keeps reporting the previous state.
     */
    @JavascriptInterface public boolean enabledPush() {
        boolean result = ApiPush.setting(App.getInstance(), true);

        if(result){
            Utility.savePushFlag(App.getInstance(), true);
            return true;
        }
        return false;
    }

    /**
     * Mirror of enabledPush with false: the stored flag flips only after a successful server call.
     */
    @JavascriptInterface public boolean disabledPush() {
        boolean result = ApiPush.setting(App.getInstance(), false);

        if(result){
            Utility.savePushFlag(App.getInstance(), false);
            return true;
        }
        return false;
    }

    /**
     * Reads only the locally saved flag and makes no ApiPush call, so it reflects the last
     * successful toggle.
     */
    @JavascriptInterface public boolean isPushEnable() {
        return Utility.getPushFlag(App.getInstance());
    }

    @JavascriptInterface public void showLoginDialog() {
        Intent intent = new Intent(App.EmtgAppMainActivity_instance, LoginActivity.class);
        // Started for a result so LoginActivity can hand the entered email and password back to
        // the main activity, tagged with request code REQ_CD_LOGIN.
        App.EmtgAppMainActivity_instance.startActivityForResult(intent, WidgettaConstants.REQ_CD_LOGIN);
    }

    @JavascriptInterface public void showPushSettingDialog() {
        Intent intent = new Intent(App.EmtgAppMainActivity_instance, PushSettingActivity.class);
        App.EmtgAppMainActivity_instance.startActivity(intent);
    }

    @JavascriptInterface public void showAppInfoDialog() {
        // If the package lookup throws NameNotFoundException, the method returns silently and the
        // script gets no sign that nothing was shown.
        final String version;
        try{
            version = App.getInstance().getPackageManager().getPackageInfo(App.EmtgAppMainActivity_instance.getPackageName(),PackageManager.GET_META_DATA).versionName;
        }
        catch(PackageManager.NameNotFoundException e){ return; }

        // Script calls come on the WebView's bridge thread; a dialog belongs to the main thread.
        App.EmtgAppMainActivity_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppInfoDialog dialog = new AppInfoDialog(App.EmtgAppMainActivity_instance, version);
                dialog.show();
            }
        });
    }

    @JavascriptInterface public boolean isAppLoginEnable() {
        return App.EmtgAppMainActivity_appLoginEnable;
    }

    @JavascriptInterface public String returnAppNativeJavascriptVersion() {
        return App.getStringResource(R.string.app_native_javascript_version);
    }
}
