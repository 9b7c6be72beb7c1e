/*
 * Checks the dialog the main screen shows at launch after comparing the installed version with the
 * latest and minimum in apps.properties. Each test rewrites that file under the test data folder
 * before launch. A newer latest suggests the update. A minimum above the installed version forces
 * it with a dialog that can't be cancelled. A file without this app's keys shows an error. No
 * answer from the server shows nothing.
 */
package jp.valvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class VersionCheckTest extends Harness {

    /**
     * Overwrites the whole file, so it must run before launch() for the check to see it.
     */
    private void versions(String text) throws Exception {
        Files.write(new File(data, "apps.properties").toPath(), text.getBytes("UTF-8"));
    }

    private AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null unless the latest alert is still showing, so a dismissed earlier dialog doesn't
        // count.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void latestVersionShowsNoDialog() {
        launch();
        assertNull(shownDialog());
    }

    @Test
    public void newerVersionSuggestsTheUpdate() throws Exception {
        // Latest 2.1.0 is above the installed 2.0.6, but the minimum 2.0.0 is below it, so the
        // update is only suggested.
        versions("valvatro.latest=2.1.0\nvalvatro.minimum=2.0.0\n");
        ActivityController<EmtgAppMainActivity> main = launch();
        AlertDialog dialog = shownDialog();
        assertEquals(app.getString(R.string.ver_info_title), shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.ver_info_2), shadowOf(dialog).getMessage());
        // The negative button here opens the market page and then finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent market = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(WidgettaConstants.MARKET_URL, market.getDataString());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void versionBelowTheMinimumForcesTheUpdate() throws Exception {
        // A minimum of 3.0.0 is above the installed version, so the forced-update message appears
        // and the dialog can't be cancelled.
        versions("valvatro.latest=3.0.0\nvalvatro.minimum=3.0.0\n");
        ActivityController<EmtgAppMainActivity> main = launch();
        AlertDialog dialog = shownDialog();
        assertEquals(app.getString(R.string.ver_info_1), shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void unknownAppShowsTheErrorDialogAndFinishes() throws Exception {
        // Holds no keys for this app at all, only another app's latest version.
        versions("other.latest=2.0.6\n");
        ActivityController<EmtgAppMainActivity> main = launch();
        AlertDialog dialog = shownDialog();
        assertEquals(app.getString(R.string.ver_info_6), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void noAnswerShowsNothing() {
        backend.stop();
        launch();
        assertNull(shownDialog());
    }
}
