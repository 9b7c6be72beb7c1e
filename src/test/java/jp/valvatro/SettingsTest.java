/*
 * Exercises the widget Settings activity: the frame list it builds, saving a frame and an update
 * interval, the confirm-then-download path, and leaving without saving. Frames are chosen by
 * tapping views with ids from 1000 up, and intervals by tapping their text views. Results are read
 * from the default SharedPreferences, the alarms set for the download services, toasts, and the
 * widget's rendered view. HomeScreenShadow applies to every test.
 */
package jp.valvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = HomeScreenShadow.class)
public class SettingsTest extends Harness {

    private Settings open() {
        // As the large widget's setting button starts it.
        Intent intent = new Intent(app, Settings.class).putExtra(app.getString(R.string.widget_size_no), 1);
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        // Lets work the activity posted while starting up finish before a test inspects it.
        idle();
        return settings;
    }

    /**
     * Dispatched as raw touch events so that an OnTouchListener on the view sees them, which
     * performClick would skip.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void framesListTheEnabledBuiltInOnesAndTheDownloadedBackgrounds() {
        Settings settings = open();
        // Four frames sit in the row. The database's second background is back_bg2.png, and
        // back_bg1.png already exists in the app's files.
        assertEquals(4, ((LinearLayout) settings.findViewById(R.id.line)).getChildCount());
        assertEquals("back_bg2.png", new DatabaseGet(app).getBackground().get(1).get("img"));
        assertTrue(new java.io.File(app.getFilesDir(), "back_bg1.png").exists());
    }

    @Test
    public void saveStoresFrameAndIntervalReschedulesAndRestartsTheWidget() {
        // Registers a widget instance so the update task later has a view to draw into.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_main);
        // Schedules the regular alarms first, so that saving has an existing schedule to replace.
        Utility.scheduleMain(app, WidgetService.class, true);
        Settings settings = open();
        // View 1003 picks back_bg2.png. Tapping six_hour_text then saves an interval of
        // DAY_IN_MILLIS, as the assertions below require.
        tap(settings.findViewById(1003));
        tap(settings.findViewById(R.id.six_hour_text));
        // Taken just before save, so the new first alarm can be checked to fire within 3000 ms of
        // it. That means saving reschedules the downloads to start right away.
        long before = System.currentTimeMillis();
        settings.findViewById(R.id.setting_save).performClick();

        assertEquals("back_bg2.png", prefs().getString(app.getString(R.string.widgetframe_key), ""));
        assertEquals(DateUtils.DAY_IN_MILLIS, Settings.getUpdateInterval(app));
        assertEquals(DateUtils.DAY_IN_MILLIS, alarmFor(DownloadContentsService.class).interval);
        assertTrue(alarmFor(DownloadContentsService.class).triggerAtTime < before + 3000);
        assertEquals("保存しました。", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Runs the update task by hand to render the widget. The frame image's corner pixel must
        // be the saved frame's color, RGB 200, 230, 201.
        new WidgetUpdateTask(app, new ComponentName(app, WidgetProvider.class), app.getResources()).run();
        ImageView back = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.widget_back);
        assertEquals(Color.rgb(200, 230, 201), ((BitmapDrawable) back.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void saveWithTheSameIntervalKeepsTheAlarm() {
        Utility.scheduleMain(app, WidgetService.class, true);
        long scheduled = alarmFor(DownloadContentsService.class).triggerAtTime;
        Settings settings = open();
        // View 1000 is the first built-in frame, stored as " frame1" with its leading space. The
        // interval is left at its default, so the alarm's first trigger time must not move.
        tap(settings.findViewById(1000));
        settings.findViewById(R.id.setting_save).performClick();
        assertEquals(" frame1", prefs().getString(app.getString(R.string.widgetframe_key), ""));
        assertEquals(scheduled, alarmFor(DownloadContentsService.class).triggerAtTime);
    }

    @Test
    public void updateNowAsksFirstThenSchedulesTheDownloads() {
        Settings settings = open();
        // Update first shows the confirm_update alert and schedules nothing. Only the positive
        // button sets the content and news download alarms.
        settings.findViewById(R.id.setting_update).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirm_update), shadowOf(dialog).getMessage());
        assertNull(alarmFor(DownloadContentsService.class));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(alarmFor(DownloadContentsService.class));
        assertNotNull(alarmFor(DownloadNewsService.class));
    }

    @Test
    public void backLeavesWithoutSaving() {
        Settings settings = open();
        // A frame and an interval are picked, but back leaves without saving: no frame key is
        // stored, and the interval stays at its six-hour default.
        tap(settings.findViewById(1001));
        tap(settings.findViewById(R.id.fifteen_text));
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(settings.isFinishing());
        assertFalse(prefs().contains(app.getString(R.string.widgetframe_key)));
        assertEquals(6 * DateUtils.HOUR_IN_MILLIS, Settings.getUpdateInterval(app));
    }
}
