/*
 * Runs the main settings screen: onCreate inflates the preference tree, registers this activity as
 * change and click listener, and fills each summary from the default SharedPreferences. Toggles
 * that need the overlay start or stop ShowTimeService after checking the overlay permission.
 * Sub-editors and system settings pages are opened with request codes that onActivityResult and
 * onRequestPermissionsResult map back to preference writes. A persisted run counter, bumped on
 * each resume, paces the rate and battery-optimization prompts, and a background thread reads the
 * store page for a newer version and reports through a main-thread Handler. Static fields expose
 * some widgets and the timer state to other classes.
 */
package wan.util.showtime;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class ShowTimeConfigActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	/**
	 * Written by UpdateCheckThread on its background thread and read by showUpdateDialog on the
	 * main thread. currentVersion is the installed versionCode, and latestVersion stays 0 when the
	 * store page cannot be read or parsed.
	 */
	int currentVersion, latestVersion;

	/**
	 * memo mirrors "key_showtime_memo". syncServerUrl is the address shown under the sync server
	 * option: either an entry of syncServerOptions or, for the last (custom) entry, the stored
	 * "key_sync_server_url".
	 */
	String memo, syncServerUrl = "";
	/**
	 * Assigned at the very start of onCreate, before super.onCreate, because every listener and
	 * lifecycle method reads it. The shared editor field is replaced by a fresh prefs.edit()
	 * before each write, and each write is made with a synchronous commit.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	
	/**
	 * Handles looked up by key in onCreate. The listener branches use them to change the enabled
	 * state, checked state and summary of related rows.
	 */
	CheckBoxPreference autoSyncCheckBox, fullscreenCheckBox, darkModeCheckBox, ssidCheckBox;
	CheckBoxPreference shakeCheckBox, switchCheckBox;
	CheckBoxPreference rainbowCheckBox, fpsCheckBox, batteryOptimizationCheckBox;
	CheckBoxPreference show24HourCheckBox, showAmPmCheckBox, iconCheckBox, textDragCheckBox, statusCheckBox, textPosCheckBox, plugCheckBox;
	/**
	 * Offset sliders for the overlay text. They are zeroed whenever gravity, the position checkbox
	 * or drag mode changes.
	 */
	ShowTimeProgress textPosXProgress, textPosYProgress;
	ListPreference gravityPref, rotationPref, fontPref, temperaturePref, datePref, shakeLevelPref, themePref, languagePref;
	ListPreference burnIntervalPref, burnDistancePref, timePrecisionPref, syncServerPref, syncIntervalPref;
	Preference timerTimePref, memoPref, emailPref, sharePref, ratePref, otherPref;
	RingtonePreference timerSoundPref;
	ShowTimeColorPickerPreference textColorPref, textOutlineColorPref, textShadowColorPref;
	Preference prePostDatePref, prePostTimePref, prePostBatteryPref, prePostTemperaturePref, prePostPlugPref, prePostNetworkPref, prePostMemoPref;
	Preference prePostTimerPref, prePostMemoryPref, prePostVolumePref, prePostFpsPref, reorderPref, privacyPolicyPref;
	
	/**
	 * dateFormat only matters when the date option is its last (custom) entry. Each pre/post pair
	 * is the prefix and suffix shown around one overlay item, backed by "key_pre_*" and
	 * "key_post_*", loaded in onCreate with per-item defaults and replaced by the
	 * PrePostTextDialog callbacks.
	 */
	String dateFormat = "", preDate, postDate, preTime, postTime, preBattery, postBattery, preTemperature, postTemperature, prePlug, postPlug;
	String preNetwork, postNetwork, preMemo, postMemo, preTimer, postTimer, preMemory, postMemory, preVolume, postVolume, preFps, postFps;

	UpdateCheckThread updateThread;
	/**
	 * Created in startUpdateCheck on the main thread, so the dialog it shows runs on the UI thread
	 * even though the message comes from UpdateCheckThread.
	 */
	Handler handler;

	/**
	 * Static, so they point at the activity and widgets of the most recently created instance and
	 * can be reached without a reference to the activity.
	 */
	static Activity instance;
	static CheckBoxPreference showTimeCheckBox, timerCheckBox, syncCheckBox, appListCheckBox;
	static ShowTimeProgressFloat hourAdjustProgress, secondAdjustProgress;
	/**
	 * theme is the index stored under "key_showtime_theme": 0 selects the white style and 1 the
	 * black style. timerSeconds defaults to 600, which is 10 minutes.
	 */
	static int timerSeconds, theme;
	/**
	 * Absolute wall-clock time in milliseconds at which the timer ends. It is set when the timer
	 * is switched on and reset to 0 when it is switched off.
	 */
	static long timerEndMillis;
	/**
	 * Pacing for onResume and the rate dialog. The rate check runs every 30th count, an offline
	 * check lowers the count by 10, cancelling the rate dialog lowers it by 20, and the battery
	 * prompt is considered every 50th count.
	 */
	static int runCheckInterval = 30, runDecrement = 10, runPenalty = 20, batteryCheckInterval = 50;

	/**
	 * runCount mirrors the persisted "RUN" value. runModulo wraps the counter to 0: a stored
	 * 16,777,214 becomes 16,777,215 % 16,777,215 = 0 on the next countRun.
	 */
	int runCount = 1, runModulo = 0xFFFFFF;

	private Button firstButton, secondButton;
	/**
	 * Two back presses must fall within this many milliseconds for onBackPressed to close the
	 * screen.
	 */
	private final long backPressInterval = 2000;
    private long lastBackPressed = 0;

    /**
     * Display strings indexed by the integer string values of the matching ListPreferences. For
     * syncServerOptions and dateOptions the last index means a custom value that is kept in a
     * separate key.
     */
    String[] syncServerOptions, textPositionOptions, textRotationOptions, textFontOptions, temperatureOptions, dateOptions, shakeOptions;
	String[] themeOptions, burnIntervalOptions, burnDistanceOptions, languageOptions, autoSyncIntervalOptions, timePrecisionOptions;
	
	/**
	 * Increments the persisted run counter and keeps runCount in step with it. On the first call
	 * the missing key reads as 1, so 2 is stored. onResume calls this before its modulo checks,
	 * and a direct store launch in openStoreLink calls it once more.
	 */
	public void countRun(Context context)
	{
		runCount = (prefs.getInt("RUN", 1) + 1) % runModulo;
		editor = prefs.edit();
		editor.putInt("RUN", runCount);
		editor.commit();
	}
	
	/**
	 * Three-button prompt. "Later" and "Done" both call dialog.cancel(), which fires the cancel
	 * listener, so both apply the penalty; "Done" also stores RATING_DONE, which stops onResume
	 * from showing the prompt again. The stars button opens the store without cancelling.
	 */
	public void showRateDialog()
	{
		AlertDialog.Builder rateDialog = new AlertDialog.Builder(this);
		rateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override public void onCancel(DialogInterface dialog) 
			{
				// Lowers the count so the next multiple of 30 comes sooner. For example 30 becomes
				// 10, so the check hits again 20 resumes later. Counts of 20 or less are kept as
				// they are.
				if (runCount > runPenalty) runCount -= runPenalty;					
				editor = prefs.edit();
				editor.putInt("RUN", runCount);
				editor.commit();
			}
		});
		rateDialog.setTitle(getResources().getString(R.string.str_rate_title));
		rateDialog.setMessage(getResources().getString(R.string.str_rate_msg));
		rateDialog.setNegativeButton(getResources().getString(R.string.str_rate_stars), 
			new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				openStoreLink(ShowTimeConfigActivity.this, R.string.str_config_etc_market_url, 
						R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);			
			}
		});
		rateDialog.setPositiveButton(getResources().getString(R.string.str_rate_later), 
			new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();				
			}
		});
		rateDialog.setNeutralButton(getResources().getString(R.string.str_rate_done), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
				editor = prefs.edit();
				editor.putBoolean("RATING_DONE", true);
				editor.commit();
			}
		});
		rateDialog.show();
	}
	
	public void showUpdateDialog()
	{
		// Shows the installed and latest version codes after a fixed "0.8." prefix, in the same
		// form that fetchLatestVersion parses from the store page.
		AlertDialog.Builder updateDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override public void onCancel(DialogInterface dialog) 
			{
				// do nothing
			}
		});
		updateDialog.setTitle(getResources().getString(R.string.str_update_title));
		updateDialog.setMessage(getResources().getString(R.string.str_update_msg) + "\n" + 
				getResources().getString(R.string.str_update_device_version) + ": 0.8." + currentVersion + "\n" + 
				getResources().getString(R.string.str_update_latest_version) + ": 0.8." + latestVersion);
		updateDialog.setNegativeButton(getResources().getString(R.string.str_update_now), 
			new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				openStoreLink(ShowTimeConfigActivity.this, R.string.str_config_etc_market_url, 
						R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);			
			}
		});
		updateDialog.setPositiveButton(getResources().getString(R.string.str_update_later), 
			new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();				
			}
		});
		// "No" records latestVersion in UPDATE_DONE. UpdateCheckThread then stays silent until a
		// version higher than that one appears, although forceUpdateCheck still shows the dialog.
		updateDialog.setNeutralButton(getResources().getString(R.string.str_update_no), 
				new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("UPDATE_DONE", latestVersion);
				editor.commit();
			}
		});
		updateDialog.show();
	}
	
	/**
	 * Link ids are string resources: linkId1 is tried first and linkId2 is the fallback, and the
	 * One Store button tries linkId3, then linkId1, then linkId2. A fallback is taken when
	 * startActivity throws, for example ActivityNotFoundException. When the last candidate fails
	 * as well, the exception is swallowed and nothing opens.
	 */
	public void openStoreLink(Context context, int linkId1, int linkId2, int linkId3)
	{
		// When oneStoreBuild is false, the first link is opened directly, with the second link
		// as fallback. Otherwise the user picks a store in a dialog.
		if (ShowTimeService.oneStoreBuild == false)
		{
			String strUrl = getResources().getString(linkId1);
		    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));		
		    try
		    {
		    	myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	safeStartActivity(ShowTimeConfigActivity.this, myIntent);
		    	// Only reached when the first link launched without throwing, so a launch that
		    	// needs the fallback link does not bump the counter.
		    	countRun(getBaseContext());
		    }
		    catch (Exception e)
			{
		    	strUrl = getResources().getString(linkId2);
			    myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));					    
			    try
			    {
			    	myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	safeStartActivity(ShowTimeConfigActivity.this, myIntent);
			    }
			    catch (Exception e2)
				{		    
			    }				
			}
			
			return;
		}
		
		// Store-choice dialog for builds with oneStoreBuild set. It uses the passed context, while
		// the URL strings come from this activity's resources.
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(context);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override public void onCancel(DialogInterface dialog) 
			{
				dialog.cancel();           
			}
		});
		builder.setTitle(context.getResources().getString(R.string.str_select));
		
		builder.setNegativeButton(context.getResources().getString(R.string.str_google_play), 
				new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				String strUrl = getResources().getString(linkId1);
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
			    
			    try
			    {
			    	myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	safeStartActivity(ShowTimeConfigActivity.this, myIntent);
			    	dialog.cancel();
			    }
			    catch (Exception e) 
				{
			    	strUrl = getResources().getString(linkId2);
					myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));					    
				    try
				    {
				    	myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    	safeStartActivity(ShowTimeConfigActivity.this, myIntent);
				    	dialog.cancel();
				    }
				    catch (Exception e2)
					{		    
					}				
				}
				
			    // Runs whether or not any link opened, so the chooser closes even when every
			    // attempt failed.
			    dialog.dismiss();
			}
		});
		
		builder.setPositiveButton(context.getResources().getString(R.string.str_one_store), 
				new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				String strUrl = getResources().getString(linkId3);
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
			    
			    try
			    {
			    	myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	safeStartActivity(ShowTimeConfigActivity.this, myIntent);
			    	dialog.cancel();
			    }
			    catch (Exception e) 
				{
			    	strUrl = getResources().getString(linkId1);
					myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));					    
				    try
				    {
				    	myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    	safeStartActivity(ShowTimeConfigActivity.this, myIntent);
				    	dialog.cancel();
				    }
				    catch (Exception e2)
					{
						strUrl = getResources().getString(linkId2);
						myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));					    
					    try
					    {
					    	myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    	safeStartActivity(ShowTimeConfigActivity.this, myIntent);
					    	dialog.cancel();
					    }
					    catch (Exception e3)
						{		    
						}	
					}				
				}
				
			    dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * The first flag is the drag-mode state: true disables gravity, the position checkbox, both
	 * sliders and the status checkbox, and false re-enables them. With resetToZero, the service's
	 * drag offsets are cleared in memory and in the persisted "savedLayoutParamsforDragX/Y" keys.
	 * onCreate passes false so stored offsets survive a restart.
	 */
	public void setPositionControlsEnabled(boolean enabled, boolean resetToZero) 
	{
	    if (enabled) 
	    {
	        if (resetToZero) 
	        {
	        	ShowTimeService.dragOffsetX = 0;
	        	ShowTimeService.dragOffsetY = 0;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("savedLayoutParamsforDragX", ShowTimeService.dragOffsetX);
				editor.putInt("savedLayoutParamsforDragY", ShowTimeService.dragOffsetY);
				editor.commit();
	        }
	        
	        // The sliders are zeroed whenever drag mode is on, even without resetToZero, so a
	        // slider offset cannot add to a drag position.
	        textPosXProgress.setProgressValue(0);
	        textPosYProgress.setProgressValue(0);
	        
	        // Disable gravity/text-position controls
	        gravityPref.setEnabled(false);
	        textPosCheckBox.setEnabled(false);
	        textPosXProgress.setEnabled(false);
	        textPosYProgress.setEnabled(false);
	        statusCheckBox.setEnabled(false);
	    } 
	    else 
	    {
	        // Re-enable appropriate controls
	        gravityPref.setEnabled(true);
	        textPosCheckBox.setEnabled(true);
	        textPosXProgress.setEnabled(true);
	        textPosYProgress.setEnabled(true);
	        statusCheckBox.setEnabled(true);
	    }
	}
	
	/**
	 * True when either the GPS or the network provider is on. A provider query that throws counts
	 * as off.
	 */
	public boolean isLocationEnabled() 
	{
	    LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    boolean gpsEnabled = false;
	    boolean networkEnabled = false;
	    try { gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception e) {}
	    try { networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception e) {}
	    return gpsEnabled || networkEnabled;
	}
	
	/**
	 * If the app is not yet exempt, the direct per-app exemption request opens. Otherwise,
	 * including an already exempt app, the general optimization list opens. The SDK check comes
	 * first, so isIgnoringBatteryOptimizations is only called on API 23 and above.
	 */
	public void requestBatteryOptimization()
	{
		PowerManager pm = (PowerManager) (getApplicationContext().getSystemService(Context.POWER_SERVICE));
		if (Build.VERSION.SDK_INT >= 23 && pm.isIgnoringBatteryOptimizations(getPackageName()) == false)
		{
			requestIgnoreBatteryOptimization();
		}
		else
		{
        	Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        	safeStartActivity(this, intent);
		}
	}

	/**
	 * Code 12 drives the location flow. Codes 10 and 11 open the overlay permission page only when
	 * the permission is missing, and reuse the same code as the activity request code.
	 * onActivityResult handles 11, while a result with code 10 matches no case there.
	 */
	public void handlePermissionRequest(int requestCode) 
	{
	    switch (requestCode) 
	    {
	        case 12: // SSID / Location Permission Request
	            if (!hasLocationPermission()) 
	            {
	                // Permission is missing: request it
	            	requestLocationPermission();
	            } 
	            else 
	            {
	                // Permission exists, but Location is OFF: open settings
	        		showGpsDialog();
	            }
	            break;

	        case 10:
	        case 11:
	            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) 
	            {
	                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
	                safeStartActivityForResult(this, intent, requestCode);
	            }
	            break;
	    }
	}

	/**
	 * Below API 29 the background-location result is read but ignored.
	 */
	private boolean hasLocationPermission() 
	{
	    // From API 29 the background permission is also required.
	    int finePerm = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
	    int backPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

	    if (Build.VERSION.SDK_INT >= 29) 
	    {
	        return (finePerm == PackageManager.PERMISSION_GRANTED && backPerm == PackageManager.PERMISSION_GRANTED);
	    } 
	    else 
	    {
	        return (finePerm == PackageManager.PERMISSION_GRANTED);
	    }
	}
	
	/**
	 * If the permissions are already granted, an explanation dialog is shown first and the request
	 * follows its OK button; otherwise the request is made at once. Both permission names are
	 * requested on every version, and the answer arrives in onRequestPermissionsResult under
	 * request code 100.
	 */
	private void requestLocationPermission()
	{
	    int finePerm = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
	    boolean hasFine = (finePerm == PackageManager.PERMISSION_GRANTED);

	    int backPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
	    boolean hasBack = (backPerm == PackageManager.PERMISSION_GRANTED);

	    boolean alreadyGranted;

	    if (Build.VERSION.SDK_INT >= 29)
	    {
	        alreadyGranted = hasFine && hasBack;
	    } 
	    else 
	    {
	        alreadyGranted = hasFine;
	    }

	    if (alreadyGranted) 
	    {
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        alert.setTitle(getString(R.string.str_showtime_ssid_on));
	        String msg = getString(R.string.str_grant_location_permission) + "\n";
	        
	        if (Build.VERSION.SDK_INT >= 29) 
	    		msg += getString(R.string.str_grant_location_permission_using_app) + "\n" + getString(R.string.str_grant_location_permission_always);
	        
	        alert.setMessage(msg);
	        alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() 
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {
	                ActivityCompat.requestPermissions(ShowTimeConfigActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 100);
	            }
	        }).show();
	    } 
	    else 
	    {
	        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 100);
	    }
	}
	
	/**
	 * Builds a diagnostic block of package, version, OS, model, screen, battery-optimization,
	 * overlay, notification, background and refresh-rate lines. The first attempt uses a mailto
	 * URI whose subject and body are URI-encoded query parameters. If that launch throws, the same
	 * text is sent as extras through a chooser.
	 */
	private void sendEmail()
	{
		String subject = getResources().getString(R.string.str_config_etc_email_subject);
		String bodyIntro = getResources().getString(R.string.str_config_etc_email_message);
		String chooserTitle = getResources().getString(R.string.str_config_etc_email);
		
		String appVersion = "", appPackage = "";
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		// Height is printed before width, for example 2400 x 1080 on a portrait phone.
		String screenSize = "Screen Size : " + screenHeight + " x " + screenWidth + "\n";
		
		try 
		{
			PackageManager packageManager = this.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			appPackage = "Package : " + packageInfo.packageName + "\n";
			appVersion = "App Version : " + packageInfo.versionName + "\n";
		} 
		catch (PackageManager.NameNotFoundException e) {}
		
		String osVersion = "Android Version : " + android.os.Build.VERSION.RELEASE + "\n";
		String deviceModel = "Deivce : " + android.os.Build.MODEL + "\n";
		PowerManager pm = (PowerManager)(this.getApplicationContext().getSystemService(Context.POWER_SERVICE));
		// Each permission line reads DONE or NO only from the API level where the check applies:
		// 23 for battery, 29 for overlay, 31 for notifications. Below that level it reads N/A.
		String batteryOptimization = "Optimization Setting : " + (Build.VERSION.SDK_INT >= 23 ? 
				(pm.isIgnoringBatteryOptimizations(this.getPackageName()) ? "DONE" : "NO") : "N/A") + "\n";
		String overlayPermission = "Overlay Setting : " + (Build.VERSION.SDK_INT >= 29 ? (Settings.canDrawOverlays(this) ? "DONE" : "NO") : 
			"N/A") + "\n";
		String notificationPermission = "Notification Setting : " + (Build.VERSION.SDK_INT >= 31 ? isNotificationEnabled(this) ? "DONE" : "NO" : "N/A") + "\n";
		// Background counts as DONE only when the stored "key_background_setting" flag is true and
		// notifications are enabled.
		String backgroundSetting = "Background Setting : " + (Build.VERSION.SDK_INT >= 23 ? prefs.getBoolean("key_background_setting", 
				false) && isNotificationEnabled(this) ? "DONE" : "NO" : "N/A") + "\n";
		
		// Get the window manager
		String fps = "N/A"; 
		try 
		{
		    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		    Display display = windowManager.getDefaultDisplay();
		    // The refresh rate is truncated to an int, so 59.94 Hz is reported as "59". On failure
		    // the value stays "N/A".
		    fps = String.format("%d", (int)display.getRefreshRate());
		} 
		catch (Exception e) 
		{
		}
		
		String refreshRate = "Refresh Rate : " + fps + "\n";
		String appName = getResources().getString(R.string.str_app_name);
		String title = "[" + appName + "] " + subject;
		String message = "\n************************\n" + bodyIntro + appPackage + appVersion + osVersion + deviceModel + screenSize + 
				batteryOptimization + overlayPermission + notificationPermission + backgroundSetting + refreshRate + "************************\n";
		
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:" + "feedback@showtime.example" + "?subject=" + Uri.encode(title) + "&body=" + Uri.encode(message)));
		// safeStartActivity does not catch exceptions, so a missing mail handler lands in the
		// catch below and triggers the chooser fallback.
		try
		{
			safeStartActivity(ShowTimeConfigActivity.this, emailIntent);
		}
		catch (Exception e)
		{
			Intent emailIntent2 = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@showtime.example", null));
			emailIntent2.putExtra(Intent.EXTRA_SUBJECT, "[" + appName + "] " + subject);
			emailIntent2.putExtra(Intent.EXTRA_TEXT, "\n************************\n" + bodyIntro + appPackage + appVersion + osVersion + 
					deviceModel + screenSize + batteryOptimization + overlayPermission + notificationPermission + backgroundSetting + refreshRate + "************************\n");
			safeStartActivity(ShowTimeConfigActivity.this, Intent.createChooser(emailIntent2, chooserTitle));
		}
	}
	
	/**
	 * Shares the One Store or Google Play URL, chosen by oneStoreBuild, followed by the share
	 * message. A failed launch is ignored.
	 */
	private void shareApp() 
	{	
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		String strExtra = (ShowTimeService.oneStoreBuild ? 
				getResources().getString(R.string.str_config_etc_tstore_url) + "\n" : 
				getResources().getString(R.string.str_config_etc_google_url) + "\n");
		String appName = getResources().getString(R.string.str_app_name);
		String subject = getResources().getString(R.string.str_config_etc_share_subject);
		String message = getResources().getString(R.string.str_config_etc_share_message);
		String title = getResources().getString(R.string.str_config_etc_share);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + appName + "] " + subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, "[" + appName + "]\n" + strExtra + message);
		
		try { safeStartActivity(ShowTimeConfigActivity.this, Intent.createChooser(shareIntent, title)); } catch (Exception e) {}
	}
	
	/**
	 * Only guards against a null intent. Exceptions from the start call reach the caller, which is
	 * why several callers wrap it in try/catch.
	 */
	public static void safeStartActivityForResult(Activity activity, Intent intent, int requestCode) {
		if(intent == null) return;
    	activity.startActivityForResult(intent, requestCode);
    }

	public static void safeStartActivity(Context context, Intent intent) {
		if(intent == null) return;
    	context.startActivity(intent);
    }
	
	/**
	 * Sends the stored date format, or the default string resource, to the editor. Request code 21
	 * brings the edited text back to onActivityResult, which stores it in "key_date_format" and
	 * shows it as the date summary.
	 */
	private void openDateFormatEditor() 
	{
		dateFormat = prefs.getString("key_date_format", 
				getString(R.string.str_date_format_default));
	    Intent intent = new Intent(this, ShowTimeDateFormatActivity.class);
	    intent.putExtra("DATE_FORMAT_EDIT", dateFormat);
	    safeStartActivityForResult(this, intent, 21); 
	}
	
	/**
	 * ShowTimeService.loadSyncServer runs first, then the current syncServerUrl is handed to the
	 * memo editor as the starting text. Request code 22 returns the new URL to onActivityResult.
	 */
	private void openSyncServerEditor() 
	{
		ShowTimeService.loadSyncServer(this);
	    Intent intent = new Intent(this, ShowTimeMemoActivity.class);
	    intent.putExtra("MEMO_TEXT", getResources().getString(R.string.str_sync_server));
	    intent.putExtra("MEMO_EDIT", syncServerUrl);
	    safeStartActivityForResult(this, intent, 22); 
	}
	
	/**
	 * Blocking network read, called only from UpdateCheckThread. The page is split on a marker
	 * phrase, and the digits after the first "0.8." following it are read up to the next "<". For
	 * example, "...Data can’t be deleted ... 0.8.57</div>" yields 57. Any failure while
	 * downloading or parsing, such as a missing marker leaving no array[1] or non-numeric text,
	 * returns 0.
	 */
	int fetchLatestVersion()
	{
		URL url;
		URLConnection urlConnect;
		StringBuilder contentBuilder = new StringBuilder();
		
		try
		{
			String urlStr = getResources().getString(R.string.str_config_etc_google_url);
			url = new URL(urlStr);
			urlConnect = url.openConnection();

			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnect.getInputStream())))
			{
				String line;
				while ((line = bufferedReader.readLine()) != null)
					contentBuilder.append(line + "\n");
			}
		}
		catch (Exception e){}
		
		int latestVersion = 0;
		try
		{
			String html = contentBuilder.toString();
			String keywordRight = "Data can\u2019t be deleted";
			String[] array = html.split(keywordRight);		
			int startIndex = array[1].indexOf("0.8." ) + 4;
			int endIndex = array[1].indexOf("<" , startIndex);
			String versionStr = array[1].substring(startIndex, endIndex).trim();
			latestVersion = Integer.parseInt(versionStr);
		}
		catch (Exception e){}
		
		return latestVersion;
	}
	
	public void startUpdateCheck() 
	{
		// This handler is created on the main thread in onCreate, so handleMessage may build
		// dialogs. With forceUpdateCheck set, the dialog is shown whatever msg.what is.
		handler = new Handler()
		{
		    @Override
		    public void handleMessage(Message msg) 
		    {
		    	if (ShowTimeService.forceUpdateCheck) showUpdateDialog();
		    	else
		    	{
		    		if (msg.what == 1)
		    		{
		    			try { showUpdateDialog(); } catch (Exception e) {}
		    		}
		    	}
		    }
		};
      
		// The thread starts at once and always sends exactly one message, whose what field is 1 or
		// 0.
		updateThread = new UpdateCheckThread(handler);
		updateThread.start();
    }
	
	/**
	 * Inner, non-static thread: it writes the outer latestVersion and currentVersion fields and
	 * reads prefs. The message is flagged 1 only when latest > current and latest > UPDATE_DONE.
	 * For example, with current 50, latest 52 and UPDATE_DONE 52 the flag stays 0. Any exception
	 * leaves the flag at 0.
	 */
	class UpdateCheckThread extends Thread 
	{
        Handler handler;
        
        UpdateCheckThread(Handler handler) 
        {
            this.handler = handler;
        }
    
        @Override
        public void run()
        {
            Message msg = new Message();
            msg.what = 0;
            try
            {
            	latestVersion = fetchLatestVersion();
        		PackageManager manager = ShowTimeConfigActivity.this.getPackageManager();
        		PackageInfo info = manager.getPackageInfo(ShowTimeConfigActivity.this.getPackageName(), 0);
        		currentVersion = info.versionCode;				
    			if (latestVersion > currentVersion)
    			{
    				int updateDone = prefs.getInt("UPDATE_DONE", 0);
    				if (latestVersion > updateDone) msg.what = 1;
    			}
            }
            catch (Exception e) {}
            
            // Sent even after an exception, so with forceUpdateCheck set the handler shows the
            // dialog with whatever versions were read, 0 for a failed fetch.
            handler.sendMessage(msg);
        }
	}
	
	/**
	 * Counts only mobile or Wi-Fi connections, so other network types read as not connected. A
	 * missing service or a thrown exception returns false.
	 */
	public final boolean isNetworkConnected()
	{
	    boolean ret = false;
	    try
	    {
		    Context context = getApplicationContext();
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null)
			{
				NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
				boolean conMobile = false, conWifi = false;
				if (mobile != null) conMobile = mobile.isConnected();
				if (wifi != null) conWifi = wifi.isConnected();
			
			    if (conMobile || conWifi)
			    {
			    	ret = true;
			    }
			}
	    }
	    catch (Exception e){}
	    
	    return ret;
	}
	
	/**
	 * Reflects the app-wide notification switch, not the state of any single channel.
	 */
	public boolean isNotificationEnabled(Context context)
	{
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) 
        {
            return false;
        }
        
        return true;
	}

	/**
	 * Dispatches on the request codes used by the launch calls in this class: 1 drag list, 2 app
	 * list, 3 usage-access settings, 11 overlay settings, 20 memo, 21 date format, 22 sync server.
	 * Case 0 finishes this screen on RESULT_OK.
	 */
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) 
		{
		case 0: // exit key handling
			if(resultCode == RESULT_OK)
			{
				finish();
			}
			
			break;
		case 1: // drag list		
			// The drag-list screen writes these keys itself, so every affected widget is re-read
			// from prefs. The list values are index strings and must stay within the options
			// arrays.
			int position = Integer.parseInt(prefs.getString("key_showtime_date_on", "0"));
			datePref.setValueIndex(position);
			datePref.setSummary(dateOptions[position]);					
			((CheckBoxPreference)findPreference("key_showtime_time_on")).setChecked(prefs.getBoolean("key_showtime_time_on", false));
			((CheckBoxPreference)findPreference("key_showtime_show_second")).setChecked(prefs.getBoolean("key_showtime_show_second", false));
			((CheckBoxPreference)findPreference("key_showtime_show_battery")).setChecked(prefs.getBoolean("key_showtime_show_battery", false));
			position = Integer.parseInt(prefs.getString("key_showtime_temperature_on", "0"));
			temperaturePref.setValueIndex(position);
			temperaturePref.setSummary(temperatureOptions[position]);					
			((CheckBoxPreference)findPreference("key_showtime_plug_on")).setChecked(prefs.getBoolean("key_showtime_plug_on", false));
			((CheckBoxPreference)findPreference("key_showtime_network_on")).setChecked(prefs.getBoolean("key_showtime_network_on", false));
			((CheckBoxPreference)findPreference("key_showtime_memo_on")).setChecked(prefs.getBoolean("key_showtime_memo_on", false));
			((CheckBoxPreference)findPreference("key_timer_on")).setChecked(prefs.getBoolean("key_timer_on", false));
			((CheckBoxPreference)findPreference("key_showtime_memory_on")).setChecked(prefs.getBoolean("key_showtime_memory_on", false));
			((CheckBoxPreference)findPreference("key_showtime_volume_on")).setChecked(prefs.getBoolean("key_showtime_volume_on", false));
			((CheckBoxPreference)findPreference("key_showtime_fps_on")).setChecked(prefs.getBoolean("key_showtime_fps_on", false));
			break;
		case 2: // app list				
			break;
		case 3: // usage access
			UsageStatsManager usageStatsManager;
			usageStatsManager = (UsageStatsManager)getSystemService(Context.USAGE_STATS_SERVICE);
			long time = System.currentTimeMillis();
			// Probes for usage access by asking for daily stats over the last 1,000,000 ms, about
			// 16.7 minutes. An empty or null list is stored as no access. onPreferenceChange reads
			// this flag before it opens the app list.
			List<UsageStats> statsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
			if (statsList == null || statsList.size() <= 0) 
			{
				editor = prefs.edit();
				editor.putBoolean("key_showtime_usage_access", false);
				editor.commit();
			} 
			else 
			{
				editor = prefs.edit();
				editor.putBoolean("key_showtime_usage_access", true);
				editor.commit();
			}
			
			break;
		// resultCode is not checked; the overlay permission is read directly. When it is granted
		// the main switch is turned on and the service is started if it is not running. When it is
		// denied, a toast is shown and the main switch is cleared. This case always sets
		// "key_showtime_on", whichever toggle asked for the permission.
		case 11:			
			if(Build.VERSION.SDK_INT >= 23)
			{
				if (Settings.canDrawOverlays(this))
				{
					if(!prefs.getBoolean("key_showtime_on", false))
					{
						editor = prefs.edit();
						editor.putBoolean("key_showtime_on", true);
						editor.commit();
						if(showTimeCheckBox.isChecked() == false) showTimeCheckBox.setChecked(true);
						if(ShowTimeService.running == false)
						{
							if (Build.VERSION.SDK_INT >= 26) startForegroundService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
							else startService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
							ShowTimeService.updateWidget(ShowTimeConfigActivity.this, true);
						}
					}
				}
				else
				{
					Toast.makeText(this, getResources().getString(R.string.str_overlay_permission) , Toast.LENGTH_LONG).show();
					if(prefs.getBoolean("key_showtime_on", false))
					{
						editor = prefs.edit();
						editor.putBoolean("key_showtime_on", false);
						editor.commit();
						if(showTimeCheckBox.isChecked() == true) showTimeCheckBox.setChecked(false);
					}
				}
			}
			
			break;
		case 20: // memo
			if (resultCode == RESULT_OK) 
			{
				// On RESULT_OK the editor must return an extras bundle holding "MEMO_TEXT",
				// because getExtras() is dereferenced without a null check.
				memo = data.getExtras().getString("MEMO_TEXT");
				
				editor = prefs.edit();
				editor.putString("key_showtime_memo", memo);
				editor.commit();
	
				memoPref.setSummary(memo);
			}
			
			break;
		case 21: // date format				
			if (resultCode == RESULT_OK) 
			{
				dateFormat = data.getExtras().getString("DATE_FORMAT_EDIT");
				
				editor = prefs.edit();
				editor.putString("key_date_format", dateFormat);
				editor.commit();
	
				datePref.setSummary(dateFormat);
			}
			
			break;
		case 22: // server url				
			if (resultCode == RESULT_OK) 
			{
				syncServerUrl = data.getExtras().getString("MEMO_TEXT");
				
				editor = prefs.edit();
				editor.putString("key_sync_server_url", syncServerUrl);
				editor.commit();
	
				syncServerPref.setSummary(syncServerUrl);
				// Runs only after the new URL has been committed, so the sync call follows the
				// stored value.
				ShowTimeService.syncTime(this);
			}
			
			break;
		}
    }
 
	/**
	 * A second press within 2000 ms closes the screen. For example, presses at 10,000 and 11,500
	 * ms exit, while a second press at 12,500 ms shows the toast again and restarts the window. A
	 * negative gap, after the clock moved back, counts as a first press.
	 */
	@Override public void onBackPressed() 
	{
        long currentTime = System.currentTimeMillis();
        long gapTime = currentTime - lastBackPressed;
        
        if (0 <= gapTime && backPressInterval >= gapTime) 
        {
        	super.onBackPressed();
        } 
        else 
        {
            lastBackPressed = currentTime;
            
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.str_press_back_to_close), 
                    Toast.LENGTH_SHORT).show();
        }
    }
 
	/**
	 * Theme and language are applied before super.onCreate and setContentView so that the inflated
	 * views use them. A stored theme other than 0 or 1 leaves the manifest theme. Each preference
	 * lookup below casts and dereferences without a null check, so every key must exist in the
	 * config XML.
	 */
	@SuppressWarnings("deprecation")
	@Override protected void onCreate(Bundle savedInstanceState)
	{
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        theme = Integer.parseInt(prefs.getString("key_showtime_theme", "0"));
        int language = Integer.parseInt(prefs.getString("config_language_type", "0"));
     	ShowTimeApplication.applyLanguage(this, language);
        if (theme == 0) this.setTheme(R.style.MyWhiteTheme);
        else if (theme == 1) this.setTheme(R.style.MyBlackTheme);
        
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, so other classes see this instance from here on.
		instance = this;
		setContentView(R.layout.showtime_config);
		addPreferencesFromResource(R.xml.config);

		// The ad container in the layout is hidden.
		RelativeLayout relativeLayout = findViewById(R.id.RelativeLayoutAds);
		relativeLayout.setVisibility(View.GONE);
	
		showTimeCheckBox = (CheckBoxPreference)findPreference("key_showtime_on");
		showTimeCheckBox.setOnPreferenceChangeListener(this);
		fullscreenCheckBox = (CheckBoxPreference)findPreference("key_showtime_fullscreen_on");
		fullscreenCheckBox.setOnPreferenceChangeListener(this);
		shakeCheckBox = (CheckBoxPreference)findPreference("key_showtime_shake_on");
		shakeCheckBox.setOnPreferenceChangeListener(this);
		
		show24HourCheckBox = (CheckBoxPreference)findPreference("key_showtime_show_24hour");
		show24HourCheckBox.setOnPreferenceChangeListener(this);
        showAmPmCheckBox = (CheckBoxPreference)findPreference("key_showtime_show_ampm");
        // AM/PM has no meaning in 24-hour mode, so it starts disabled. The 24-hour branch of
        // onPreferenceChange keeps it in step afterwards.
        if(show24HourCheckBox.isChecked()) showAmPmCheckBox.setEnabled(false);

		timerCheckBox = (CheckBoxPreference)findPreference("key_timer_on");
		timerCheckBox.setOnPreferenceChangeListener(this);
		timerTimePref = findPreference("key_timer_time");
		timerTimePref.setOnPreferenceClickListener(this);
		timerSeconds = prefs.getInt("key_timer_time_sec", 600);
	    // Splits the stored seconds into h:m:s for the summary. For example 3725 s gives 01:02:05,
	    // and the default 600 gives 00:10:00.
	    int hours = timerSeconds / 3600;
	    int minutes = (timerSeconds % 3600) / 60;
	    int seconds = timerSeconds % 60;
	    timerTimePref.setSummary(String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
		
		switchCheckBox = (CheckBoxPreference)findPreference("key_showtime_switch_on");
		switchCheckBox.setOnPreferenceChangeListener(this);
		appListCheckBox = (CheckBoxPreference)findPreference("key_showtime_app_list_on");
		appListCheckBox.setOnPreferenceChangeListener(this);
		
		ssidCheckBox = (CheckBoxPreference)findPreference("key_showtime_ssid_on");
		ssidCheckBox.setOnPreferenceChangeListener(this);
		// API 29 and above need the extra "allow all the time" hint, and API 27–28 need only the
		// basic location hint. Older versions keep the XML summary.
		if (Build.VERSION.SDK_INT >= 29)
		{
			ssidCheckBox.setSummary(getString(R.string.str_grant_location_permission) + "\n" + 
					getString(R.string.str_grant_location_permission_using_app) + "\n" + 
					getString(R.string.str_grant_location_permission_always));
		}
		else if (Build.VERSION.SDK_INT >= 27)
		{
			ssidCheckBox.setSummary(getString(R.string.str_grant_location_permission));
		}
		
		fpsCheckBox = (CheckBoxPreference)findPreference("key_showtime_fps_on");
		fpsCheckBox.setOnPreferenceChangeListener(this);
		
		textColorPref = (ShowTimeColorPickerPreference)findPreference("key_showtime_text_color");
		textOutlineColorPref = (ShowTimeColorPickerPreference)findPreference("key_showtime_text_outline_color");
		textShadowColorPref = (ShowTimeColorPickerPreference)findPreference("key_showtime_text_shadow_color");
		rainbowCheckBox = (CheckBoxPreference)findPreference("key_showtime_text_color_rainbow");
		rainbowCheckBox.setOnPreferenceChangeListener(this);
		if(rainbowCheckBox.isChecked()) textColorPref.setEnabled(false);
		darkModeCheckBox = (CheckBoxPreference)findPreference("key_darkmode_on");
		darkModeCheckBox.setOnPreferenceChangeListener(this);
		// Dark mode takes over the text color, so the picker is disabled and labelled, as it also
		// is while rainbow is on.
		if(darkModeCheckBox.isChecked())
		{
			textColorPref.setEnabled(false);
			textColorPref.setSummary(getString(R.string.str_darkmode_running));
		}
		
		emailPref = findPreference("config_etc_email");
		emailPref.setOnPreferenceClickListener(this);
		sharePref = findPreference("config_etc_share");
		sharePref.setOnPreferenceClickListener(this);
		ratePref = findPreference("config_etc_rate");
		ratePref.setOnPreferenceClickListener(this);
		otherPref = findPreference("config_etc_other");
		otherPref.setOnPreferenceClickListener(this);
		
		autoSyncCheckBox = (CheckBoxPreference)findPreference("key_auto_sync_on");
		autoSyncCheckBox.setOnPreferenceChangeListener(this);    
		gravityPref = (ListPreference)findPreference("key_showtime_text_gravity");
		rotationPref = (ListPreference)findPreference("key_showtime_text_rotation");
		fontPref = (ListPreference)findPreference("key_showtime_text_font");
		temperaturePref = (ListPreference)findPreference("key_showtime_temperature_on");
		datePref = (ListPreference)findPreference("key_showtime_date_on");
		timerSoundPref = (RingtonePreference)findPreference("key_timer_sound");
		languagePref = (ListPreference)findPreference("config_language_type");

	    syncCheckBox = (CheckBoxPreference)findPreference("key_showtime_sync_on");
	    syncCheckBox.setOnPreferenceChangeListener(this);
	    // With sync on, a sync is started on every creation of this screen.
	    if(syncCheckBox.isChecked()) ShowTimeService.syncTime(this);
		
		shakeLevelPref = (ListPreference)findPreference("key_showtime_shake_level");
		themePref = (ListPreference)findPreference("key_showtime_theme");
		burnIntervalPref = (ListPreference)findPreference("key_burn_interval");
		burnDistancePref = (ListPreference)findPreference("key_burn_distance");
		syncServerPref = (ListPreference)findPreference("key_sync_server");
		syncIntervalPref = (ListPreference)findPreference("key_auto_sync_interval");
		timePrecisionPref = (ListPreference)findPreference("key_showtime_time_precision");
		gravityPref.setOnPreferenceChangeListener(this);
		rotationPref.setOnPreferenceChangeListener(this);
		fontPref.setOnPreferenceChangeListener(this);
		temperaturePref.setOnPreferenceChangeListener(this);
		datePref.setOnPreferenceChangeListener(this);			
		shakeLevelPref.setOnPreferenceChangeListener(this);
		themePref.setOnPreferenceChangeListener(this);
		burnIntervalPref.setOnPreferenceChangeListener(this);
		burnDistancePref.setOnPreferenceChangeListener(this);
		timerSoundPref.setOnPreferenceChangeListener(this);
		languagePref.setOnPreferenceChangeListener(this);
		syncServerPref.setOnPreferenceChangeListener(this);
		syncIntervalPref.setOnPreferenceChangeListener(this);
		timePrecisionPref.setOnPreferenceChangeListener(this);
		
		textPositionOptions = getResources().getStringArray(R.array.str_array_text_position_options);
		textRotationOptions = getResources().getStringArray(R.array.str_array_text_rotation_options);
		textFontOptions = getResources().getStringArray(R.array.str_array_text_font_options);
		temperatureOptions = getResources().getStringArray(R.array.str_array_temperature_options);
		dateOptions = getResources().getStringArray(R.array.str_array_date_options);
		shakeOptions = getResources().getStringArray(R.array.str_array_shake_options);
		themeOptions = getResources().getStringArray(R.array.str_array_theme_options);
		burnIntervalOptions = getResources().getStringArray(R.array.str_array_burn_interval_options);
		burnDistanceOptions = getResources().getStringArray(R.array.str_array_burn_distance_options);
		languageOptions = getResources().getStringArray(R.array.str_language_type_options);
		syncServerOptions = getResources().getStringArray(R.array.str_array_sync_server_options);
		autoSyncIntervalOptions = getResources().getStringArray(R.array.str_array_auto_sync_interval_options);
		timePrecisionOptions = getResources().getStringArray(R.array.str_array_time_precision_options);
		
		// List values are index strings parsed straight into array indexes, so a stored value
		// outside an options array throws here. Only the language line is guarded, and on failure
		// it leaves the XML summary.
		gravityPref.setSummary(textPositionOptions[Integer.parseInt(gravityPref.getValue())]);
		rotationPref.setSummary(textRotationOptions[Integer.parseInt(rotationPref.getValue())]);
		fontPref.setSummary(textFontOptions[Integer.parseInt(fontPref.getValue())]);
		temperaturePref.setSummary(temperatureOptions[Integer.parseInt(temperaturePref.getValue())]);
		shakeLevelPref.setSummary(shakeOptions[Integer.parseInt(shakeLevelPref.getValue())]);
		themePref.setSummary(themeOptions[Integer.parseInt(themePref.getValue())]);
		burnIntervalPref.setSummary(burnIntervalOptions[Integer.parseInt(burnIntervalPref.getValue())]);
		burnDistancePref.setSummary(burnDistanceOptions[Integer.parseInt(burnDistancePref.getValue())]);
		// The last sync server entry means custom: the saved URL is shown, with the first option
		// as default. Other entries show their own text.
		if(Integer.parseInt(syncServerPref.getValue()) == syncServerOptions.length - 1)
	    	syncServerUrl = prefs.getString("key_sync_server_url", syncServerOptions[0]);
		else syncServerUrl = syncServerOptions[Integer.parseInt(syncServerPref.getValue())];
	    syncServerPref.setSummary(syncServerUrl);
		if(Integer.parseInt(datePref.getValue()) == dateOptions.length - 1)
			datePref.setSummary(dateFormat = prefs.getString("key_date_format", 
					getString(R.string.str_date_format_default)));
		else datePref.setSummary(dateOptions[Integer.parseInt(datePref.getValue())]);
		syncIntervalPref.setSummary(autoSyncIntervalOptions[Integer.parseInt(syncIntervalPref.getValue())]);
		timePrecisionPref.setSummary(timePrecisionOptions[Integer.parseInt(timePrecisionPref.getValue())]);
		try {languagePref.setSummary(languageOptions[Integer.parseInt(languagePref.getValue())]);} catch (Exception e) {}
		
		// Only resolved when the sound option is on. An unresolvable stored URI falls back to the
		// default ringtone's title, and any exception blanks the summary.
		if(prefs.getBoolean("key_timer_sound_on", false))
		{			
			String uriString = prefs.getString("key_timer_sound", "content://settings/system/notification_sound");         
			try
			{
				Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(uriString));
				if (ringtone == null)
				{
					ringtone = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI);
					timerSoundPref.setSummary(ringtone.getTitle(this));
				}
				else timerSoundPref.setSummary(ringtone.getTitle(this));
			}
			catch (Exception e)
			{
				timerSoundPref.setSummary("");
			}
		}
		
		memoPref = findPreference("key_showtime_memo");
		memoPref.setOnPreferenceClickListener(this);
	    memo = prefs.getString("key_showtime_memo", getResources().getString(R.string.str_memo));
	    memoPref.setSummary(memo);
		
		textDragCheckBox = (CheckBoxPreference)findPreference("key_showtime_text_drag_on");
		textDragCheckBox.setOnPreferenceChangeListener(this);
		statusCheckBox = (CheckBoxPreference)findPreference("key_showtime_status_on");
		textPosCheckBox = (CheckBoxPreference)findPreference("key_showtime_text_pos_on");
		textPosCheckBox.setOnPreferenceChangeListener(this);    
	    textPosXProgress = (ShowTimeProgress)findPreference("key_showtime_text_pos_x");
	    textPosYProgress = (ShowTimeProgress)findPreference("key_showtime_text_pos_y");
	    secondAdjustProgress = (ShowTimeProgressFloat)findPreference("key_showtime_adjust_second");
	    hourAdjustProgress = (ShowTimeProgressFloat)findPreference("key_showtime_adjust_hour");
	    
	    // Without an accelerometer the shake options are hidden
	    if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER))
	    {
	    	// Both shake rows are removed from the background category so they cannot be toggled
	    	// on a device without the sensor.
	    	PreferenceGroup backgroundCategory = (PreferenceCategory)findPreference("config_background_service");
	    	CheckBoxPreference shakeOnPref = (CheckBoxPreference)findPreference("key_showtime_shake_on");
	    	ListPreference shakeLevelOptionPref = (ListPreference)findPreference("key_showtime_shake_level");
	    	backgroundCategory.removePreference(shakeOnPref);
	    	backgroundCategory.removePreference(shakeLevelOptionPref);
	    }
	    
		// Below API 23 the row is removed and the lookup goes to a local variable, so the field
		// stays null. onResume only touches the field on API 23 and above.
		if(Build.VERSION.SDK_INT < 23)
		{
			PreferenceScreen topPreference;
			topPreference = (PreferenceScreen)findPreference("key_config_top_screen");
			CheckBoxPreference batteryOptimizationCheckBox;
			batteryOptimizationCheckBox = (CheckBoxPreference)findPreference("key_battery_optimization");
			topPreference.removePreference(batteryOptimizationCheckBox);
		}
		else
		{
			batteryOptimizationCheckBox = (CheckBoxPreference)findPreference("key_battery_optimization");
			batteryOptimizationCheckBox.setOnPreferenceChangeListener(this);
			PowerManager pm = (PowerManager) (getApplicationContext().getSystemService(Context.POWER_SERVICE));
			// The checkbox reflects the real exemption state. Its change listener always rejects
			// user changes, so only this code and onResume set it.
			if (pm.isIgnoringBatteryOptimizations(getPackageName()))
			{
				batteryOptimizationCheckBox.setChecked(true);
			}
			else
			{
				batteryOptimizationCheckBox.setChecked(false);
			}
		}
		
		iconCheckBox = (CheckBoxPreference)findPreference("key_showtime_icon_on");
		iconCheckBox.setOnPreferenceChangeListener(this);
		
		// Each pre/post row follows the same pattern: click listener, both strings loaded with
		// their defaults, and a summary of prefix + item label + suffix.
		prePostDatePref = findPreference("key_prepost_date");
		prePostDatePref.setOnPreferenceClickListener(this);
		preDate = prefs.getString("key_pre_date", "");
		postDate = prefs.getString("key_post_date", "");
		prePostDatePref.setSummary(preDate + getResources().getString(R.string.str_prepost_date) + postDate);
		
		prePostTimePref = findPreference("key_prepost_time");
		prePostTimePref.setOnPreferenceClickListener(this);
		preTime = prefs.getString("key_pre_time", "");
		postTime = prefs.getString("key_post_time", "");
		prePostTimePref.setSummary(preTime + getResources().getString(R.string.str_prepost_time) + postTime);
		
		prePostBatteryPref = findPreference("key_prepost_battery");
		prePostBatteryPref.setOnPreferenceClickListener(this);
		preBattery = prefs.getString("key_pre_battery", "(");
		postBattery = prefs.getString("key_post_battery", ")");
		prePostBatteryPref.setSummary(preBattery + getResources().getString(R.string.str_prepost_battery) + postBattery);
		
		prePostTemperaturePref = findPreference("key_prepost_temperature");
		prePostTemperaturePref.setOnPreferenceClickListener(this);
		preTemperature = prefs.getString("key_pre_temperature", "[");
		postTemperature = prefs.getString("key_post_temperature", "]");
		prePostTemperaturePref.setSummary(preTemperature + getResources().getString(R.string.str_prepost_temperature) + postTemperature);
		
		prePostPlugPref = findPreference("key_prepost_plug");
		prePostPlugPref.setOnPreferenceClickListener(this);
		prePlug = prefs.getString("key_pre_plug", "[");
		postPlug = prefs.getString("key_post_plug", "]");
		prePostPlugPref.setSummary(prePlug + getResources().getString(R.string.str_prepost_plug) + postPlug);
		
		prePostNetworkPref = findPreference("key_prepost_network");
		prePostNetworkPref.setOnPreferenceClickListener(this);
		preNetwork = prefs.getString("key_pre_network", "(");
		postNetwork = prefs.getString("key_post_network", ")");
		prePostNetworkPref.setSummary(preNetwork + getResources().getString(R.string.str_prepost_network) + postNetwork);
		
		prePostMemoPref = findPreference("key_prepost_memo");
		prePostMemoPref.setOnPreferenceClickListener(this);
		preMemo = prefs.getString("key_pre_memo", "");
		postMemo = prefs.getString("key_post_memo", "");
		prePostMemoPref.setSummary(preMemo + getResources().getString(R.string.str_prepost_memo) + postMemo);
		
		prePostTimerPref = findPreference("key_prepost_timer");
		prePostTimerPref.setOnPreferenceClickListener(this);
		preTimer = prefs.getString("key_pre_timer", "[");
		postTimer = prefs.getString("key_post_timer", "]");
		prePostTimerPref.setSummary(preTimer + getResources().getString(R.string.str_prepost_timer) + postTimer);
		
		prePostMemoryPref = findPreference("key_prepost_memory");
		prePostMemoryPref.setOnPreferenceClickListener(this);
		preMemory = prefs.getString("key_pre_memory", "(RAM:");
		postMemory = prefs.getString("key_post_memory", "MB)");
		prePostMemoryPref.setSummary(preMemory + getResources().getString(R.string.str_prepost_memory) + postMemory);
		
		prePostVolumePref = findPreference("key_prepost_volume");
		prePostVolumePref.setOnPreferenceClickListener(this);
		preVolume = prefs.getString("key_pre_volume", "(Vol:");
		// The default volume suffix comes from the music stream's maximum, so a maximum of 15
		// gives "/15)".
		int stream = AudioManager.STREAM_MUSIC;
	    AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    int streamMax = audioManager.getStreamMaxVolume(stream);
		postVolume = prefs.getString("key_post_volume", "/" + streamMax + ")");
		prePostVolumePref.setSummary(preVolume + getResources().getString(R.string.str_prepost_volume) + postVolume);
		
		prePostFpsPref = findPreference("key_prepost_fps");
		prePostFpsPref.setOnPreferenceClickListener(this);
		preFps = prefs.getString("key_pre_fps", "[FPS:");
		postFps = prefs.getString("key_post_fps", "]");
		prePostFpsPref.setSummary(preFps + getResources().getString(R.string.str_prepost_fps) + postFps);
		
		reorderPref = findPreference("key_showtime_reorder");
		reorderPref.setOnPreferenceClickListener(this);
    	
		privacyPolicyPref = findPreference("key_privacy_policy");
		privacyPolicyPref.setOnPreferenceClickListener(this);
		
        plugCheckBox = (CheckBoxPreference)findPreference("key_showtime_plug_on");
        plugCheckBox.setSummary("(AC/USB/" + getString(R.string.str_showtime_wireless) + ")");
		
		// If any overlay feature is stored as on, the service is started when the overlay
		// permission allows. Otherwise only the main switch is cleared; the other toggles keep
		// their stored state.
		if(appListCheckBox.isChecked() == true || showTimeCheckBox.isChecked() == true || fullscreenCheckBox.isChecked() == true || 
				shakeCheckBox.isChecked() == true || switchCheckBox.isChecked() == true)
		{
			if(Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(this))
			{
				if (ShowTimeService.running == false)
				{
					if (Build.VERSION.SDK_INT >= 26) startForegroundService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
					else startService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
					ShowTimeService.updateWidget(this, true);
				}
			}
			else
			{
				showTimeCheckBox.setChecked(false);
			}
		}
		
		// The first button marks this page with bold, underlined text. The second button switches
		// to the other config page and finishes this one, so back does not return here.
		firstButton = findViewById(R.id.buttonPanel1);
		firstButton.setTypeface(Typeface.DEFAULT_BOLD);
		firstButton.setPaintFlags(firstButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);		
		
	    secondButton = findViewById(R.id.buttonPanel2); 
	    secondButton.setOnClickListener(new View.OnClickListener() 
	    {
            @Override
            public void onClick(View v) 
            {
                Intent intent = new Intent(ShowTimeConfigActivity.this, ShowTimeConfigActivity2.class);
                safeStartActivity(ShowTimeConfigActivity.this, intent);
                finish();
            }
        });
	    
		// Applies the stored drag state without clearing saved offsets.
		setPositionControlsEnabled(textDragCheckBox.isChecked(), false);
		
		// forceUpdateCheck runs the update check even without a connection. fetchLatestVersion then
		// returns 0, and the handler still shows the dialog.
		if(ShowTimeService.forceUpdateCheck) startUpdateCheck();
		else if(isNetworkConnected()) startUpdateCheck();
	}
 
	@Override protected void onDestroy()
	{	
		super.onDestroy();
	}

	@Override public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Returning true lets the framework persist newValue after this method returns, and false
	 * rejects the change. Keys without a branch return false, so every listened key needs a branch
	 * here.
	 */
	@Override public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		if (preference.getKey().equals("key_showtime_on") || 
				preference.getKey().equals("key_showtime_switch_on") || 
				preference.getKey().equals("key_showtime_app_list_on")) 
		{
			// Enabling "key_showtime_switch_on" first requires notifications. When the overlay
			// permission is missing, its settings page opens and the check below still sees no
			// permission, so the change is rejected. Case 11 in onActivityResult turns the feature
			// on after the user returns.
			if ((boolean)newValue)
			{
				if(preference.getKey().equals("key_showtime_switch_on"))
				{
					if (isNotificationEnabled(this) == false)
					{
						showNotificationPermissionDialog(this);
						return false;
					}
				}
				
				if(Build.VERSION.SDK_INT >= 23) 
					handlePermissionRequest(11);
				
				if(Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(this))
				{
					if(ShowTimeService.running == false) 
					{
						if (Build.VERSION.SDK_INT >= 26) startForegroundService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
						else startService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
						ShowTimeService.updateWidget(this, true);
					}
					
					// Without recorded usage access, the usage settings page opens under code 3
					// and the change is rejected. That case records the flag, so the next toggle
					// opens the app list under code 2.
					if (preference.getKey().equals("key_showtime_app_list_on"))
					{
						if (prefs.getBoolean("key_showtime_usage_access", false) == false)
						{
							Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
							ShowTimeConfigActivity.safeStartActivityForResult(this, intent, 3); 	
							Toast.makeText(this, getResources().getString(R.string.str_showtime_usage_stats), Toast.LENGTH_LONG).show();
							return false;
						}
					
						Intent intent = new Intent(this, ShowTimeAppListActivity.class);
						ShowTimeConfigActivity.safeStartActivityForResult(this, intent, 2); 
					}
				}
				else
				{
					return false;
				}
			}
			else
			{
				// Stops the service only when no other overlay feature still needs it. prefs still
				// shows the key being switched off as on, so that key is excluded explicitly.
				if((prefs.getBoolean("key_showtime_shake_on", false) == false && 
						prefs.getBoolean("key_showtime_fullscreen_on", false) == false && 
								(prefs.getBoolean("key_showtime_on", false) == false || preference.getKey().equals("key_showtime_on")) && 
								(prefs.getBoolean("key_showtime_switch_on", false) == false || preference.getKey().equals("key_showtime_switch_on")) && 
								(prefs.getBoolean("key_showtime_app_list_on", false) == false || 
								preference.getKey().equals("key_showtime_app_list_on")))) 
					stopService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));									
			}
		} 
		else if (preference.getKey().equals("key_showtime_ssid_on"))
		{
			if ((boolean)newValue && Build.VERSION.SDK_INT >= 27) // Build.VERSION_CODES.O_MR1
			{
				if (isLocationEnabled() == false) showGpsDialog();
			
				// This runs after the GPS dialog, so when location is off and permission is
				// missing the permission flow starts as well.
				if(!hasLocationPermission())
				{
					handlePermissionRequest(12);
				}
			}
		}
		
		else if (preference.getKey().equals("key_showtime_fps_on"))
		{
			if ((boolean)newValue == true)
			{
				// Acts on the running service instance, if any; the stored value alone covers a
				// later start.
				if (ShowTimeService.instance != null) ShowTimeService.instance.startFpsCounter(); 
			}
			else
			{
				if (ShowTimeService.instance != null) ShowTimeService.instance.stopFpsCounter(); 
			}
		}
			
		else if (preference.getKey().equals("key_showtime_sync_on"))
		{
			if ((boolean)newValue) ShowTimeService.syncTime(this);
			else 
			{	
				// Turning sync off clears the stored sync offset "key_showtime_sync_sec" and the
				// summary.
				editor = prefs.edit();
				editor.putLong("key_showtime_sync_sec", 0);
				editor.commit();
				
				syncCheckBox.setSummary("");
			}
		} 
		else if (preference.getKey().equals("key_battery_optimization"))
		{
			// Always rejected, so the checkbox changes only through the exemption check in
			// onCreate and onResume after the system screen.
			requestBatteryOptimization();
			return false;
		} 
		else if(preference.getKey().equals("key_showtime_icon_on"))
		{
			if((boolean)newValue && !(isNotificationEnabled(this)))
			{
				showNotificationPermissionDialog(this);
				return false;
			}
			
			// Writes the inverse of the stored value, which equals newValue, so the framework's
			// own persist after return true agrees with it.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("key_showtime_icon_on", !prefs.getBoolean("key_showtime_icon_on", false));
			editor.commit();
		} 
		else if(preference.getKey().equals("key_showtime_show_24hour"))
		{
			if ((boolean)newValue) showAmPmCheckBox.setEnabled(false);
		    else showAmPmCheckBox.setEnabled(true);
		} 
		else if(preference.getKey().equals("key_showtime_text_drag_on"))
		{
			// Turning drag on saves the current gravity and forces option 4. Turning it off
			// restores the saved one. In both cases the offsets are cleared with resetToZero.
			boolean newState = (boolean)newValue;
	        if (newState) 
	        {
	            saveTextGravity();
	        } 
	        else 
	        {
	            restoreTextGravity();
	        }
	        setPositionControlsEnabled(newState, true);
		} 
		else if(preference.getKey().equals("key_showtime_text_pos_on"))
		{
			textPosXProgress.setProgressValue(0);
			textPosYProgress.setProgressValue(0);
		} 
		else if (preference.getKey().equals("key_showtime_shake_on"))
		{
			// Unlike the main switch, no permission page is opened; without the overlay permission
			// the change is simply rejected. Turning off stops the service only when every other
			// overlay feature is stored as off.
			if ((boolean)newValue)
			{
				if(Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(this)) 
				{
					if(ShowTimeService.running == false)
					{
						if (Build.VERSION.SDK_INT >= 26) startForegroundService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
						else startService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
					}
				}
				else
				{
					return false;
				}
			}
			else
			{		
				if((prefs.getBoolean("key_showtime_fullscreen_on", false) == false && 
						prefs.getBoolean("key_showtime_on", false) == false && 
						prefs.getBoolean("key_showtime_switch_on", false) == false && 
						prefs.getBoolean("key_showtime_app_list_on", false) == false)) 
							stopService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
			}
		} 
		else if (preference.getKey().equals("key_showtime_fullscreen_on"))
		{
			if ((boolean)newValue)
			{
				if(Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(this)) 
				{
					if(ShowTimeService.running == false)
					{
						if (Build.VERSION.SDK_INT >= 26) startForegroundService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
						else startService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
					}
				}
				else
				{
					return false;
				}
			}
			else
			{		
				if((prefs.getBoolean("key_showtime_shake_on", false) == false && 
						prefs.getBoolean("key_showtime_on", false) == false && 
						prefs.getBoolean("key_showtime_switch_on", false) == false && 
						prefs.getBoolean("key_showtime_app_list_on", false) == false)) 
							stopService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
			}
		}
		else if(preference.getKey().equals("key_showtime_text_gravity")) 
		{
			// A new anchor makes the old slider offsets meaningless, so both are zeroed.
			int pos = Integer.parseInt(newValue.toString());
			gravityPref.setSummary(textPositionOptions[pos]);
			textPosXProgress.setProgressValue(0);
			textPosYProgress.setProgressValue(0);
		} 
		else if(preference.getKey().equals("key_showtime_text_rotation")) 
		{
			int pos = Integer.parseInt(newValue.toString());
			rotationPref.setSummary(textRotationOptions[pos]);
		} 
		else if(preference.getKey().equals("key_showtime_text_font")) 
		{
			int pos = Integer.parseInt(newValue.toString());
			fontPref.setSummary(textFontOptions[pos]);
		} 
		else if(preference.getKey().equals("key_showtime_temperature_on")) 
		{
			int pos = Integer.parseInt(newValue.toString());
			temperaturePref.setSummary(temperatureOptions[pos]);
			// Remembers the last non-zero temperature option in "key_showtime_temperature_prev".
			// Choosing option 0 keeps the previous value.
			if(pos > 0)
			{
				editor = prefs.edit();
				editor.putString("key_showtime_temperature_prev", newValue.toString());
				editor.commit();
			}
		}
	    else if(preference.getKey().equals("key_showtime_shake_level")) 
	    {
	    	int pos = Integer.parseInt(newValue.toString());
	    	shakeLevelPref.setSummary(shakeOptions[pos]);
	    } 
	    else if(preference.getKey().equals("key_showtime_theme")) 
		{
	    	// Acts only on a real change: the screen is recreated for the new theme and the
	    	// service is stopped and started again.
	    	int prevTheme = Integer.parseInt(themePref.getValue());
	    	int newTheme = Integer.parseInt(newValue.toString());	
	    	if(prevTheme != newTheme)
	    	{
	    		themePref.setSummary(themeOptions[newTheme]);
	    		recreate();
	    		stopService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
	    		
	    		if (Build.VERSION.SDK_INT >= 26) startForegroundService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
				else startService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
    		}
	    } 
	    else if(preference.getKey().equals("key_showtime_text_color_rainbow")) 
		{
			if ((boolean)newValue) textColorPref.setEnabled(false);
			else textColorPref.setEnabled(true);
		}
		else if (preference.getKey().equals("key_darkmode_on"))
		{
			if ((boolean)newValue) 
			{
				textColorPref.setEnabled(false);
				textColorPref.setSummary(getString(R.string.str_darkmode_running));
			}
			else 
			{
				textColorPref.setEnabled(true);
				textColorPref.setSummary("");
			}
		} 
	    else if(preference.getKey().equals("key_timer_on")) 
	    {
	    	// The end time adds 500 ms of slack. For example, 600 s gives now + 600,500 ms.
	    	// timerSeconds * 1000 is computed in int, which stays exact up to 2,147,483 s.
	    	if ((boolean)newValue)
	    	{
				timerSeconds = prefs.getInt("key_timer_time_sec", 600);
				timerEndMillis = System.currentTimeMillis() + timerSeconds * 1000 + 500;
	    	}
	    	else timerEndMillis = 0;
	    }
	    else if(preference.getKey().equals("key_timer_sound")) 
	    {
	    	try
	    	{
		    	// Fallback order: the new URI, then the stored value (still the old sound, since
		    	// the new value is persisted only after return), then the system default ringtone.
		    	// Any exception blanks the summary.
		    	Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(newValue.toString()));
		    	if(ringtone == null)
		    	{
		    		String defaultValue = prefs.getString("key_timer_sound", "content://settings/system/notification_sound");
		    		ringtone = RingtoneManager.getRingtone(this, Uri.parse(defaultValue));
		    		if(ringtone == null)
		    		{
		    			ringtone = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI);
		    			timerSoundPref.setSummary(ringtone.getTitle(this));
		    		}
		    		else timerSoundPref.setSummary(ringtone.getTitle(this));
		    	}
		    	else timerSoundPref.setSummary(ringtone.getTitle(this));
	    	}
	    	catch (Exception e)
	    	{
				timerSoundPref.setSummary("");
			}
	    } 
	    else if(preference.getKey().equals("key_burn_interval")) 
		{
			int pos = Integer.parseInt(newValue.toString());
			burnIntervalPref.setSummary(burnIntervalOptions[pos]);					
		} 
	    else if(preference.getKey().equals("key_burn_distance")) 
		{
			int pos = Integer.parseInt(newValue.toString());
			burnDistancePref.setSummary(burnDistanceOptions[pos]);					
		} 
	    else if(preference.getKey().equals("config_language_type")) 
		{
			// The language is applied at once, the service restarts to pick it up, and the screen
			// is recreated.
			int pos = Integer.parseInt(newValue.toString());
			languagePref.setSummary(languageOptions[pos]);
			ShowTimeApplication.applyLanguage(this, pos);
			stopService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
			if (Build.VERSION.SDK_INT >= 26) startForegroundService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
			else startService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
    		recreate();
		} 
	    else if (preference.getKey().equals("key_auto_sync_on"))
		{
			// accepted without further action
		} 
		else if (preference.getKey().equals("key_sync_server")) 
		{
			// The last entry opens the custom URL editor; the summary and URL are then set by case
			// 22 of onActivityResult. Other entries are committed here before syncTime runs,
			// because the framework persists newValue only after this method returns.
			int pos = Integer.parseInt(newValue.toString());
			if(pos == syncServerOptions.length - 1)
			{
				openSyncServerEditor();
			}
			else
			{
				syncServerPref.setSummary(syncServerOptions[pos]);
				editor = prefs.edit();
				editor.putString("key_sync_server", newValue.toString());
				editor.commit();
				ShowTimeService.syncTime(this);
			}		
		} 
		else if (preference.getKey().equals("key_showtime_date_on")) 
		{
			// Both the current and the "_prev" date keys are committed before the custom-format
			// editor may open. The last entry shows the edited format when onActivityResult or
			// onResume refreshes the summary.
			int pos = Integer.parseInt(newValue.toString());
			editor = prefs.edit();
			editor.putString("key_showtime_date_prev", newValue.toString());
			editor.putString("key_showtime_date_on", newValue.toString());
			editor.commit();
			
			if(pos == dateOptions.length - 1)
			{
				openDateFormatEditor();
			}
			else datePref.setSummary(dateOptions[pos]);
		} 
		else if (preference.getKey().equals("key_auto_sync_interval")) 
		{
			int pos = Integer.parseInt(newValue.toString());
			syncIntervalPref.setSummary(autoSyncIntervalOptions[pos]);					
		} 
		else if (preference.getKey().equals("key_showtime_time_precision")) 
		{
			int pos = Integer.parseInt(newValue.toString());
			timePrecisionPref.setSummary(timePrecisionOptions[pos]);					
		} 
		else
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Handled keys return true. The timer and pre/post branches show a dialog and then reach the
	 * final return false, like unknown keys.
	 */
	@Override public boolean onPreferenceClick(Preference preference)
	{
		if (preference.getKey().equals("config_etc_email")) 
		{
			sendEmail();
			return true;
		}
		else if (preference.getKey().equals("config_etc_share")) 
		{
			shareApp();
			return true;
		}
		else if (preference.getKey().equals("config_etc_rate")) 
		{
			openStoreLink(this, R.string.str_config_etc_market_url, 
					R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
			return true;
		}
		else if (preference.getKey().equals("config_etc_other")) 
		{
			// Opens one of two Base64-encoded links, chosen by whether the device is in television
			// UI mode. Only ActivityNotFoundException is caught.
			String link;
			UiModeManager uiModeManager = (UiModeManager) this.getSystemService(Context.UI_MODE_SERVICE);
	        if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) 
	        {
				byte[] decoded = Base64.decode("aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", 0);
				link = new String(decoded);
	        }
	        else
	        {
				byte[] decoded = Base64.decode("aHR0cHM6Ly9zdHJhbm5pa21vZHoubWUv", 0);
				link = new String(decoded);
	        }
			
			Uri webpage = Uri.parse(link);
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(webpage);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {this.startActivity(intent);} catch (ActivityNotFoundException e) {}
			return true;
		}
		else if(preference.getKey().equals("key_showtime_memo")) 
		{
	        // Hands the memo label and current text to the editor. Request code 20 returns the new
	        // text to onActivityResult.
	        Intent intent = new Intent(this, ShowTimeMemoActivity.class);
	        intent.putExtra("MEMO_TEXT", getResources().getString(R.string.str_memo));
	        intent.putExtra("MEMO_EDIT", memo);
	        ShowTimeConfigActivity.safeStartActivityForResult(this, intent, 20); 
			return true;
	    }
	    else if(preference.getKey().equals("key_timer_time")) 
	    {
			// The picker dialog takes its theme from the activity at construction, so the picker
			// style is set just before it is built and shown, and the activity style is restored
			// right after. The current seconds are split back into h:m:s, so 3725 opens at
			// 1:02:05.
			if(ShowTimeConfigActivity.theme == 0) this.setTheme(R.style.SampleTheme_Light);
			else if(ShowTimeConfigActivity.theme == 1) this.setTheme(R.style.SampleTheme);
			new ShowTimeTimePickerDialog(this, new ShowTimeTimePickerDialog.OnTimeSetListener() 
			{
		        @Override
		        public void onTimeSet(ShowTimeTimePicker view, int hours, int minutes, int seconds)
		        {
		        	// For example, 0 h 10 min 0 s stores 600. The new length applies the next time
		        	// the timer is switched on.
		        	timerSeconds = hours * 3600 + minutes * 60 + seconds;
		            timerTimePref.setSummary(String.format("%02d", hours) + ":" + 
		            		String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
		            editor = prefs.edit();
		            editor.putInt("key_timer_time_sec", timerSeconds);
		            editor.commit();
		        }
		    }, timerSeconds / 3600, (timerSeconds % 3600) / 60, timerSeconds % 60, true).show();
			if(ShowTimeConfigActivity.theme == 0) this.setTheme(R.style.MyWhiteTheme);
			else if(ShowTimeConfigActivity.theme == 1) this.setTheme(R.style.MyBlackTheme);
	    }
        else if(preference.getKey().equals("key_prepost_date")) 
	    {
			// Each pre/post dialog updates the two fields, commits both keys and refreshes the
			// summary. Returning true reports the text as accepted.
			new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_date, preDate, postDate) 
			{
        		@Override
        		public boolean onTextSet(String pre, String post) 
        		{
        			preDate = pre;
        			postDate = post;
        			
        			editor = prefs.edit();
    	    		editor.putString("key_pre_date", preDate);
    	    		editor.putString("key_post_date", postDate);
    	    		editor.commit();
    	    		prePostDatePref.setSummary(preDate + getResources().getString(R.string.str_prepost_date) + postDate);
        			return true;          
        		}
            }.show();
	    }
        else if(preference.getKey().equals("key_prepost_time")) 
	    {
			new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_time, preTime, postTime) 
			{
        		@Override
        		public boolean onTextSet(String pre, String post) 
        		{
        			preTime = pre;
        			postTime = post;
        			
        			editor = prefs.edit();
    	    		editor.putString("key_pre_time", preTime);
    	    		editor.putString("key_post_time", postTime);
    	    		editor.commit();
    	    		prePostTimePref.setSummary(preTime + getResources().getString(R.string.str_prepost_time) + postTime);
        			return true;          
        		}
            }.show();
	    }
        else if(preference.getKey().equals("key_prepost_battery")) 
	    {
			new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_battery, preBattery, postBattery) 
			{
        		@Override
        		public boolean onTextSet(String pre, String post) 
        		{
        			preBattery = pre;
        			postBattery = post;
        			
        			editor = prefs.edit();
    	    		editor.putString("key_pre_battery", preBattery);
    	    		editor.putString("key_post_battery", postBattery);
    	    		editor.commit();
    	    		prePostBatteryPref.setSummary(preBattery + getResources().getString(R.string.str_prepost_battery) + postBattery);
        			return true;          
        		}
            }.show();
	    }
        else if(preference.getKey().equals("key_prepost_temperature")) 
	    {
			new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_temperature, preTemperature, postTemperature) 
			{
        		@Override
        		public boolean onTextSet(String pre, String post) 
        		{
        			preTemperature = pre;
        			postTemperature = post;
        			
        			editor = prefs.edit();
    	    		editor.putString("key_pre_temperature", preTemperature);
    	    		editor.putString("key_post_temperature", postTemperature);
    	    		editor.commit();
    	    		prePostTemperaturePref.setSummary(preTemperature + getResources().getString(R.string.str_prepost_temperature) + postTemperature);
        			return true;          
        		}
            }.show();
	    }
        else if(preference.getKey().equals("key_prepost_plug")) 
	    {
			new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_plug, prePlug, postPlug) 
			{
        		@Override
        		public boolean onTextSet(String pre, String post) 
        		{
        			prePlug = pre;
        			postPlug = post;
        			
        			editor = prefs.edit();
    	    		editor.putString("key_pre_plug", prePlug);
    	    		editor.putString("key_post_plug", postPlug);
    	    		editor.commit();
    	    		prePostPlugPref.setSummary(prePlug + getResources().getString(R.string.str_prepost_plug) + postPlug);
        			return true;          
        		}
            }.show();
	    }
        else if(preference.getKey().equals("key_prepost_network")) 
	    {
			new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_network, preNetwork, postNetwork) 
			{
        		@Override
        		public boolean onTextSet(String pre, String post) 
        		{
        			preNetwork = pre;
        			postNetwork = post;
        			
        			editor = prefs.edit();
    	    		editor.putString("key_pre_network", preNetwork);
    	    		editor.putString("key_post_network", postNetwork);
    	    		editor.commit();
    	    		prePostNetworkPref.setSummary(preNetwork + getResources().getString(R.string.str_prepost_network) + postNetwork);
        			return true;          
        		}
            }.show();
	    }
        else if(preference.getKey().equals("key_prepost_memo")) 
	    {
			new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_memo, preMemo, postMemo) 
			{
        		@Override
        		public boolean onTextSet(String pre, String post) 
        		{
        			preMemo = pre;
        			postMemo = post;
        			
        			editor = prefs.edit();
    	    		editor.putString("key_pre_memo", preMemo);
    	    		editor.putString("key_post_memo", postMemo);
    	    		editor.commit();
    	    		prePostMemoPref.setSummary(preMemo + getResources().getString(R.string.str_prepost_memo) + postMemo);
        			return true;          
        		}
            }.show();
	    }
        else if(preference.getKey().equals("key_prepost_timer")) 
	    {
			new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_timer, preTimer, postTimer) 
			{
        		@Override
        		public boolean onTextSet(String pre, String post) 
        		{
        			preTimer = pre;
        			postTimer = post;
        			
        			editor = prefs.edit();
    	    		editor.putString("key_pre_timer", preTimer);
    	    		editor.putString("key_post_timer", postTimer);
    	    		editor.commit();
    	    		prePostTimerPref.setSummary(preTimer + getResources().getString(R.string.str_prepost_timer) + postTimer);
        			return true;          
        		}
            }.show();
	    }
        else if(preference.getKey().equals("key_prepost_memory")) 
	    {
			new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_memory, preMemory, postMemory) 
			{
        		@Override
        		public boolean onTextSet(String pre, String post) 
        		{
        			preMemory = pre;
        			postMemory = post;
        			
        			editor = prefs.edit();
    	    		editor.putString("key_pre_memory", preMemory);
    	    		editor.putString("key_post_memory", postMemory);
    	    		editor.commit();
    	    		prePostMemoryPref.setSummary(preMemory + getResources().getString(R.string.str_prepost_memory) + postMemory);
        			return true;          
        		}
            }.show();
	    }
        else if(preference.getKey().equals("key_prepost_volume")) 
	    {
			new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_volume, preVolume, postVolume) 
			{
        		@Override
        		public boolean onTextSet(String pre, String post) 
        		{
        			preVolume = pre;
        			postVolume = post;
        			
        			editor = prefs.edit();
    	    		editor.putString("key_pre_volume", preVolume);
    	    		editor.putString("key_post_volume", postVolume);
    	    		editor.commit();
    	    		prePostVolumePref.setSummary(preVolume + getResources().getString(R.string.str_prepost_volume) + postVolume);
        			return true;          
        		}
            }.show();
	    }
        else if(preference.getKey().equals("key_prepost_fps")) 
	    {
			new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_fps, preFps, postFps) 
			{
        		@Override
        		public boolean onTextSet(String pre, String post) 
        		{
        			preFps = pre;
        			postFps = post;
        			
        			editor = prefs.edit();
    	    		editor.putString("key_pre_fps", preFps);
    	    		editor.putString("key_post_fps", postFps);
    	    		editor.commit();
    	    		prePostFpsPref.setSummary(preFps + getResources().getString(R.string.str_prepost_fps) + postFps);
        			return true;          
        		}
            }.show();
	    }
		else if(preference.getKey().equals("key_showtime_reorder")) 
	    {
	        // Request code 1 makes onActivityResult re-read every item toggle after reordering.
	        Intent intent = new Intent(this, ShowTimeDragListActivity.class);
	        safeStartActivityForResult(this, intent, 1); 
			return true;
	    }
        else if(preference.getKey().equals("key_privacy_policy"))
	    {
			try
			{
				// The URL is a string resource. Any launch failure is swallowed.
				String strPrivacyURL = getString(R.string.str_privacy_policy_site);
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strPrivacyURL));
				safeStartActivity(this, myIntent);
			}
			catch(Exception e)
			{
			}
	     			
			return true;
	    }
		
		return false;
	}
	
	/**
	 * A nested PreferenceScreen opens in its own dialog; copying the activity background onto it
	 * keeps the themed look. The base implementation still runs first, and false is returned in
	 * every case.
	 */
	@Override public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		super.onPreferenceTreeClick(preferenceScreen, preference);
		
		if (preference != null) 
		{
			if (preference instanceof PreferenceScreen)
			{
				if(((PreferenceScreen)preference).getDialog() != null)
				{
					((PreferenceScreen)preference).getDialog().getWindow().getDecorView().setBackgroundDrawable( this.getWindow().getDecorView().getBackground().getConstantState().newDrawable() );
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Handles request code 100 from the location flow. On API 29 and above both grants turn SSID
	 * on; below 29 the fine-location grant is enough. Anything less shows the explanation dialog,
	 * whose OK button opens the app's details settings page.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
	    if (requestCode == 100 && grantResults.length > 0) 
	    {
			if(Build.VERSION.SDK_INT >= 29 && grantResults[0] == PackageManager.PERMISSION_GRANTED 
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED)
			{
				ssidCheckBox.setChecked(true);
			}
			else if(Build.VERSION.SDK_INT < 29 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				ssidCheckBox.setChecked(true);
			}
	        else
	        {
	        	// Foreground location alone keeps the option on, but the dialog still asks for more
	        	if(Build.VERSION.SDK_INT >= 29 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        		ssidCheckBox.setChecked(true);
	        	else
	        		ssidCheckBox.setChecked(false);
	        	
	    	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    	    alert.setTitle(getString(R.string.str_showtime_ssid_on));
	    	    String strMessage = getString(R.string.str_grant_location_permission) + "\n";
	    	    if(Build.VERSION.SDK_INT >= 29)
	    	    {
		    	    strMessage += getString(R.string.str_grant_location_permission_using_app) + "\n"
		    	    		+ getString(R.string.str_grant_location_permission_always);
	    	    }

	    	    alert.setMessage(strMessage);
	    	    alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() 
	    	    {
	    	        @Override
	    	        public void onClick(DialogInterface dialog, int which) 
	    	        {
	    	        	Intent i = new Intent();
	    	        	i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	    	        	i.setData(Uri.fromParts("package", "wan.util.showtime", null));
	    	        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	        	
	    	        	safeStartActivity(ShowTimeConfigActivity.this, i);
	    	        }
	    	    }).show();
	        }
	    }
	}
	
	/**
	 * Runs after onCreate and after every return from a sub-screen. The date summary is refreshed
	 * because the custom-format editor may have changed it.
	 */
	@Override public void onResume() 
	{
		super.onResume();
		
		int position = Integer.parseInt(datePref.getValue());
		if(position == dateOptions.length - 1)
			datePref.setSummary(dateFormat = prefs.getString("key_date_format", 
					getString(R.string.str_date_format_default)));
		else datePref.setSummary(dateOptions[position]);
		
		// Bumps and persists the run counter before the modulo checks below read runCount.
		countRun(this);
		if (Build.VERSION.SDK_INT >= 23){
			PowerManager pm = (PowerManager) (getApplicationContext().getSystemService(Context.POWER_SERVICE));
			if (pm.isIgnoringBatteryOptimizations(getPackageName())){
				batteryOptimizationCheckBox.setChecked(true);
			}
			else{
				batteryOptimizationCheckBox.setChecked(false);
			}
		}
		
		// Brings the main and icon checkboxes in line with the stored values, which code outside
		// this screen can also change. Each is only set when it differs.
		if(prefs.getBoolean("key_showtime_on", false) == true)
		{
			if(showTimeCheckBox.isChecked() == false) showTimeCheckBox.setChecked(true);
		}
		else
		{
			if(showTimeCheckBox.isChecked() == true) showTimeCheckBox.setChecked(false);
		}
		
		if(prefs.getBoolean("key_showtime_icon_on", false) == true)
		{
			if(iconCheckBox.isChecked() == false) iconCheckBox.setChecked(true);
		}
		else
		{
			if(iconCheckBox.isChecked() == true) iconCheckBox.setChecked(false);
		}

		// The count is updated by countRun just above. Every 30th resume while offline it drops by
		// 10, for example from 30 to 20, so this check hits again 10 resumes later. Counts of 10
		// or less are not reduced. Online, the rate dialog shows until the user has rated.
		if(runCount % runCheckInterval == 0)
		{
			if(!isNetworkConnected()) 
			{
				if (runCount > runDecrement) runCount -= runDecrement;					
				editor = prefs.edit();
				editor.putInt("RUN", runCount);
				editor.commit();
			}
			else if(!prefs.getBoolean("RATING_DONE", false)) showRateDialog();
		}	
		
		if (Build.VERSION.SDK_INT >= 23)
		{
			// Both checks can hit on the same resume: a count of 150 is a multiple of 30 and of
			// 50. Failures while opening the exemption request are ignored.
			if (runCount % batteryCheckInterval == 0)
			{
				PowerManager pm = (PowerManager) (getApplicationContext().getSystemService(Context.POWER_SERVICE));
				if (pm.isIgnoringBatteryOptimizations(getPackageName()) == false)
				{
					try {requestIgnoreBatteryOptimization();} catch (Exception e) {}
				}
			}
		}
	}
	
	/**
	 * Opens the system prompt that asks to exempt this package from battery optimization; requires
	 * API 23.
	 */
	public void requestIgnoreBatteryOptimization()
	{
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		safeStartActivity(ShowTimeConfigActivity.this, intent);
	}
	
	/**
	 * The Holo Light theme is used on API 23 and above. The settings button opens the app's
	 * notification settings, and the second button reuses the rate dialog's "later" label and only
	 * closes.
	 */
	public void showNotificationPermissionDialog(Context context)
	{
	    // Create an AlertDialog to ask the user for permission to display notifications
	    AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= 23) builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		else builder = new AlertDialog.Builder(context);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override public void onCancel(DialogInterface dialog) 
			{
				// do nothing
			}
		});
		
	    builder.setTitle(context.getString(R.string.str_notification_permission_setting));
	    builder.setMessage(context.getString(R.string.str_notification_permission_message));
	    builder.setNegativeButton(context.getString(R.string.str_notification_permission_setting), new DialogInterface.OnClickListener() 
	    {
	    	public void onClick(DialogInterface dialog, int which) 
	    	{
	    		openNotificationSettings(context);
	    	}
	    });
	    builder.setPositiveButton(context.getString(R.string.str_rate_later), new DialogInterface.OnClickListener() 
	    {
	      public void onClick(DialogInterface dialog, int which) 
	      {
	        dialog.cancel();
	      }
	    });
	    builder.show();	 
	}
	
	/**
	 * Does nothing when notifications are already on. API 26 and above pass the package through
	 * the platform extra; older versions use string "app_package" and "app_uid" extras with the
	 * same action.
	 */
	public void openNotificationSettings(Context context)
	{
		boolean enabled = isNotificationEnabled(context);	
		if (!enabled)
		{
			Intent intent = new Intent();
			
			if (Build.VERSION.SDK_INT >= 26) 
			{
				intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
			} 
			else
			{
				intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		        intent.putExtra("app_package", context.getPackageName());
		        intent.putExtra("app_uid", context.getApplicationInfo().uid);
			}
			safeStartActivity(context, intent);
		}
	}
	
	/**
	 * Falls back to gravity "1" when nothing was saved, and its summary comes from that index.
	 */
	public void restoreTextGravity() 
	{
	    String savedGravity = prefs.getString("saved_text_gravity", "1");
	    gravityPref.setValue(savedGravity);
	    gravityPref.setSummary(textPositionOptions[Integer.parseInt(savedGravity)]);
	}
	
	/**
	 * The current value must be saved before the forced "4" overwrites it, or turning drag off
	 * would restore 4.
	 */
	public void saveTextGravity() 
	{
	    editor = prefs.edit();
	    editor.putString("saved_text_gravity", gravityPref.getValue());
	    editor.commit();
	    gravityPref.setValue("4");
	    gravityPref.setSummary(textPositionOptions[4]);
	}
	
	/**
	 * The SSID checkbox is cleared first, so the user must turn it on again after enabling
	 * location.
	 */
	public void showGpsDialog()
	{
	    ssidCheckBox.setChecked(false);
	    
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    alert.setTitle(getString(R.string.str_showtime_ssid_on));
	    alert.setMessage(getString(R.string.str_turn_on_gps_setting));
	    alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() 
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	// Opens the location settings page
	        	safeStartActivity(ShowTimeConfigActivity.this, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	        }
	    });
	    alert.show();
	}
}
