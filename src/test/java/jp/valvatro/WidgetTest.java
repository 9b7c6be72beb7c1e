/*
 * Robolectric tests that enable the large and small widget providers, check that this starts their
 * service and the download alarms, and check that disabling stops both again. The tests do not
 * wait on the services' own schedule. They mark a loop as already running, run the service's
 * private update task by reflection, and read the result from the views the AppWidgetManager
 * shadow keeps for each widget id. Downloads are run in place by firing the download services, so
 * a draw sees the files they store. The one created service is kept in a field and destroyed after
 * each test, unless the test destroyed it and cleared the field first.
 */
package jp.valvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@Config(shadows = HomeScreenShadow.class)
public class WidgetTest extends Harness {

    private ServiceController<? extends Service> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /** The provider enabled as the launcher enables it, and the service it starts created. */
    private <S extends Service> S enable(AppWidgetProvider provider, Class<S> serviceClass, boolean loop) {
        // AppWidgetProvider.onReceive routes this action to onEnabled, as the launcher's broadcast
        // would. The shadow only records the startService call, so the service is built by hand
        // below.
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), started.getComponent().getClassName());
        if (!loop) {
            // The app's own guard: with a loop already running, the service starts none. The
            // test then runs the service's update task itself.
            ScheduledThreadPoolExecutor none = new ScheduledThreadPoolExecutor(1);
            // Both static fields get the same non-null future, scheduled a day away. Its executor
            // is shut down at once, so no thread is left behind.
            App.WidgetService_scheduledFuture = none.schedule(() -> { }, 1, TimeUnit.DAYS);
            App.WidgetServiceSmall_scheduledFuture = App.WidgetService_scheduledFuture;
            none.shutdownNow();
        }
        // Built from the recorded intent so the service sees what the provider sent. create() runs
        // only onCreate, so the tests call onStartCommand themselves where they need it.
        ServiceController<S> controller = Robolectric.buildService(serviceClass, started).create();
        service = controller;
        return controller.get();
    }

    private static boolean loopEnded(Service service) throws Exception {
        // getDeclaredField looks only at the service's own class, so a field named executor must
        // be declared there, not inherited. Renaming it makes this throw NoSuchFieldException.
        Field executor = service.getClass().getDeclaredField("executor");
        executor.setAccessible(true);
        return ((ScheduledThreadPoolExecutor) executor.get(service)).isShutdown();
    }

    private void draw(Service service, int times) throws Exception {
        // Runs the same private updateTask the service schedules, synchronously on the test
        // thread, times over. With times 0 it runs nothing and only idles.
        Field task = service.getClass().getDeclaredField("updateTask");
        task.setAccessible(true);
        for (int i = 0; i < times; i++) {
            ((Runnable) task.get(service)).run();
        }
        idle();
    }

    private void download() {
        // The tests call this before draw(), so the files the two download services store are in
        // place when the update task reads them.
        Utility.scheduleMain(app, Settings.class, false);
        fire(DownloadContentsService.class);
        fire(DownloadNewsService.class);
    }

    private static int color(View root, int id) {
        // Throws ClassCastException if the image holds anything but a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap();
        // Only the top-left pixel is read, as ARGB. Color.rgb gives alpha 255, so a pixel that is
        // not fully opaque fails the equality checks.
        return bitmap.getPixel(0, 0);
    }

    /** Files the widget decodes through BitmapDrawable come out blank here, so their size tells them apart. */
    private static String size(View root, int id) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap();
        // A bitmap 48 wide and 40 high gives "48x40".
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static String text(View root, int id) {
        // toString drops any spans, so plain text is compared.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void enablingStartsTheLoopAndTheAlarmsAndDisablingStopsThem() throws Exception {
        WidgetProvider provider = new WidgetProvider();
        // With loop true the static futures are left alone, so the service schedules its own task
        // and the future it stores is periodic.
        WidgetService widget = enable(provider, WidgetService.class, true);
        assertTrue(((RunnableScheduledFuture<?>) App.WidgetService_scheduledFuture).isPeriodic());
        assertNotNull(alarmFor(DownloadContentsService.class));
        assertNotNull(alarmFor(DownloadNewsService.class));

        // Called directly rather than through onReceive. The shadow records the stop but runs no
        // onDestroy, so the controller's destroy() does that below, and the field is then cleared.
        provider.onDisabled(app);
        assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        // These checks come after destroy(), since the recorded stopService above leaves the
        // service running.
        assertNull(App.WidgetService_scheduledFuture);
        assertTrue(loopEnded(widget));
        assertNull(alarmFor(DownloadContentsService.class));
        assertNull(alarmFor(DownloadNewsService.class));
    }

    @Test
    public void largeWidgetDrawsWhatTheDownloadsStored() throws Exception {
        // Every "2099-12-31" followed by a tab in the data file is rewritten to 12 days from
        // today, so that countdown row lies in the future with a two-digit day count.
        Calendar event = Calendar.getInstance();
        event.add(Calendar.DAY_OF_MONTH, 12);
        File contents = new File(data, "widget/contents.tsv");
        String text = new String(Files.readAllBytes(contents.toPath()), "UTF-8");
        Files.write(contents.toPath(), text.replace("2099-12-31\t", new SimpleDateFormat("yyyy-MM-dd").format(event.getTime()) + "\t")
                .getBytes("UTF-8"));
        // The widget id must exist before enable(), so the service has a widget of this layout to
        // update.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_main);
        WidgetService widget = enable(new WidgetProvider(), WidgetService.class, false);
        download();
        // Level 17 of scale 20 is 17 * 100 / 20 = 85, the "85%" checked below.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 17).putExtra("scale", 20);
        app.sendBroadcast(battery);
        idle();
        draw(widget, 2);

        // getViewFor inflates the last RemoteViews applied to this id, so the view must be fetched
        // again after every draw, as below.
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals(Color.rgb(225, 190, 231), color(view, R.id.widget_back));
        assertEquals("85%", text(view, R.id.battery_text));
        assertEquals(Color.rgb(67, 160, 71), color(view, R.id.battery_img));
        assertEquals("2026/12/01 LIVE", text(view, R.id.news_top_date));
        assertEquals("ツアー開催決定", text(view, R.id.news_top_title));
        assertEquals("48x40", size(view, R.id.main_img));
        assertEquals(View.VISIBLE, view.findViewById(R.id.countdown_left).getVisibility());
        assertEquals("36x44", size(view, R.id.countdown_left_img));
        assertEquals(Color.rgb(233, 30, 99), color(view, R.id.countdown_left_date_left));
        assertEquals(Color.rgb(156, 39, 176), color(view, R.id.countdown_left_date_right));
        assertEquals(View.VISIBLE, view.findViewById(R.id.banner_right).getVisibility());
        assertEquals("60x20", size(view, R.id.banner_right_img));

        // Clicks run the pending intents the widget set on these views, and the shadow records the
        // activities they start.
        view.findViewById(R.id.logo).performClick();
        Intent logo = shadowOf(app).getNextStartedActivity();
        assertEquals(EmtgAppMainActivity.class.getName(), logo.getComponent().getClassName());
        assertTrue(logo.getBooleanExtra(app.getString(R.string.splash_flg), false));
        view.findViewById(R.id.setting).performClick();
        assertEquals(Settings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Drops the starts recorded during enable() and the downloads, so the next started service
        // is the one the button sent.
        shadowOf(app).clearStartedServices();
        view.findViewById(R.id.news_prev).performClick();
        Intent button = shadowOf(app).getNextStartedService();
        assertEquals("PREV_BUTTON_ACTION", button.getAction());
        // Again the shadow only records the start. The intent is handed to onStartCommand by hand,
        // with a fresh start id, before one more draw.
        widget.onStartCommand(button, 0, 2);
        draw(widget, 1);
        view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals("新曲リリース", text(view, R.id.news_top_title));
        view.findViewById(R.id.news_next).performClick();
        // Next undoes Prev, bringing back the first title.
        widget.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        draw(widget, 1);
        assertEquals("ツアー開催決定", text(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id), R.id.news_top_title));
    }

    @Test
    public void countdownDaysSplitIntoDigitsAndMarkTheDayAndThePast() throws Exception {
        WidgetService widget = enable(new WidgetProvider(), WidgetService.class, false);
        Field field = WidgetService.class.getDeclaredField("updateTask");
        field.setAccessible(true);
        // The task is taken out of the service and its method is called directly, with one detail
        // whose start_date lies in the past.
        WidgetUpdateTask task = (WidgetUpdateTask) field.get(widget);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, String> detail = new HashMap<>();
        detail.put("start_date", "2020-01-01 00:00:00");
        Map<String, String> countdown = new HashMap<>();
        Calendar event = Calendar.getInstance();
        event.add(Calendar.DAY_OF_MONTH, 37);
        countdown.put("event_date", day.format(event.getTime()));
        int[] result = task.getCountdownImgIndex(countdown, java.util.Collections.singletonList(detail));
        // For an event 37 days ahead, index 1 holds the day count 37, and indexes 2 and 3 hold its
        // tens and units digits, 3 and 7.
        assertEquals(37, result[1]);
        assertEquals(3, result[2]);
        assertEquals(7, result[3]);
        countdown.put("event_date", day.format(Calendar.getInstance().getTime()));
        // An event dated today gives 0 days.
        assertEquals(0, task.getCountdownImgIndex(countdown, java.util.Collections.singletonList(detail))[1]);
        // 37 - 40 puts the event 3 days in the past, which gives a negative count.
        event.add(Calendar.DAY_OF_MONTH, -40);
        countdown.put("event_date", day.format(event.getTime()));
        assertTrue(task.getCountdownImgIndex(countdown, java.util.Collections.singletonList(detail))[1] < 0);
        // When the only detail starts in the future, no index array is returned at all.
        detail.put("start_date", "2999-01-01 00:00:00");
        assertNull(task.getCountdownImgIndex(countdown, java.util.Collections.singletonList(detail)));
    }

    @Test
    public void unlockRestartsAStoppedServiceOnly() {
        WidgetProvider provider = new WidgetProvider();
        // onEnabled is called directly, and the start it records is taken off, so the checks below
        // see only starts caused by the unlock broadcasts.
        provider.onEnabled(app);
        shadowOf(app).getNextStartedService();
        // commit() writes at once, so the flag is in place before the provider reads it.
        app.getSharedPreferences("WidgetPreference", 0).edit().putString("SCREEN_ON_FLAG", "1").commit();
        // The same broadcast starts nothing the first time and the service the second time, so the
        // first receipt changes state that the second one reads.
        provider.onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        assertNull(shadowOf(app).getNextStartedService());
        provider.onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(alarmFor(DownloadContentsService.class));
    }

    @Test
    public void smallWidgetDrawsBackgroundNewsAndMainImage() throws Exception {
        // Same flow as the large widget, with the small provider, service and layout. No battery
        // broadcast is sent.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProviderSmall.class, R.layout.widget_main_small);
        WidgetServiceSmall widget = enable(new WidgetProviderSmall(), WidgetServiceSmall.class, false);
        assertNotNull(alarmFor(DownloadContentsService.class));
        download();
        draw(widget, 2);
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals(Color.rgb(225, 190, 231), color(view, R.id.widget_back));
        assertEquals("ツアー開催決定", text(view, R.id.news_top_title));
        assertEquals("48x40", size(view, R.id.main_img));

        // The small provider's onDisabled also removes the DownloadContentsService alarm. As
        // above, onDestroy runs only through the controller.
        new WidgetProviderSmall().onDisabled(app);
        assertNull(alarmFor(DownloadContentsService.class));
        service.destroy();
        service = null;
        assertTrue(loopEnded(widget));
    }
}
