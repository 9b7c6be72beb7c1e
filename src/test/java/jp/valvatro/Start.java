/*
 * Asserts nothing. It prints what the start produced to standard output, so it passes unless a
 * step throws and is read by its output.
 */
package jp.valvatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start under Robolectric, its host here (README): the device's token refresh, then the
 * launcher intent with the splash's permissions granted; prints what the main screen shows.
 */
public class Start extends Harness {

    @Test
    public void start() {
        refreshToken();
        EmtgAppMainActivity main = launch().get();
        System.out.println("WebView loaded: " + shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
        ListView menu = main.findViewById(R.id.menu_lv);
        // Each row is built from the adapter with no view to reuse, and its label is read from
        // list_row_name.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            TextView row = (TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.list_row_name);
            System.out.println("Side menu " + i + ": " + row.getText());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Printed only while showing, since the latest alert may already have been dismissed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        System.out.println("Stand-in backend: push registrations " + backend.registrations.values());
    }
}
