/*
 * Checks launch behaviour on the main screen and the splash. The main screen opens the splash for
 * a result, and a widget link to an outside page goes to another app. The tests also cover the
 * crash handler chain, token registration and whitelist syncing on launch, and the boot report for
 * a push id. Further tests cover the permission-denied dialog, which survives a recreate, and the
 * review flag that hides the menu handle. Whitelist tests edit the backend's file and its modified
 * time between launches.
 */
package jp.valvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.valvatro.dao.WhiteListDao;
import jp.valvatro.entity.WhiteListEntity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends Harness {

    private WebView webView(ActivityController<EmtgAppMainActivity> main) {
        return main.get().findViewById(R.id.webView);
    }

    @Test
    public void launcherOpensSplashForResult() {
        grantPermissions();
        // setup() alone is used here, without launch(), so the recorded splash request is still
        // unread.
        EmtgAppMainActivity main = Robolectric.buildActivity(EmtgAppMainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, EmtgAppMainActivity.class)).setup().get();
        assertTrue(main.findViewById(R.id.webView) instanceof WebView);
        Intent splash = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(WidgettaSplashActivity.class.getName(), splash.getComponent().getClassName());
    }

    @Test
    public void aWidgetLinkToAnOutsidePageLeavesTheEmptyPageUsable() {
        grantPermissions();
        EmtgAppMainActivity main = Robolectric.buildActivity(EmtgAppMainActivity.class, new Intent(app, EmtgAppMainActivity.class)
                .putExtra(app.getString(R.string.widget_url), "https://elsewhere.example/")).setup().get();
        // The outside page opens in another activity, whose intent carries it as its data.
        assertEquals("https://elsewhere.example/", shadowOf(main).getNextStartedActivity().getDataString());
        // Back in the app, a pull on the page that never loaded.
        main.onTouch(main.findViewById(R.id.webView), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
        main.onTouch(main.findViewById(R.id.webView), MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 400, 0));
        assertTrue(main.findViewById(R.id.goneLl).isShown());
    }

    @Test
    public void anUncaughtExceptionReachesTheSystemsHandler() {
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> caught = new ArrayList<>();
        // The recorder takes the place of the system handler before launch, so any handler the app
        // installs wraps the recorder.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> caught.add(error));
        try {
            launch();
            RuntimeException error = new RuntimeException("broken");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
            // The error reaching the recorder exactly once shows the handler in place passes it on
            // to the one set before it.
            assertEquals(Collections.singletonList(error), caught);
        } finally {
            // Restoring the handler keeps later tests in the same JVM unaffected.
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
    }

    @Test
    public void launchSyncsWhitelistRegistersRefreshedTokenAndLoadsHome() {
        // The token exists before launch, so the launch is what registers it with the backend.
        refreshToken();
        String token = Utility.getDeviceToken(app);
        assertNotNull(token);
        ActivityController<EmtgAppMainActivity> main = launch();
        assertEquals(WidgettaConstants.HOME_URL, shadowOf(webView(main)).getLastLoadedUrl());
        assertEquals(token, Utility.getRegistrationId(app));
        assertTrue(backend.registrations.containsValue(token));
        WhiteListDao dao = new WhiteListDao(new DatabaseHelper(app).getReadableDatabase());
        assertEquals("http://localhost:18080/site/.*", dao.findAll(1).get(0).getUrl());
        assertEquals(1, dao.findAll(5).size());
        assertEquals(WidgettaConstants.MENU_LOGIN, menuItem(main.get(), 1));
    }

    @Test
    public void whitelistIsReplacedOnlyWhenTheServerDateIsNewer() throws Exception {
        launch();
        File list = new File(data, "whitelist.tsv");
        // New content is written but dated an hour back. The server's list is then older than the
        // one already stored, so the next launch must keep the old rows.
        Files.write(list.toPath(), "1\thttp://localhost:18080/only/.*\n".getBytes("UTF-8"));
        list.setLastModified(System.currentTimeMillis() - 60 * 60 * 1000);
        launch();
        WhiteListDao dao = new WhiteListDao(new DatabaseHelper(app).getReadableDatabase());
        // The first launch stored four rows across types 1, 3, 4 and 5, and they are still there.
        assertEquals(4, dao.findAll(1).size() + dao.findAll(3).size() + dao.findAll(4).size() + dao.findAll(5).size());
        // Now dated an hour ahead, the same file is newer, so the table is replaced: one type-1
        // row and no type-5 rows.
        list.setLastModified(System.currentTimeMillis() + 60 * 60 * 1000);
        launch();
        List<WhiteListEntity> rows = dao.findAll(1);
        assertEquals(1, rows.size());
        assertEquals("http://localhost:18080/only/.*", rows.get(0).getUrl());
        assertTrue(dao.findAll(5).isEmpty());

        // A newer date with a list the server can't give keeps the table.
        Files.write(list.toPath(), "1\n".getBytes("UTF-8"));
        list.setLastModified(System.currentTimeMillis() + 2 * 60 * 60 * 1000);
        launch();
        assertEquals("http://localhost:18080/only/.*", dao.findAll(1).get(0).getUrl());
    }

    @Test
    public void launchWithPushIdReportsTheBoot() {
        // The push id extra is reported to the backend as a boot and then reset to 0, so it is
        // reported once.
        launch(new Intent(Intent.ACTION_MAIN).putExtra(app.getString(R.string.boot_push_id), 42));
        assertEquals(42, (int) backend.boots.get(0));
        assertEquals(0, Utility.getPushId(app));
    }

    @Test
    public void deniedPermissionShowsTheConfirmDialog() {
        // Built alone, the splash requests its three permissions during setup.
        ActivityController<WidgettaSplashActivity> controller = Robolectric.buildActivity(WidgettaSplashActivity.class).setup();
        WidgettaSplashActivity splash = controller.get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);
        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        // 170 is the request code the splash uses, and the middle permission is denied.
        splash.onRequestPermissionsResult(170, asked, denied);
        // Turned while the dialog shows: the new splash asks again and shows its own dialog.
        splash = controller.recreate().get();
        asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        splash.onRequestPermissionsResult(170, asked, denied);
        DialogFragment confirm = (DialogFragment) splash.getSupportFragmentManager()
                .findFragmentByTag(ConfirmDialogFragment.class.getName());
        AlertDialog dialog = (AlertDialog) confirm.getDialog();
        assertEquals(app.getString(R.string.dialog_title_finish_insufficient_privileges), shadowOf(dialog).getMessage());
        // The positive button opens this app's details in system settings and finishes the splash.
        // No registration was sent, since the launch never went on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertTrue(splash.isFinishing());
        assertTrue(backend.registrations.isEmpty());
    }

    @Test
    public void reviewFlagWithBitFourHidesTheMenuHandle() throws Exception {
        // Marking the latest version with review value 4 is what sets the stored review status to
        // 4 and hides the drawer.
        Files.write(new File(data, "apps.properties").toPath(),
                "valvatro.latest=2.0.6\nvalvatro.minimum=2.0.0\nvalvatro.review.2.0.6=4\n".getBytes("UTF-8"));
        ActivityController<EmtgAppMainActivity> main = launch();
        assertEquals(4, Utility.getReviewStatus(app));
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.slidingdrawer).getVisibility());
    }

    @Test
    public void reviewFlagWithoutBitFourKeepsTheMenuHandle() {
        ActivityController<EmtgAppMainActivity> main = launch();
        // The default backend data sets no review value, so the status is 0 and the drawer stays
        // visible.
        assertEquals(0, Utility.getReviewStatus(app));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.slidingdrawer).getVisibility());
    }
}
