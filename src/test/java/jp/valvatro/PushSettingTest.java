/*
 * Checks that push and vibration settings stay in step with the server, reaching them by three
 * routes: the toggles in PushSettingActivity, ApiPush called directly, and the page's script
 * bridge. Results are read from the flags stored through Utility and from the pushFlags the
 * backend recorded per device. After backend.stop(), a change must be rolled back, both in the
 * toggle and in the stored flag.
 */
package jp.valvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PushSettingTest extends Harness {

    /**
     * Opens settings the way the side menu does, with item 2, and builds the activity from the
     * intent that click started.
     */
    private PushSettingActivity open(EmtgAppMainActivity main) {
        ((ListView) main.findViewById(R.id.menu_lv)).performItemClick(null, 2, 2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(PushSettingActivity.class, intent).setup().get();
    }

    @Test
    public void pushOffIsKeptWhenTheServerAcceptsAndTurnsVibrationOff() {
        PushSettingActivity settings = open(launch().get());
        ToggleButton push = settings.findViewById(R.id.push_toggle_button);
        ToggleButton vibration = settings.findViewById(R.id.vibration_toggle_button);
        assertTrue(push.isChecked());
        assertTrue(vibration.isChecked());
        // Turning push off sends "0" and stores false. It also unchecks, disables and stores off
        // the vibration toggle.
        push.performClick();
        assertFalse(Utility.getPushFlag(app));
        assertEquals("0", backend.pushFlags.values().iterator().next());
        assertFalse(vibration.isChecked());
        assertFalse(vibration.isEnabled());
        assertFalse(Utility.getPushVibrationFlag(app));

        // Turning push back on sends "1" and re-enables vibration; only enabled is checked, not
        // whether vibration is checked again.
        push.performClick();
        assertTrue(Utility.getPushFlag(app));
        assertEquals("1", backend.pushFlags.values().iterator().next());
        assertTrue(vibration.isEnabled());
        settings.findViewById(R.id.back_button).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void refusedToggleShowsTheErrorAndReverts() {
        PushSettingActivity settings = open(launch().get());
        // With the server stopped the change fails, so the toggle and the stored flag both stay on
        // and the error alert is shown.
        backend.stop();
        ToggleButton push = settings.findViewById(R.id.push_toggle_button);
        push.performClick();
        assertTrue(push.isChecked());
        assertTrue(Utility.getPushFlag(app));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_dialog_title), shadowOf(dialog).getTitle());
    }

    @Test
    public void withoutThePhonePermissionTheDeviceStillGetsItsOwnId() {
        // Without the phone permission the generated uid is still 32 characters long. The backend
        // stored the flag under that uid.
        assertTrue(ApiPush.setting(app, true));
        String uid = EmtgPreferenceHelper.getEmtgUid(app);
        assertEquals(32, uid.length());
        assertEquals("1", backend.pushFlags.get(uid));
    }

    @Test
    public void scriptBridgeSwitchesPushAndAnswersItsQueries() throws InterruptedException {
        EmtgAppMainActivity main = launch().get();
        WebView webView = main.findViewById(R.id.webView);
        // The object registered under the emtgbrowsingutil name is fetched and called the way page
        // script would call it.
        JavaScriptUtil bridge = (JavaScriptUtil) shadowOf(webView).getJavascriptInterface("emtgbrowsingutil");
        // Each switch returns whether the server accepted it, and isPushEnable then reports the
        // stored flag.
        assertTrue(bridge.disabledPush());
        assertFalse(bridge.isPushEnable());
        assertTrue(bridge.enabledPush());
        assertTrue(bridge.isPushEnable());
        assertEquals("1", backend.pushFlags.values().iterator().next());
        assertFalse(bridge.isAppLoginEnable());
        assertEquals(app.getString(R.string.app_native_javascript_version), bridge.returnAppNativeJavascriptVersion());

        backend.stop();
        // Once the server is stopped, a disable is refused: it returns false and push stays on.
        assertFalse(bridge.disabledPush());
        assertTrue(bridge.isPushEnable());

        bridge.showPushSettingDialog();
        assertEquals(PushSettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Page scripts call the bridge on the WebView's own thread.
        Thread bridgeThread = new Thread(bridge::showAppInfoDialog);
        // Started on another thread and joined; idle then lets work posted to the main looper show
        // the dialog.
        bridgeThread.start();
        bridgeThread.join();
        idle();
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.app_ver);
        assertEquals("Version 2.0.6", version.getText().toString());
    }
}
