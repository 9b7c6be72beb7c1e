/*
 * Drives the content and news download services the way their alarms would, against the backend
 * data copied by Harness. Each test schedules through Utility, fires the matching service, then
 * reads the tables through DatabaseGet, the files in the app's private files directory and the
 * widget flags in default SharedPreferences. Between two runs the tests edit or delete backend
 * files, or stop the backend. This shows what is rewritten, what is kept and when a retry alarm is
 * set. The last test checks the content alarm lives as long as either widget kind still needs it.
 */
package jp.valvatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class DownloadTest extends Harness {

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Names are sorted so array comparisons don't depend on the order the file system lists them.
     */
    private String[] files(String prefix) {
        return Arrays.stream(app.fileList()).filter(f -> f.startsWith(prefix)).sorted().toArray(String[]::new);
    }

    /**
     * Lists of row ids taken before and after a second run are compared to show rows were kept in
     * place rather than written again.
     */
    private long[] ids(String table) {
        android.database.Cursor cursor = new DatabaseHelper(app).getReadableDatabase().rawQuery("select id from " + table, null);
        long[] ids = new long[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            ids[i] = cursor.getLong(0);
        }
        cursor.close();
        return ids;
    }

    @Test
    public void contentsAlarmFillsTablesAndFilesAndRaisesTheWidgetFlags() {
        // Scheduling is needed first because fire() reads the intent from the registered alarm and
        // would fail with no alarm present.
        Utility.scheduleMain(app, WidgetService.class, true);
        fire(DownloadContentsService.class);

        DatabaseGet db = new DatabaseGet(app);
        List<Map<String, String>> banners = db.getBanner();
        assertEquals(2, banners.size());
        assertEquals("bnr_bnr1.png", banners.get(0).get("img"));
        assertEquals("http://localhost:18080/site/banner1", banners.get(0).get("url"));
        // The current time is passed in as a fixed string, so the countdown chosen does not depend
        // on the clock.
        Map<String, String> countdown = db.getCountdown("0", "2026-06-01 00:00:00");
        assertEquals("2099-12-31", countdown.get("event_date"));
        List<Map<String, String>> details = db.getCountdownDetail("0", countdown.get("start_date"), countdown.get("end_date"));
        assertEquals("countdown_cd_left.png", details.get(0).get("img"));
        assertEquals(2, db.getMainImg().size());
        assertArrayEquals(new String[] {"bnr_bnr1.png", "bnr_bnr2.png"}, files("bnr_"));
        assertArrayEquals(new String[] {"img_img1.png", "img_img2.png"}, files("img_"));
        assertArrayEquals(new String[] {"countdown_cd_left.png"}, files("countdown_"));
        assertTrue(prefs().getBoolean(app.getString(R.string.widget_update_main), false));
        assertTrue(prefs().getBoolean(app.getString(R.string.widget_update_main_small), false));
        // The default here is true, so a false result means the run stored false for this flag
        // itself.
        assertFalse(prefs().getBoolean(app.getString(R.string.widget_update_main_way), true));
    }

    @Test
    public void unchangedStampsLeaveTablesAndFilesAlone() {
        Utility.scheduleMain(app, WidgetService.class, true);
        fire(DownloadContentsService.class);
        long[] banners = ids("bannerTable");
        long[] images = ids("mainImgTable");
        long written = new File(app.getFilesDir(), "img_img1.png").lastModified();
        // A banner-prefixed entry the server never listed. Its survival below shows unchanged
        // stamps skip the cleanup of stale banner files.
        new File(app.getFilesDir(), "bnr_old.png").mkdir();

        fire(DownloadContentsService.class);
        assertArrayEquals(banners, ids("bannerTable"));
        assertArrayEquals(images, ids("mainImgTable"));
        // An equal modification time means the image was not downloaded and written again.
        assertEquals(written, new File(app.getFilesDir(), "img_img1.png").lastModified());
        assertTrue(new File(app.getFilesDir(), "bnr_old.png").exists());
    }

    @Test
    public void changedBannersReplaceTheirRowsAndStaleFiles() throws Exception {
        Utility.scheduleMain(app, WidgetService.class, true);
        fire(DownloadContentsService.class);
        long[] images = ids("mainImgTable");
        File contents = new File(data, "widget/contents.tsv");
        String text = new String(java.nio.file.Files.readAllBytes(contents.toPath()), "UTF-8");
        // Replacing the start of the bnr1 row with "#" drops bnr1 from what the server lists.
        java.nio.file.Files.write(contents.toPath(), text.replace("banner\tbnr1.png", "#").getBytes("UTF-8"));

        fire(DownloadContentsService.class);
        // The bnr1 file is gone and bnr3 has come in, while the main image ids below stay the
        // same, so only the changed section was replaced.
        assertArrayEquals(new String[] {"bnr_bnr2.png", "bnr_bnr3.png"}, files("bnr_"));
        assertEquals("bnr_bnr2.png", new DatabaseGet(app).getBanner().get(0).get("img"));
        assertArrayEquals(images, ids("mainImgTable"));
    }

    @Test
    public void unreachableServerKeepsOldRowsAndSchedulesTheRetry() {
        Utility.scheduleMain(app, WidgetService.class, true);
        fire(DownloadContentsService.class);
        long[] banners = ids("bannerTable");
        // The flag is cleared by hand so the later check can show the failed run did not raise it.
        prefs().edit().putBoolean(app.getString(R.string.widget_update_main), false).commit();
        backend.stop();

        long before = System.currentTimeMillis();
        fire(DownloadContentsService.class);
        assertArrayEquals(banners, ids("bannerTable"));
        assertTrue(prefs().getBoolean(app.getString(R.string.contents_miss_flg), false));
        assertFalse(prefs().getBoolean(app.getString(R.string.widget_update_main), true));
        ShadowAlarmManager.ScheduledAlarm retry = alarmFor(DownloadContentsService.class);
        // The retry fires at least 180000 ms, three minutes, after the run started, while the
        // repeat interval stays the configured update interval.
        assertTrue(retry.triggerAtTime >= before + 180000);
        assertEquals(Settings.getUpdateInterval(app), retry.interval);
    }

    @Test
    public void imageAnsweredWithAnErrorKeepsTheSavedImageAndSchedulesTheRetry() throws Exception {
        Utility.scheduleMain(app, WidgetService.class, true);
        fire(DownloadContentsService.class);
        File saved = new File(app.getFilesDir(), "img_img1.png");
        byte[] image = java.nio.file.Files.readAllBytes(saved.toPath());
        prefs().edit().putBoolean(app.getString(R.string.widget_update_main), false).commit();
        // Deleting the file on the server makes the image request answer with an error.
        new File(data, "widget/files/img1.png").delete();

        fire(DownloadContentsService.class);
        // The saved bytes are unchanged, so a failed image download does not overwrite or delete
        // the earlier file.
        assertArrayEquals(image, java.nio.file.Files.readAllBytes(saved.toPath()));
        assertTrue(prefs().getBoolean(app.getString(R.string.contents_miss_flg), false));
        assertFalse(prefs().getBoolean(app.getString(R.string.widget_update_main), true));
    }

    @Test
    public void newsAlarmFillsTheNewsTable() {
        Utility.scheduleNews(app, WidgetService.class, true);
        // 60 * 60 * 1000 is 3,600,000 ms, so news repeats hourly.
        assertEquals(60 * 60 * 1000, alarmFor(DownloadNewsService.class).interval);
        fire(DownloadNewsService.class);

        List<Map<String, String>> news = new DatabaseGet(app).getNews();
        assertEquals(3, news.size());
        assertEquals("ツアー開催決定", news.get(0).get("title"));
        assertEquals("2026/12/01", news.get(0).get("date"));
        assertEquals("LIVE", news.get(0).get("category"));
        assertEquals("http://localhost:18080/site/news/1", news.get(0).get("link"));
        assertTrue(prefs().getBoolean(app.getString(R.string.widget_update_news), false));
        assertTrue(prefs().getBoolean(app.getString(R.string.widget_update_news_small), false));
    }

    @Test
    public void unreachableNewsServerSchedulesTheRetry() {
        Utility.scheduleNews(app, WidgetService.class, true);
        backend.stop();
        long before = System.currentTimeMillis();
        fire(DownloadNewsService.class);
        // Nothing was stored before, so a failed first run leaves the news table empty.
        assertTrue(new DatabaseGet(app).getNews().isEmpty());
        assertTrue(alarmFor(DownloadNewsService.class).triggerAtTime >= before + 180000);
        assertFalse(prefs().getBoolean(app.getString(R.string.widget_update_news), false));
    }

    /**
     * Both widget kinds share the content alarm, which stays while either is scheduled and is
     * cancelled only when the last one is unscheduled.
     */
    @Test
    public void lastWidgetLeavingCancelsTheAlarms() {
        Utility.scheduleMain(app, WidgetService.class, true);
        Utility.scheduleMain(app, WidgetServiceSmall.class, true);
        Utility.scheduleMain(app, WidgetService.class, false);
        assertTrue(alarmFor(DownloadContentsService.class) != null);
        Utility.scheduleMain(app, WidgetServiceSmall.class, false);
        assertNull(alarmFor(DownloadContentsService.class));
    }
}
