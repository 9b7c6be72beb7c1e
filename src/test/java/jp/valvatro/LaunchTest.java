package jp.valvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends Harness {

    @Test
    public void launcherOpensSplashForResult() {
        grantPermissions();
        EmtgAppMainActivity main = Robolectric.buildActivity(EmtgAppMainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, EmtgAppMainActivity.class)).setup().get();
        assertTrue(main.findViewById(R.id.webView) instanceof WebView);
        Intent splash = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(WidgettaSplashActivity.class.getName(), splash.getComponent().getClassName());
    }

    @Test
    public void launchSyncsWhitelistRegistersTokenAndLoadsHome() {
        refreshToken();
        ActivityController<EmtgAppMainActivity> main = launch();
        WebView webView = main.get().findViewById(R.id.webView);
        assertEquals(WidgettaConstants.HOME_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(Utility.getDeviceToken(app), Utility.getRegistrationId(app));
        assertEquals(1, backend.registrations.size());
    }
}
