/*
 * Base for every Robolectric test here. Before each test it copies stubs/backend/data into a
 * temporary folder, starts Backend on that copy and makes AsyncTasks run on the calling thread. It
 * also resets the app's static state, so tests may edit backend files freely without affecting one
 * another. Helpers then drain the main looper, find or fire a download alarm, deliver a token
 * refresh, grant permissions and launch the main screen. The launch runs the splash round trip
 * that Robolectric doesn't run by itself.
 */
package jp.valvatro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import jp.valvatro.service.NpfFirebaseInstanceIDService;
import jp.valvatro.stub.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the stand-in backend on a copy of its data for each test, runs AsyncTasks on the calling
 * thread, and joins the app's screens the way the app joins them itself.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

    /**
     * The folder and the edited copy of the data are deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Application app;
    protected File data;
    protected Backend backend;

    @Before
    public void startBackend() throws IOException {
        app = RuntimeEnvironment.getApplication();
        data = tmp.newFolder("data");
        // The relative path is resolved against the test's working directory.
        Path from = new File("stubs/backend/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists a directory before its contents, so each directory is created
            // before files are copied into it. The root itself maps to data, which already exists.
            for (Path path : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        backend = new Backend(data, Backend.PORT).start();
        // Background work now finishes inside execute, while work posted back to the main thread
        // waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A device with a SIM names its operator; Robolectric's default is null.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("NTT DOCOMO");
        // The app keeps state in statics, which outlive one test in the same sandbox.
        App.EmtgAppMainActivity_appLoginEnable = false;
        // These sets hold which widget kinds keep the alarms alive. Clearing them stops a schedule
        // from an earlier test keeping an alarm.
        App.Utility_mainSet.clear();
        App.Utility_newsSet.clear();
        App.ImageDownloadService_downloadTask.clear();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected void idle() {
        // With a paused main looper, posted work such as dialog clicks and task results runs only
        // when this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String menuItem(EmtgAppMainActivity main, int position) {
        ListView menu = main.findViewById(R.id.menu_lv);
        // Position 1 is the entry the tests read as Login or My page.
        return ((EmtgAppMainActivity.DataForm) menu.getAdapter().getItem(position)).getName();
    }

    /** The repeating alarm that starts the given download service, or null. */
    protected ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> service) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The first alarm whose saved intent targets the service's class is returned.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** What the alarm does when it goes off: the download service handles the alarm's intent. */
    protected void fire(Class<?> service) {
        // There is no null check, so the service must be scheduled first or this throws.
        Intent intent = shadowOf(alarmFor(service).operation).getSavedIntent();
        if (service == DownloadContentsService.class) {
            // Calling onHandleIntent directly runs the whole download on the test thread before
            // fire returns. Any class other than DownloadContentsService is handled as the news
            // service.
            Robolectric.buildService(DownloadContentsService.class, intent).create().get().onHandleIntent(intent);
        } else {
            Robolectric.buildService(DownloadNewsService.class, intent).create().get().onHandleIntent(intent);
        }
    }

    /** Firebase's token refresh, as the SDK delivers it on a device. */
    protected void refreshToken() {
        // startCommand with flags 0 and start id 1 delivers the intent the way the system starts
        // the service.
        Robolectric.buildService(NpfFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
    }

    /** What the user allows on the splash's request; storage reading comes with writing. */
    protected void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** The launcher intent on the main screen, its splash run to its end, and the result handed back. */
    protected ActivityController<EmtgAppMainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected ActivityController<EmtgAppMainActivity> launch(Intent intent) {
        // Granting first lets the splash go on without stopping at a permission request.
        grantPermissions();
        ActivityController<EmtgAppMainActivity> main =
                Robolectric.buildActivity(EmtgAppMainActivity.class, intent.setClass(app, EmtgAppMainActivity.class)).setup();
        // During setup the main screen starts the splash for a result. Robolectric only records
        // that, so the splash is built from the recorded intent.
        Intent splashIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        Activity splash = Robolectric.buildActivity(WidgettaSplashActivity.class, splashIntent).setup().get();
        idle();
        assertTrue(splash.isFinishing());
        // RESULT_CANCELED with no data is what the main screen is given back from the splash.
        shadowOf(main.get()).receiveResult(splashIntent, Activity.RESULT_CANCELED, null);
        // The pause and resume replay the resume-time work that follows the returned result, and
        // idle() then finishes whatever it posted.
        main.pause().resume();
        idle();
        return main;
    }
}
