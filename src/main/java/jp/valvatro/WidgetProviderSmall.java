/*
 * Provider for the small widget, using the same "WidgetPreference" file as the large one but its
 * own _SMALL keys. Enabling sets WIDGET_FLAG_SMALL to "1" and starts WidgetServiceSmall. An unlock
 * restarts that service and re-registers it with both download alarms. Disabling clears both
 * flags, stops the service and removes it as an alarm requester.
 */
package jp.valvatro;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class WidgetProviderSmall extends AppWidgetProvider {
	private static final String TAG = WidgetProviderSmall.class.getName();
	private static final String FILE_NAME = "WidgetPreference";
	private SharedPreferences preference;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
        this.preference = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("WIDGET_FLAG_SMALL", "1");
		editor.putString("SCREEN_ON_FLAG_SMALL", "0");
		editor.commit();
		
		// Starts the service with startService on every Android version, with no try block.
		context.startService(new Intent(context, WidgetServiceSmall.class));		
	}

	@Override 
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.v(TAG, "onUpdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// Only the unlock broadcast triggers a restart here. The large-widget provider also reacts
		// to ACTION_APPWIDGET_UPDATE.
		if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			this.preference = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			String widget_flag = preference.getString("WIDGET_FLAG_SMALL", "0");
			String screen_flag = preference.getString("SCREEN_ON_FLAG_SMALL", "0");

			// SCREEN_ON_FLAG_SMALL is written by WidgetServiceSmall's screen receiver, and the
			// restart needs it to read "0".
			if(widget_flag.equals("1") && screen_flag.equals("0")) {
				Log.v(TAG, "Restart Service");
				App.createUserAgent();
				context.startService(new Intent(context, WidgetServiceSmall.class));
				App.createUserAgent();
				Utility.scheduleMain(context, WidgetServiceSmall.class, true);
				Utility.scheduleNews(context, WidgetServiceSmall.class, true);

			}
			
			// Cleared after every unlock broadcast, whether or not the restart ran.
			this.preference = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = preference.edit();
	        editor.putString("SCREEN_ON_FLAG_SMALL", "0");
	        editor.commit();
		}
	}

	@Override
	public void onDisabled(Context context) {
		Log.v(TAG, "onDisabled");
		
        this.preference = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("WIDGET_FLAG_SMALL", "0");
        editor.putString("SCREEN_ON_FLAG_SMALL", "0");
        editor.commit();
        
		context.stopService(new Intent(context, WidgetServiceSmall.class));
		// Removes WidgetServiceSmall from both alarm requester sets. The alarms keep running if
		// another class still requests them.
		Utility.scheduleMain(context, WidgetServiceSmall.class, false);
		Utility.scheduleNews(context, WidgetServiceSmall.class, false);
		
		super.onDisabled(context);
	}
}
