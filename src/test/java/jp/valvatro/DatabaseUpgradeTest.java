/*
 * Builds "contentsdb" files as earlier builds left them, with the schema of version 1 or 2. It
 * then opens each one through DatabaseHelper to check the missing tables appear, the version
 * reaches 3 and the version-up flag is set. One test follows the flag to the next launch, which
 * shows the version-up page once. A last test checks the package-added receiver is declared and
 * leaves the saved push id alone.
 */
package jp.valvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;

public class DatabaseUpgradeTest extends Harness {

    /** The database an earlier build left: version 1 had no whitelist, version 2 no user_settings. */
    private void olderDatabase(int version) {
        // The databases directory may not exist yet in a fresh sandbox, and SQLite does not create
        // parent directories.
        app.getDatabasePath("contentsdb").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("contentsdb"), null);
        db.execSQL("create table newsTable (id integer primary key autoincrement, title text not null,"
                + " date text not null, category text not null, link text not null)");
        if (version == 2) {
            db.execSQL("create table whitelist (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, type INTEGER)");
        }
        // SQLiteOpenHelper compares this stored user_version with its own version to decide
        // whether to run its upgrade step.
        db.setVersion(version);
        db.close();
    }

    private static boolean hasTable(SQLiteDatabase db, String table) {
        // Exactly one matching row in sqlite_master means the table exists.
        android.database.Cursor cursor = db.rawQuery("select name from sqlite_master where type='table' and name=?", new String[] {table});
        boolean found = cursor.getCount() == 1;
        cursor.close();
        return found;
    }

    @Test
    public void versionOneGainsItsTablesAndTheNextLaunchShowsTheVersionUpPage() {
        olderDatabase(1);
        // Opening through the helper is what triggers the upgrade from version 1.
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        assertTrue(hasTable(db, "whitelist"));
        assertTrue(hasTable(db, "user_settings"));
        db.close();
        assertTrue(Utility.getVersionUp(app));
        assertFalse(Utility.getNewInstall(app));

        EmtgAppMainActivity main = launch().get();
        assertEquals(app.getString(R.string.version_up_url), shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
        // After the launch has shown the page, the flag is cleared, so the next launch shows it no
        // more.
        assertFalse(Utility.getVersionUp(app));
    }

    @Test
    public void versionTwoGainsUserSettings() {
        olderDatabase(2);
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        assertTrue(hasTable(db, "user_settings"));
        assertEquals(3, db.getVersion());
        db.close();
        assertTrue(Utility.getVersionUp(app));
    }

    @Test
    public void packageReceiverIsRegisteredAndChangesNothing() {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:jp.example"));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(added, 0);
        boolean registered = false;
        // The query may return other receivers, so the loop only asks whether PackageReceiver is
        // among them.
        for (ResolveInfo info : receivers) {
            registered |= PackageReceiver.class.getName().equals(info.activityInfo.name);
        }
        assertTrue(registered);
        // A known push id before the broadcast, unchanged after it, shows the receiver leaves the
        // stored push id alone.
        Utility.savePushId(app, 5);
        new PackageReceiver().onReceive(app, added);
        assertEquals(5, Utility.getPushId(app));
    }
}
