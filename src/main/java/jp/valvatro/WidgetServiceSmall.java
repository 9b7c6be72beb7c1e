/*
 * Background service for the small widget, built like the large widget's service. It runs
 * WidgetUpdateTaskSmall every 500 ms and records screen state under SCREEN_ON_FLAG_SMALL in
 * "WidgetPreference". On minute ticks it restores widget_update_main_small, and it registers
 * itself with both download alarms. Unlike the large service, it has no battery receiver, and
 * onStartCommand handles no actions. The periodic task is held in the static
 * App.WidgetServiceSmall_scheduledFuture and cancelled in onDestroy.
 */
package jp.valvatro;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WidgetServiceSmall extends Service {
	private static final String TAG = WidgetProvider.class.getName();
	private static final String FILE_NAME = "WidgetPreference";
	private SharedPreferences preference;
	
	private BroadcastReceiver screenReceiver;
	/**
	 * Static, so every instance shares it. onDestroy unregisters it from the application context.
	 */
	private static BroadcastReceiver clockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SharedPreferences preferences  = PreferenceManager.getDefaultSharedPreferences(context);
			boolean update_main = preferences.getBoolean(context.getString(R.string.widget_update_main_way), true);
			// Re-arms widget_update_main_small to true only when widget_update_main_way and that
			// flag are both false. Otherwise a tick writes nothing.
			if ( !update_main && !preferences.getBoolean(context.getString(R.string.widget_update_main_small), true)) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(context.getString(R.string.widget_update_main_small), true);
				editor.commit();
			}
		}
	};
	
	private ComponentName component;
	
	private final long REPEAT_INTERVAL_IMG = 500;
	private WidgetUpdateTaskSmall updateTask;
	private ScheduledThreadPoolExecutor executor;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		this.component = new ComponentName(this, WidgetProviderSmall.class);

		SharedPreferences preferences  = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		// Sets widget_update_back_small to true each time the service is created.
		editor.putBoolean(getString(R.string.widget_update_back_small), true);
		editor.commit();
		
		this.executor = new ScheduledThreadPoolExecutor(2);
    	final Resources resources = getResources();
    	updateTask = new WidgetUpdateTaskSmall(this, component, resources);
    
    	// Schedules only when no small-widget task exists yet, so repeated creation does not stack
    	// periodic tasks.
    	if(App.WidgetServiceSmall_scheduledFuture == null && this.executor != null) {
			// Runs immediately, then every 500 ms at a fixed rate.
			App.WidgetServiceSmall_scheduledFuture = this.executor.scheduleAtFixedRate(this.updateTask, 0, REPEAT_INTERVAL_IMG, TimeUnit.MILLISECONDS);
    	}

		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		this.screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.v("ScreenReceiver", "onReceive: " + action);
				if (action.equals(Intent.ACTION_SCREEN_ON)) {
					preference = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preference.edit();
					// This "1" makes WidgetProviderSmall skip its restart on the next unlock.
					editor.putString("SCREEN_ON_FLAG_SMALL", "1");
					editor.commit();
				}
				else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					preference = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preference.edit();
					editor.putString("SCREEN_ON_FLAG_SMALL", "0");
					editor.commit();
				}
			}
		};
		getApplicationContext().registerReceiver(this.screenReceiver, screenFilter);
		
		IntentFilter clockFilter = new IntentFilter();
		clockFilter.addAction(Intent.ACTION_TIME_TICK);
		getApplicationContext().registerReceiver(clockReceiver, clockFilter);		
		
		// Adds this class to both requester sets, so the download alarms start or keep running.
		Utility.scheduleMain(getApplicationContext(), WidgetServiceSmall.class, true);
		Utility.scheduleNews(getApplicationContext(), WidgetServiceSmall.class, true);
	}

    	@Override
    	public int onStartCommand(Intent intent, int flags, int startId) {
    		// Ignores the intent's action. START_REDELIVER_INTENT only asks the system to restart
    		// the service after it is killed.
    		return START_REDELIVER_INTENT;
    	}
    
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestory");
		Context applicationContext = getApplicationContext();

		if (this.screenReceiver != null) {
			applicationContext.unregisterReceiver(this.screenReceiver);
		}
		if(clockReceiver != null) {
			applicationContext.unregisterReceiver(clockReceiver);
		}

	    	if (App.WidgetServiceSmall_scheduledFuture != null) {
				// cancel(true) may interrupt a running update. Clearing the static field lets the
				// next onCreate schedule again.
				App.WidgetServiceSmall_scheduledFuture.cancel(true);
				App.WidgetServiceSmall_scheduledFuture = null;
	    	}
	    	// Ends the executor's thread; the next onCreate makes a new executor.
	    	this.executor.shutdownNow();
	}
}
