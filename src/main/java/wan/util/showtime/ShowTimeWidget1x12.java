/*
 * An app widget that switches "key_showtime_on2" and ShowTimeService2, in the same way the first
 * widget switches its own flag and service. A tap sends a broadcast with this provider's own
 * action. onReceive flips the flag, starts the service when overlays are allowed or stops it when
 * none of the other checked flags is set, and mirrors the state on the second config activity's
 * static preference. It then commits and redraws all instances through onUpdate, which attaches
 * the tap intent and shows icon_on2 or icon_off.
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

public class ShowTimeWidget1x12 extends AppWidgetProvider {

	/**
	 * This action differs from the first widget's, so taps on one provider never toggle the other.
	 */
	String actionClick2 = "wan.util.showtime.ACTION_CLICK2";
	
	@Override
    public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Standard widget broadcasts are handled by super, and only this widget's tap action goes
		// on to toggle anything.
		super.onReceive(context, intent);
		
		if (!intent.getAction().equals(actionClick2)) {
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
			
		if(prefs.getBoolean("key_showtime_on2", false)) {
			// Turned (on -> off) => Update preferences
			edit.putBoolean("key_showtime_on2", false);
			// Stop the service only if no other Show Time feature is on
			if( !prefs.getBoolean("key_showtime_shake_on2", false) &&
				!prefs.getBoolean("key_showtime_fullscreen_on2", false) &&
				!prefs.getBoolean("key_showtime_switch_on", false) &&
				!prefs.getBoolean("key_showtime_app_list_on2", false)) {
				// Stop the service
				context.stopService(new Intent(context, ShowTimeService2.class));
			}		
			// Update GUI
			TwoStatePreference showOnPref = ShowTimeConfigActivity2.showOnPref;
			if(showOnPref != null)
				showOnPref.setChecked(false);
		} else {
			// Overlay permission is checked only from Android M onward. Without it, a toast
			// appears and the flag is left off.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context)) {		
				// Turned (off -> on) => Update preferences and start the service
				if(!ShowTimeService2.running) {
					context.startService(new Intent(context, ShowTimeService2.class));			
				}
				edit.putBoolean("key_showtime_on2", true);
				// Update GUI
				TwoStatePreference showOnPref = ShowTimeConfigActivity2.showOnPref;
				if(showOnPref != null)
					showOnPref.setChecked(true);
			} else {
				// Overlay permission not granted
				Toast.makeText(context, context.getResources().getString(R.string.str_overlay_permission), Toast.LENGTH_LONG).show();
			}
		}
		// The synchronous commit stores the new flag before onUpdate reads it to choose the icon.
		edit.commit();
		
		ComponentName thisWidget = new ComponentName(context, ShowTimeWidget1x12.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// All instances of this provider are refreshed after each tap.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length; 

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.showtime_widget1x12); 
		Intent intent;
		PendingIntent pendingIntent;
		intent = new Intent(context, ShowTimeWidget1x12.class);
		intent.setAction(actionClick2);
		// API 31 and later require an explicit mutability flag, and request code 0 keeps one
		// shared PendingIntent.
		if (Build.VERSION.SDK_INT >= 31) 
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		else
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);		
		views.setOnClickPendingIntent(R.id.icon, pendingIntent);
		
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];		
			// The flag is global, so every instance shows the same icon from the single shared
			// RemoteViews.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
			if(prefs.getBoolean("key_showtime_on2", false))
				views.setImageViewResource(R.id.icon, R.drawable.icon_on2);
			else
				views.setImageViewResource(R.id.icon, R.drawable.icon_off);
			
			// Tell the AppWidgetManager to perform an update on the current app widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
}
