/*
 * Widget provider for the large widget, keeping its state in the "WidgetPreference" file.
 * WIDGET_FLAG is "1" while the widget is enabled and "0" after it is disabled. Enabling starts
 * WidgetService. The unlock and widget-update broadcasts restart that service and re-register it
 * with both download alarms. Disabling stops the service and removes it from the alarm requesters.
 */
package jp.valvatro;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class WidgetProvider extends AppWidgetProvider {
	private static final String TAG = WidgetProvider.class.getName();
	private static final String FILE_NAME = "WidgetPreference";
	private SharedPreferences preference;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
        this.preference = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("WIDGET_FLAG", "1");
		// Resets the screen flag so that the first unlock after enabling passes the restart check
		// in onReceive.
		editor.putString("SCREEN_ON_FLAG", "0");
		editor.commit();
		
		try
		{
			// From Android O on, the service is started with startForegroundService. Any exception
			// from either start is only logged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				Intent serviceIntent = new Intent(context, WidgetService.class);
				context.startForegroundService(serviceIntent);
			}
			else
			{
				context.startService(new Intent(context, WidgetService.class));
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
	}

	@Override 
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.v(TAG, "onUpdate");
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) || intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			this.preference = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			String widget_flag = preference.getString("WIDGET_FLAG", "0");
			String screen_flag = preference.getString("SCREEN_ON_FLAG", "0");

			// WidgetService's screen receiver writes SCREEN_ON_FLAG "1" on screen-on. The restart
			// runs only while the widget is enabled and the flag reads "0".
			if(widget_flag.equals("1") && screen_flag.equals("0")) {
				App.createUserAgent();
				Log.v(TAG, "Restart Service");
				try
				{
					Intent serviceIntent = new Intent(context, WidgetService.class);
					context.startService(serviceIntent);
				}
				catch (Exception e)
				{
					Log.e(TAG, e.getMessage());
				}
				App.createUserAgent();
				Utility.scheduleMain(context, WidgetService.class, true);
				Utility.scheduleNews(context, WidgetService.class, true);
			}
			
			// Resets to "0" after each handled broadcast, whether or not the restart ran.
			this.preference = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = preference.edit();
	        editor.putString("SCREEN_ON_FLAG", "0");
	        editor.commit();
		}
	}

	@Override
	public void onDisabled(Context context) {
		Log.v(TAG, "onDisabled");
		
        this.preference = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("WIDGET_FLAG", "0");
        editor.putString("SCREEN_ON_FLAG", "0");
        editor.commit();
        
		context.stopService(new Intent(context, WidgetService.class));
		// Passing false removes WidgetService from both requester sets. Each alarm stops only if
		// no other class still requests it.
		Utility.scheduleMain(context, WidgetService.class, false);
		Utility.scheduleNews(context, WidgetService.class, false);
		
		super.onDisabled(context);
	}
}
