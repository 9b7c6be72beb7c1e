/*
 * Background service that drives the large widget. It runs WidgetUpdateTask every 500 ms on a
 * two-thread scheduled executor. It writes the screen state into "WidgetPreference", and the
 * battery percentage and update flags into the default preferences. Its single periodic task lives
 * in the static App.WidgetService_scheduledFuture, which onDestroy cancels and clears. onCreate
 * registers the service as a requester of both download alarms. onStartCommand forwards the prev
 * and next button actions to the update task.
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

public class WidgetService extends Service {
	private static final String TAG = WidgetProvider.class.getName();
	private static final String FILE_NAME = "WidgetPreference";
	private SharedPreferences preference;
	
	private BroadcastReceiver screenReceiver;
	
	private ComponentName component;
	
	/**
	 * Period in milliseconds between runs of the update task.
	 */
	private final long REPEAT_INTERVAL_IMG = 500;
	private WidgetUpdateTask updateTask;
	private ScheduledThreadPoolExecutor executor;
	/**
	 * Static, so every instance shares this receiver and its level and scale fields. Synchronizing
	 * on the receiver serializes concurrent battery broadcasts.
	 */
	private static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		int scale = 100;
		int level = 0;
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (this) {
				if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {			  
					level = intent.getIntExtra("level", 0);
					scale = intent.getIntExtra("scale", 0);
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = preferences.edit();
					// Stores the percentage as 100*level/scale with integer division. For example,
					// level 45 and scale 100 give 45, and level 150 and scale 200 give 75.
					editor.putInt(context.getString(R.string.battery), 100 * level / scale);
					editor.putBoolean(context.getString(R.string.battery_change), true);
					editor.commit();
				}
			}
		}
	};
	private static BroadcastReceiver clockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SharedPreferences preferences  = PreferenceManager.getDefaultSharedPreferences(context);
			// On each minute tick, sets widget_update_main back to true, but only when both
			// widget_update_main_way and widget_update_main are false. Otherwise nothing is
			// written.
			boolean update_main = preferences.getBoolean(context.getString(R.string.widget_update_main_way), true);
			if ( !update_main && !preferences.getBoolean(context.getString(R.string.widget_update_main), true)) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(context.getString(R.string.widget_update_main), true);
				editor.commit();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.component = new ComponentName(this, WidgetProvider.class);

		SharedPreferences preferences  = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		// Sets widget_update_back to true each time the service is created.
		editor.putBoolean(getString(R.string.widget_update_back), true);
		editor.commit();

		this.executor = new ScheduledThreadPoolExecutor(2);
	    	final Resources resources = getResources();
	    	updateTask = new WidgetUpdateTask(this, component, resources);
	    
	    	// The future is a static field on App, so it outlives this instance. Scheduling only
	    	// while it is null keeps a second onCreate from starting a second periodic task.
	    	if(App.WidgetService_scheduledFuture == null && this.executor != null) {
    			// Runs at once (delay 0), then at a fixed rate of every 500 ms.
    			App.WidgetService_scheduledFuture = this.executor.scheduleAtFixedRate(this.updateTask, 0, REPEAT_INTERVAL_IMG, TimeUnit.MILLISECONDS);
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
					editor.putString("SCREEN_ON_FLAG", "1");
					editor.commit();
				}
				else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					preference = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preference.edit();
					editor.putString("SCREEN_ON_FLAG", "0");
					editor.commit();
				}
			}
		};
		// All three receivers are registered on the application context, so onDestroy unregisters
		// them on that same context.
		getApplicationContext().registerReceiver(this.screenReceiver, screenFilter);

		IntentFilter batteryFilter = new IntentFilter();
		batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		getApplicationContext().registerReceiver(batteryReceiver, batteryFilter);
			
		IntentFilter clockFilter = new IntentFilter();
		clockFilter.addAction(Intent.ACTION_TIME_TICK);
		getApplicationContext().registerReceiver(clockReceiver, clockFilter);
		
		
		// Registers this service as a requester, so the download alarms keep running while the
		// widget service is alive.
		Utility.scheduleMain(getApplicationContext(), WidgetService.class, true);
		Utility.scheduleNews(getApplicationContext(), WidgetService.class, true);
	}

    private String PREV_BUTTON_ACTION = "PREV_BUTTON_ACTION";
    private String NEXT_BUTTON_ACTION = "NEXT_BUTTON_ACTION";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action != null) {
			// The prev button calls setNewsTopButton and the next button calls
			// setNewsBottomButton. Any other action falls through unchanged.
			if (action.equals(PREV_BUTTON_ACTION)) {
				updateTask.setNewsTopButton();
			}else if (action.equals(NEXT_BUTTON_ACTION)) {
				updateTask.setNewsBottomButton();
			}
			// Either button also sets widget_update_news to true in the default preferences.
			if( action.equals(PREV_BUTTON_ACTION) || action.equals(NEXT_BUTTON_ACTION)) {
				SharedPreferences preferences  = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(getString(R.string.widget_update_news), true);
				editor.commit();
			}
		}
		// After being killed, the service is restarted with the last intent.
		return START_REDELIVER_INTENT;
    }
    
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestory");
		Context applicationContext = getApplicationContext();

		if (this.screenReceiver != null) {
			applicationContext.unregisterReceiver(this.screenReceiver);
		}
		if(batteryReceiver != null) {
			applicationContext.unregisterReceiver(batteryReceiver);
		}
		if(clockReceiver != null){
			applicationContext.unregisterReceiver(clockReceiver);
		}

	    	if (App.WidgetService_scheduledFuture != null) {
	    		// cancel(true) interrupts an update that is running. Clearing the field lets the
	    		// next onCreate schedule a new task.
	    		App.WidgetService_scheduledFuture.cancel(true);
			App.WidgetService_scheduledFuture = null;
	    	}
	    	// Ends the executor's thread; the next onCreate makes a new executor.
	    	this.executor.shutdownNow();
	}
}
