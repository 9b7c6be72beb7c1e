/*
 * Replaces Robolectric's AppWidgetManager so an update for a provider goes to every widget id that
 * provider has.
 */
package jp.valvatro;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part that Robolectric leaves out: an update sent for a provider reaches every
 * widget of that provider, as the system's widget service does on a device.
 */
@Implements(AppWidgetManager.class)
public class HomeScreenShadow extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // A provider with no placed widgets gives an empty id array, so nothing is updated.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
