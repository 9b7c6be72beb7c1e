/*
 * Follows a push from the messaging service to its notification, then to the dialog that tapping
 * it opens. Each test then presses a dialog button. Close clears the stored push id. Detail
 * reports the boot with id 42 and loads the pushed URL, both when the main screen is already
 * running and when the detail intent has to launch it.
 */
package jp.valvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import jp.valvatro.service.NpfFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushNotificationTest extends Harness {

    private static final String URL = "http://localhost:18080/site/news/1";

    /** A data message, as Firebase hands it to the app's messaging service, and the dialog its notification opens. */
    private PushDialogActivity receiveAndTap() {
        // The payload fields travel as plain extras on the messaging event intent. The id 42
        // becomes the notification id read back below.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("message", "ツアー開催決定").putExtra("url", URL).putExtra("id", "42");
        // startCommand delivers the intent to the service's onStartCommand.
        Robolectric.buildService(NpfFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(42);
        assertEquals("Valvatroからお知らせ", notification.extras.getString(Notification.EXTRA_TITLE));
        // The channel must exist as well, since notifications on current Android versions must
        // belong to one.
        assertNotNull(manager.getNotificationChannel(app.getString(R.string.notification_channel_id)));
        // getSavedIntent recovers the intent inside the PendingIntent, and that intent is launched
        // the way a tap would launch it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        PushDialogActivity dialog = Robolectric.buildActivity(PushDialogActivity.class, tap).setup().get();
        assertEquals("ツアー開催決定", ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        return dialog;
    }

    @Test
    public void closeForgetsThePushId() {
        // Saves an id first, so the test can see close reset it to 0.
        Utility.savePushId(app, 42);
        PushDialogActivity dialog = receiveAndTap();
        dialog.findViewById(R.id.dialog_close_button).performClick();
        assertEquals(0, Utility.getPushId(app));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void detailOnTheRunningAppReportsTheBootAndLoadsTheUrl() {
        ActivityController<EmtgAppMainActivity> main = launch();
        PushDialogActivity dialog = receiveAndTap();
        dialog.findViewById(R.id.dialog_detail_button).performClick();
        Intent detail = shadowOf(dialog).getNextStartedActivity();
        // Delivers the detail intent to the already-running activity; idle lets the boot report
        // and the page load complete.
        main.newIntent(detail);
        idle();
        // backend.boots records the reported push ids in order, and 42 must come first.
        assertEquals(42, (int) backend.boots.get(0));
        assertEquals(URL, shadowOf((WebView) main.get().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void detailOnAColdStartHandsThePushIdToTheSplash() {
        PushDialogActivity dialog = receiveAndTap();
        dialog.findViewById(R.id.dialog_detail_button).performClick();
        // With no main activity yet, the detail intent launches it. The push id still reaches the
        // boot report, and the pushed URL is loaded.
        ActivityController<EmtgAppMainActivity> main = launch(shadowOf(dialog).getNextStartedActivity());
        assertEquals(42, (int) backend.boots.get(0));
        assertEquals(URL, shadowOf((WebView) main.get().findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
