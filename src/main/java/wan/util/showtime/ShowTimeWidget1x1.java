/*
 * An app widget whose icon switches the "key_showtime_on" preference and the ShowTimeService on
 * and off. A tap sends a broadcast with this provider's own action to onReceive. onReceive flips
 * the flag, starts the service when overlays are allowed, or stops it only if no other feature
 * flag is set. It also mirrors the state on the config activity's static check box, then commits
 * and redraws every instance through onUpdate. onUpdate attaches the tap intent and picks the on
 * or off icon from the flag.
 */
package wan.util.showtime;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

public class ShowTimeWidget1x1 extends AppWidgetProvider {

	/**
	 * Marks broadcasts that come from this widget's own tap; any other broadcast is only handled
	 * by super.
	 */
	String actionClick = "wan.util.showtime.ACTION_CLICK";
	
	@Override
  	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Lets AppWidgetProvider handle the standard widget broadcasts, such as update and enable,
		// before the tap check.
		super.onReceive(context, intent);
		
		if (!intent.getAction().equals(actionClick)) {
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
		SharedPreferences.Editor edit = prefs.edit();
			
		if(prefs.getBoolean("key_showtime_on", false)) {
			// Turned (on -> off) => Update preferences
			edit.putBoolean("key_showtime_on", false);		
			// Stop the service only if no other Show Time feature is on
			if( !prefs.getBoolean("key_showtime_shake_on", false) &&
				!prefs.getBoolean("key_showtime_fullscreen_on", false) &&
				!prefs.getBoolean("key_showtime_switch_on", false) &&
				!prefs.getBoolean("key_showtime_app_list_on", false)) {
				// Stop the service
				context.stopService(new Intent(context, ShowTimeService.class));
			}		
			// Update GUI
			TwoStatePreference showTimeCheckBox = ShowTimeConfigActivity.showTimeCheckBox;
			if(showTimeCheckBox != null)
				showTimeCheckBox.setChecked(false);
		} else {
			// Before Android M no runtime overlay check exists; from M onward,
			// Settings.canDrawOverlays must be true. If it is false, the flag stays off and only a
			// toast is shown.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context)) {		
				// Turned (off -> on) => Update preferences and start the service
				if(!ShowTimeService.running) {
					context.startService(new Intent(context, ShowTimeService.class));			
				}
				edit.putBoolean("key_showtime_on", true);
				// Update GUI
				TwoStatePreference showTimeCheckBox = ShowTimeConfigActivity.showTimeCheckBox;
				if(showTimeCheckBox != null)
					showTimeCheckBox.setChecked(true);
			} else {
				// Overlay permission not granted
				Toast.makeText(context, context.getResources().getString(R.string.str_overlay_permission), Toast.LENGTH_LONG).show();
			}
		}
		// commit writes synchronously, so the flag is stored before onUpdate reads it back to
		// choose the icon.
		edit.commit();
		
		ComponentName thisWidget = new ComponentName(context, ShowTimeWidget1x1.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Every placed instance of this widget is redrawn, not only the one that was tapped.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		onUpdate(context, appWidgetManager, appWidgetIds);
		
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length; 

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.showtime_widget1x1); 
		Intent intent;
		PendingIntent pendingIntent;
		intent = new Intent(context, ShowTimeWidget1x1.class);
		intent.setAction(actionClick);
		// From API 31 a PendingIntent must state its mutability. Request code 0 with
		// FLAG_UPDATE_CURRENT reuses a single PendingIntent across updates.
		if (Build.VERSION.SDK_INT >= 31) 
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		else
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);		
		views.setOnClickPendingIntent(R.id.icon, pendingIntent);
		
		for (int i=0; i<N; i++) {
			// One RemoteViews is shared by all instances; the flag is global, so each instance
			// gets the same icon.
			int appWidgetId = appWidgetIds[i];		
	
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
			if(prefs.getBoolean("key_showtime_on", false))
				views.setImageViewResource(R.id.icon, R.drawable.icon_on);
			else
				views.setImageViewResource(R.id.icon, R.drawable.icon_off);
			
			// Tell the AppWidgetManager to perform an update on the current app widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
}
