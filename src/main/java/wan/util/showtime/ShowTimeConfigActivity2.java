/*
 * Runs the second settings panel for an on-screen clock overlay. It inflates R.xml.config2, binds
 * each preference by key, fills list summaries from string arrays and listens to nearly every
 * entry. Edits pass through onPreferenceChange and onPreferenceClick, which write
 * SharedPreferences, refresh summaries, and start or stop ShowTimeService2 while any overlay,
 * fullscreen, shake, switch or app-list flag is on. Sub-screens and permission prompts report back
 * through onActivityResult, keyed by request code, and through onRequestPermissionsResult with
 * code 100. UpdateCheckThread scrapes the store page off the main thread and posts to a Handler,
 * while onResume counts runs under "RUN" to pace rate and battery-optimization prompts.
 */
package wan.util.showtime;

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
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.util.Base64;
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

public class ShowTimeConfigActivity2 extends PreferenceActivity  implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    /**
     * Each ListPreference stores its choice as an index string. The code parses it with
     * Integer.parseInt and looks up the label in the matching options array. For example, gravity
     * value "4" shows positionOptions[4] as its summary, so every stored value must be a valid
     * index into its array.
     */
    ListPreference gravityPref, rotationPref, fontPref, temperaturePref, datePref, shakeLevelPref, themePref, burnIntervalPref, burnDistancePref,
            syncServerPref, autoSyncIntervalPref, timePrecisionPref, languagePref;
    /**
     * Checkbox preferences bound by key in onCreate. batteryOptPref is bound only on API 23 and
     * above, and onResume reads it under the same version check. Below that level the entry is
     * removed from the screen and the field stays null.
     */
    CheckBoxPreference fullscreenPref, shakePref, switchPref, rainbowPref, darkModePref, fpsPref,
            batteryOptPref, plugPref, autoSyncPref, textDragPref, statusPref, textPosPref, iconPref, show24HourPref, showAmPmPref,
            ssidPref;

    RingtonePreference timerSoundPref;
    /**
     * Plain preferences that act on a click rather than on a stored value; each is routed by key
     * through onPreferenceClick.
     */
    Preference timerTimePref, reorderPref, ratePref, otherPref, emailPref, sharePref, memoPref, privacyPref;
    /**
     * Entries that open a PrePostTextDialog for one display item. Each summary shows the pre text,
     * the item label and the post text run together.
     */
    Preference prePostDatePref, prePostTimePref, prePostBatteryPref, prePostTemperaturePref, prePostPlugPref, prePostNetworkPref, prePostMemoPref,
            prePostTimerPref, prePostMemoryPref, prePostVolumePref, prePostFpsPref;
    /**
     * Set by startUpdateCheck. The thread writes latestVersion and installedVersion and then posts
     * exactly one Message to handler.
     */
    UpdateCheckThread updateThread;
    /**
     * Created in startUpdateCheck on the calling thread, which is the main thread when called from
     * onCreate, so handleMessage can show a dialog.
     */
    Handler handler;
    /**
     * Offset sliders for the text position; they are zeroed whenever gravity, position mode or
     * drag mode changes.
     */
    ShowTimeProgress posXProgress, posYProgress;
    /**
     * Static, so they keep pointing at the widgets of the most recently created instance of this
     * activity; onCreate reassigns them each time.
     */
    static CheckBoxPreference showOnPref, syncPref, timerPref, appListPref;
    /**
     * Assigned in onCreate from the keys key_showtime_adjust_second2 and
     * key_showtime_adjust_hour2.
     */
    static ShowTimeProgressFloat adjustSecondProgress, adjustHourProgress;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Theme index read from key_showtime_theme. 0 selects the white styles and 1 the black ones,
     * both in onCreate and around the timer picker in onPreferenceClick. Any other value leaves
     * the default theme in place.
     */
    static int themeType;

    /**
     * Label arrays loaded in onCreate and indexed by the stored ListPreference values. In
     * dateOptions and syncServerOptions the last entry stands for a custom choice, whose text
     * comes from a separate preference key.
     */
    String[] positionOptions, rotationOptions, fontOptions, temperatureOptions, autoSyncIntervalOptions,
            dateOptions, shakeOptions, themeOptions, burnIntervalOptions, burnDistanceOptions, syncServerOptions, languageOptions,
            timePrecisionOptions;
    /**
     * Set to this in onCreate right after super.onCreate. Being static, it keeps pointing at the
     * last created instance.
     */
    static Activity currentActivity;
    /**
     * Run-count pacing used by onResume and showRateDialog. A checkpoint falls every 30 runs, an
     * offline checkpoint steps the count back 10, cancelling the rate dialog steps it back 20, and
     * the battery prompt comes every 50 runs. For example, at runCount 60 while offline, 60 % 30
     * is 0, so 50 is stored and the next checkpoint comes 10 runs later.
     */
    static int runInterval = 30, runDecrement = 10, runResetStep = 20, batteryCheckInterval = 50;
    /**
     * Timer length in seconds, loaded from key_timer_time_sec2 with a default of 600, which the
     * summary shows as 00:10:00.
     */
    static int timerSeconds;
    /**
     * Wall-clock end time of the running timer in milliseconds. It is set when the timer box is
     * checked and reset to 0 when the box is cleared.
     */
    static long timerEndMillis;
    int runCount = 1;
    /**
     * Version codes filled in by UpdateCheckThread on its own thread and read by showUpdateDialog
     * after the Handler message arrives.
     */
    int installedVersion = 0;
    int latestVersion = 0;
    /**
     * Sync server address shown as the summary: either a preset from syncServerOptions or the
     * custom URL stored under key_sync_server_url2.
     */
    String syncServerUrl="";
    String dateFormat = "";
    String memoText;
    /**
     * Window allowed for the second back press; see onBackPressed.
     */
    private final long backPressIntervalMillis = 2000;
    private long lastBackPressMillis = 0;
    /**
     * The text color picker is disabled while either the rainbow box or the dark-mode box is
     * checked.
     */
    ShowTimeColorPickerPreference textColorPicker,outlineColorPicker,shadowColorPicker;

    // the stored run counter wraps around at this value
    int maxRunCount = 16777215;
    private Button panelButton1;
    private Button panelButton2;
    /**
     * Text placed before and after each display item. It is loaded in onCreate with per-item
     * defaults, such as "(" and ")" for battery, and replaced when a PrePostTextDialog reports new
     * text.
     */
    String preDate, postDate, preTime, postTime, preBattery, postBattery, preTemperature, postTemperature, prePlug, postPlug,
            preNetwork, postNetwork, preMemo, postMemo, preTimer, postTimer, preMemory, postMemory, preVolume, postVolume, preFps, postFps;

    /**
     * Builds a diagnostics report and opens a mail composer through a mailto URI with an encoded
     * subject and body. If starting that intent throws, it retries with an ACTION_SENDTO intent
     * that carries the same text as extras, wrapped in a chooser.
     */
    private void sendFeedbackEmail() {
        String mailSubj, mailMsg, chooserTitle;
        mailSubj = getResources().getString(R.string.str_config_etc_email_subject);
        mailMsg = getResources().getString(R.string.str_config_etc_email_message);
        chooserTitle = getResources().getString(R.string.str_config_etc_email);

        // Width and height of the default display. The report prints them as height x width, for
        // example 2400 x 1080.
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        String appVersion="", osVersion="Android Version : ", deviceModel="Deivce : ", screenSize="Screen Size : ",appPackage = "";
        String batteryOptimization = "Optimization Setting : ", overlayPermission = "Overlay Setting : ", notificationPermission = "Notification Setting : ", backgroundSetting="Background Setting : ";
        String optResult,layerResult,notiResult, backResult,refRate="N/A";

        // If the package lookup fails, appPackage and appVersion stay empty, so those lines simply
        // drop out of the report.
        PackageInfo pi;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            appPackage = "Package : " + pi.packageName + "\n";
            appVersion = "App Version : " + pi.versionName + "\n";
        }
        catch (PackageManager.NameNotFoundException e) { }

        osVersion += "" + Build.VERSION.RELEASE + "\n";
        deviceModel += "" + Build.MODEL + "\n";
        screenSize += ""+screenHeight+" x "+screenWidth+"\n";


        // Each status line reads DONE or NO when the platform level supports the check, and N/A
        // below it. The levels are API 23 for battery optimization, API 29 for overlay and API 31
        // for notifications.
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if(Build.VERSION.SDK_INT >= 23 ) optResult = (pm.isIgnoringBatteryOptimizations(getPackageName()))?"DONE":"NO";
        else optResult = "N/A";
        batteryOptimization += optResult+"\n";
        if(Build.VERSION.SDK_INT >= 29) layerResult = (Settings.canDrawOverlays(this)) ? "DONE" : "NO";
        else layerResult = "N/A";
        overlayPermission += layerResult+"\n";
        if(Build.VERSION.SDK_INT >= 31) notiResult = (areNotificationsEnabled(this)) ? "DONE" : "NO";
        else notiResult = "N/A";
        notificationPermission += notiResult+"\n";

        // The background setting is DONE only when the stored key_background_setting flag is true
        // and notifications are enabled; an unset flag counts as false.
        if(Build.VERSION.SDK_INT >= 23) backResult = (prefs.getBoolean("key_background_setting", false)&&areNotificationsEnabled(this)) ? "DONE" : "NO";
        else backResult = "N/A";
        backgroundSetting += backResult+"\n";

        try{
            // The refresh rate is cut to an int, so 59.94 Hz prints as 59. Any exception leaves
            // the N/A placeholder.
            double rate = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRefreshRate();
            refRate = String.format("%d", (int)rate);
        }catch(Exception e){}
        String refreshRate = "Refresh Rate : "+refRate+"\n";

        String appName = getResources().getString(R.string.str_app_name);
        String fullSubj = "[" + appName + "] " + mailSubj;
        // Report body: the localized message followed by the status lines, framed by asterisk
        // rows. The fallback path rebuilds the same text.
        String txt= "\n************************\n" + mailMsg + appPackage + appVersion + osVersion + deviceModel + screenSize + batteryOptimization + overlayPermission + notificationPermission + backgroundSetting+refreshRate + "************************\n";
        // Uri.encode percent-encodes the subject and body, so spaces, brackets and newlines
        // survive inside the mailto query string.
        Uri uri = Uri.parse("mailto:support@mail.example?subject=" + Uri.encode(fullSubj) + "&body=" + Uri.encode(txt));

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);

        // startActivityCompat only checks for a null intent, so a missing mail handler surfaces
        // here as an exception and selects the fallback.
        try {
            startActivityCompat(ShowTimeConfigActivity2.this, emailIntent);
        } catch (Exception e) {
            emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto","support@mail.example", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "["+appName+"] "+mailSubj );
            emailIntent.putExtra(Intent.EXTRA_TEXT, "\n************************\n" + mailMsg + appPackage + appVersion + osVersion + deviceModel + screenSize + batteryOptimization + overlayPermission + notificationPermission + backgroundSetting + refreshRate  + "************************\n");
            startActivityCompat(ShowTimeConfigActivity2.this, Intent.createChooser(emailIntent, chooserTitle));

        }

    }

    /**
     * Shares a plain-text message holding the app name, a store URL and a localized blurb through
     * a chooser. Any exception from starting the chooser is ignored.
     */
    private void shareApp() {
        String shareUrl;
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");


        // ShowTimeService.oneStoreBuild decides which store URL resource goes into the shared
        // text.
        if(ShowTimeService.oneStoreBuild) shareUrl = getResources().getString(R.string.str_config_etc_tstore_url)+"\n";
        else shareUrl = getResources().getString(R.string.str_config_etc_google_url)+"\n";

        String appName = getResources().getString(R.string.str_app_name);
        String shareSubj = getResources().getString(R.string.str_config_etc_share_subject);
        String shareMsg = getResources().getString(R.string.str_config_etc_share_message);
        String chooserTitle = getResources().getString(R.string.str_config_etc_share);

        i.putExtra(Intent.EXTRA_SUBJECT, "["+appName+"] "+ shareSubj);
        i.putExtra(Intent.EXTRA_TEXT, "[" + appName + "]\n" + shareUrl + shareMsg);
        try {
            startActivityCompat(ShowTimeConfigActivity2.this, Intent.createChooser(i, chooserTitle));

        } catch (Exception ex) {

        }
    }

    /**
     * On API 29 and above, both fine and background location must be granted; below 29, fine
     * location alone is enough. requestLocationPermission repeats the same rule.
     */
    private boolean hasLocationPermission() {
        int finePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int backgroundPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        if (Build.VERSION.SDK_INT >= 29) {
            return finePermission == PackageManager.PERMISSION_GRANTED && backgroundPermission == PackageManager.PERMISSION_GRANTED;
        }

        return finePermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests fine and background location together under request code 100, which
     * onRequestPermissionsResult handles. When the rule already counts as granted, an explanation
     * dialog appears first, and the request is sent only after its OK button is pressed.
     */
    private void requestLocationPermission() {
        boolean hasFine = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasBackground = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        boolean granted = true;

        if (Build.VERSION.SDK_INT >= 29) { // android 10(v29)
            granted = hasFine && hasBackground;
        } else {
            granted = hasFine;
        }

        if (granted) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.str_showtime_ssid_on));
            // The message has three lines on API 29 and above, adding the using-app and always
            // texts, and one line below that level.
            builder.setMessage(Build.VERSION.SDK_INT >= 29
                    ? getString(R.string.str_grant_location_permission)+"\n"+getString(R.string.str_grant_location_permission_using_app)+"\n"+getString(R.string.str_grant_location_permission_always)
                    : getString(R.string.str_grant_location_permission)+"\n");
            builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(ShowTimeConfigActivity2.this, new String[]{
                                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                                            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                    100);
                        }
                    }).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    100);
        }

    }


    /**
     * Both helpers return silently on a null intent and otherwise start it directly. Exceptions
     * such as ActivityNotFoundException therefore reach the caller, which is why many call sites
     * wrap them in try blocks.
     */
    public static void startActivityForResultCompat(Activity context, Intent intent, int requestCode) {
        if (intent == null) return;
        context.startActivityForResult(intent, requestCode);
    }

    public static void startActivityCompat(Context context, Intent intent) {
        if (intent == null) return;
        context.startActivity(intent);
    }

    /**
     * Opens the date format editor seeded with the stored format or the default string. The edited
     * text comes back in onActivityResult under request code 21, in the DATE_FORMAT_EDIT extra.
     */
    private void openDateFormatEditor() {
        dateFormat = prefs.getString("key_date_format2", getString(R.string.str_date_format_default));

        Intent i;
        i = new Intent(this, ShowTimeDateFormatActivity.class);
        i.putExtra("DATE_FORMAT_EDIT", dateFormat);
        startActivityForResultCompat(this, i, 21);
    }

    /**
     * Reuses the memo editor with the sync server title and the current syncServerUrl. The result
     * returns under request code 22 and is read from the MEMO_TEXT extra.
     */
    private void openSyncServerEditor() {
        ShowTimeService2.loadSyncServer(this);

        Intent i;
        i = new Intent(this, ShowTimeMemoActivity.class);
        i.putExtra("MEMO_TEXT", getResources().getString(R.string.str_sync_server));
        i.putExtra("MEMO_EDIT", syncServerUrl);
        startActivityForResultCompat(this, i, 22);
    }

    /**
     * Reads RUN with a default of 1, adds one, wraps at maxRunCount and commits synchronously. For
     * example, a stored 16777214 becomes 16777215 % 16777215, which is 0. Afterwards runCount in
     * memory matches the stored value.
     */
    public void incrementRunCount(Context context) {

        runCount = prefs.getInt("RUN", 1);
        runCount = (runCount + 1) % maxRunCount;

        prefsEditor = prefs.edit();
        prefsEditor.putInt("RUN", runCount);
        prefsEditor.commit();
    }

    /**
     * Three-button rating prompt. The rate button opens the store link; later cancels; done
     * cancels and records RATING_DONE, so onResume stops offering the prompt. Both later and done
     * pass through the cancel listener, which also runs on a back press.
     */
    public void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling pushes the next prompt back by runResetStep when the count allows it.
                // For example, runCount 30 becomes 10, and the next checkpoint at 30 arrives after
                // 20 more resumes. A count of 20 or less is kept as is.
                if ((runCount > runResetStep)) {
                    runCount = runCount - runResetStep;
                }
                prefsEditor = prefs.edit();
                prefsEditor.putInt("RUN", runCount);
                prefsEditor.commit();
            }
        });

        builder.setTitle(getResources().getString(R.string.str_rate_title));
        builder.setMessage(getResources().getString(R.string.str_rate_msg));

        builder.setNegativeButton(getResources().getString(R.string.str_rate_stars),
                new AlertDialog.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        openStoreLink(ShowTimeConfigActivity2.this, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);

                    }
                });

        builder.setPositiveButton(getResources().getString(R.string.str_rate_later),
                new AlertDialog.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.setNeutralButton(getResources().getString(R.string.str_rate_done),
                new AlertDialog.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        prefsEditor = prefs.edit();
                        prefsEditor.putBoolean("RATING_DONE", true);
                        prefsEditor.commit();
                    }
                });

        builder.show();
    }

    public void showUpdateDialog() {

        // Shows the installed and store versions as 0.8. followed by each version code, for
        // example 0.8.123 and 0.8.125. The update button opens the store link, later only cancels,
        // and no stores latestVersion under UPDATE_DONE so that version is not offered again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        builder.setTitle(getResources().getString(R.string.str_update_title));
        builder.setMessage(getResources().getString(R.string.str_update_msg) + "\n" +
                getResources().getString(R.string.str_update_device_version) + ": 0.8." + installedVersion + "\n" +
                getResources().getString(R.string.str_update_latest_version) + ": 0.8." + latestVersion);

        builder.setNegativeButton(getResources().getString(R.string.str_update_now),
                new AlertDialog.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        openStoreLink(ShowTimeConfigActivity2.this, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);

                    }
                });

        builder.setPositiveButton(getResources().getString(R.string.str_update_later),
                new AlertDialog.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.setNeutralButton(getResources().getString(R.string.str_update_no),
                new AlertDialog.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("UPDATE_DONE", latestVersion);
                        editor.commit();
                    }
                });

        builder.show();
    }

    /**
     * Opens a store page for rating or updating. In the default build it tries the market URL and,
     * if that start throws, the web URL. When ShowTimeService.oneStoreBuild is set, it instead
     * shows a dialog with one button per store, each running its own fallback chain.
     */
    public void openStoreLink(final Context context, int marketUrl, int googleUrl, int tstoreUrl) {

        if(!ShowTimeService.oneStoreBuild) {

            String url ="";
            url = getResources().getString(marketUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityCompat(ShowTimeConfigActivity2.this, intent);
                // Only a successful start of the market URL adds an extra run; the web fallback
                // does not.
                incrementRunCount(getBaseContext());

            } catch (Exception e) {

                url = getResources().getString(googleUrl);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityCompat(ShowTimeConfigActivity2.this, intent);

                } catch (Exception ex) {

                }
            }

        } else {

            // The context parameter is used only to build this dialog and read its strings. The
            // button handlers read their URL resources through the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.cancel();
                }
            });

            builder.setTitle(context.getResources().getString(R.string.str_select));

            builder.setNegativeButton(context.getResources().getString(R.string.str_google_play),
                    new AlertDialog.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            String url = ShowTimeConfigActivity2.this.getResources().getString(marketUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivityCompat(ShowTimeConfigActivity2.this, intent);
                                dialog.cancel();
                            } catch (Exception e) {

                                url = ShowTimeConfigActivity2.this.getResources().getString(googleUrl);
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                try {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivityCompat(ShowTimeConfigActivity2.this, intent);
                                    dialog.cancel();
                                } catch (Exception ex) {

                                }
                            }
                            // Runs whether or not any start succeeded, so every press of this
                            // button ends with the dialog dismissed.
                            dialog.dismiss();
                        }
                    });

            builder.setPositiveButton(context.getResources().getString(R.string.str_one_store),
                    new AlertDialog.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // The second store button tries tstoreUrl first, then marketUrl, then
                            // googleUrl, moving on only when the previous start throws.
                            String url = ShowTimeConfigActivity2.this.getResources().getString(tstoreUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivityCompat(ShowTimeConfigActivity2.this, intent);
                                dialog.cancel();
                            } catch (Exception e) {

                                url = ShowTimeConfigActivity2.this.getResources().getString(marketUrl);
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                try {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivityCompat(ShowTimeConfigActivity2.this, intent);
                                    dialog.cancel();
                                } catch (Exception ex) {

                                    url = ShowTimeConfigActivity2.this.getResources().getString(googleUrl);
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                                    try {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivityCompat(ShowTimeConfigActivity2.this, intent);
                                        dialog.cancel();
                                    } catch (Exception ex2) {

                                    }
                                }
                            }
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
    }

    /**
     * Drag mode and the fixed-position controls exclude each other. With drag on, the X and Y
     * sliders are zeroed and gravity, position mode, the sliders and the status box are disabled;
     * with drag off, they are all enabled again. positionReset also zeroes the service's drag
     * offsets and their stored copies. onCreate passes false so saved offsets survive a restart,
     * while the drag checkbox passes true.
     */
    public void setTextDragEnabled(boolean drag, boolean positionReset) {
        if (drag) {
            if (positionReset) {
                // Writes the static offsets in ShowTimeService2 before saving them, so the running
                // service and the stored values agree at 0.
                ShowTimeService2.dragOffsetX = 0;
                ShowTimeService2.dragOffsetY = 0;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("savedLayoutParamsforDragX2", ShowTimeService2.dragOffsetX);
                editor.putInt("savedLayoutParamsforDragY2", ShowTimeService2.dragOffsetY);
                editor.commit();
            }

            posXProgress.setProgressValue(0);
            posYProgress.setProgressValue(0);

            gravityPref.setEnabled(false);
            textPosPref.setEnabled(false);

            posXProgress.setEnabled(false);
            posYProgress.setEnabled(false);
            statusPref.setEnabled(false);
        } else {
            gravityPref.setEnabled(true);
            textPosPref.setEnabled(true);

            posXProgress.setEnabled(true);
            posYProgress.setEnabled(true);
            statusPref.setEnabled(true);
        }
    }

    /**
     * Returns true when either the GPS provider or the network provider is enabled. An exception
     * from either query counts that provider as disabled.
     */
    public boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) { }

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {   }


        return gpsEnabled || networkEnabled;
    }

    /**
     * On API 23 and above, while the app is still optimized, asks the system for an exemption for
     * this package. Otherwise, including when the exemption is already in place, it opens the
     * general battery optimization list.
     */
    public void requestBatteryOptimization() {
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if ( (Build.VERSION.SDK_INT >= 23 )&&(!pm.isIgnoringBatteryOptimizations(getPackageName())) ) {
            requestIgnoreBatteryOptimizations();
        } else {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivityCompat(ShowTimeConfigActivity2.this, intent);
        }
    }

    /**
     * Codes 10 and 11 open the overlay permission screen for this package when permission is
     * missing, passing the code on as the request code; onActivityResult has a branch for 11. Code
     * 12 asks for location permission or, when it is already granted, shows the location settings
     * dialog. Other codes do nothing.
     */
    public void requestPermissionsForCode(int code) {
        Intent intent = null;
        switch(code) {
            case 10:
            case 11:
                if ( Build.VERSION.SDK_INT >= 23 ) {
                    if ( !Settings.canDrawOverlays(this) ) {
                        intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        startActivityForResultCompat(ShowTimeConfigActivity2.this, intent, code);

                    }
                }
                break;
            case 12:
                if (!hasLocationPermission()) {
                    requestLocationPermission();

                } else {
                    showGpsSettingsDialog();
                }
                break;
            default:
                break;
        }
    }



    /**
     * Runs on UpdateCheckThread because it does blocking network I/O. It downloads the store page
     * named by str_config_etc_google_url, takes the text after the first marker phrase, and parses
     * the number between the 0.8. prefix and the next '<'. For example, a fragment 0.8.125< yields
     * 125. Any read or parse failure returns 0, which UpdateCheckThread never treats as newer.
     */
    int fetchLatestVersion()
    {
        StringBuilder contentBuilder = new StringBuilder();
        String html;
        int storeVersion = 0;
        String verTextPrefix = "0.8.";

        try {
            URLConnection conn = new URL(getResources().getString(R.string.str_config_etc_google_url)).openConnection();

            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {

                // Lines are joined back with newline characters. A read failure leaves whatever
                // was read so far, possibly nothing.
                for (String line; (line = in.readLine()) != null; ) contentBuilder.append(line + "\n");

            }

        } catch (Exception e) { }

        html = contentBuilder.toString();

        // the store page lists the version after this marker, as "0.8.<code><"
        try{
            // parts[1] is the text after the first marker. With no marker, the index is out of
            // bounds and the catch returns 0.
            String [] parts = html.split("Data can’t be deleted");
            int prefixIndex = parts[1].indexOf(verTextPrefix);
            int prefixLength=verTextPrefix.length();
            int endIndex = parts[1].indexOf("<", prefixIndex+prefixLength);
            String versionText = parts[1].substring(prefixIndex + prefixLength, endIndex);
            // trim drops surrounding whitespace before parsing, so a fragment such as " 125 "
            // still reads as 125.
            storeVersion = Integer.parseInt(versionText.trim());
        }catch(Exception e){
            storeVersion = 0;
        }


        return (storeVersion);
    }

    /**
     * The Handler uses the no-argument constructor, so it binds to the calling thread's Looper;
     * called from onCreate, that is the main thread, where dialogs can be shown. With
     * ShowTimeService.forceUpdateCheck set, every message shows the dialog; otherwise only what ==
     * 1 does.
     */
    public void startUpdateCheck() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if ( ShowTimeService.forceUpdateCheck )
                    showUpdateDialog();
                else {
                    if (msg.what == 1) {
                        try {
                            showUpdateDialog();
                        } catch (Exception ex) {
                        }
                    }
                }

            }
        };

        updateThread = new UpdateCheckThread(handler);
        // Each call starts a new thread; onCreate calls this at most once per activity creation.
        updateThread.start();
    }

    /**
     * Counts only connected mobile or Wi-Fi networks, using the per-type NetworkInfo queries.
     * Other network types and any exception give false.
     */
    public final boolean isNetworkConnected() {
        boolean isConnected = false;
        try {
            Context context = getApplicationContext();
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                isConnected = (((mobile != null) && mobile.isConnected()) || ((wifi != null) && wifi.isConnected()));
            }
        } catch (Exception ex) {
        }

        return isConnected;
    }

    /**
     * Wraps NotificationManagerCompat.areNotificationsEnabled for this package; the context only
     * selects the manager.
     */
    public boolean areNotificationsEnabled(Context context) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        return true;
    }



    /**
     * Results are dispatched by request code: 0 closes on OK, 1 refreshes widgets after
     * reordering, 3 probes usage access, and 11 re-checks overlay permission. Codes 20, 21 and 22
     * store the memo, the date format and the custom sync server. Any other code, such as 2 from
     * the app list, falls through.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle extra;

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case 0:
            if (resultCode != RESULT_OK) break;
            finish();
            break;

        case 1:
            int index;

            // Reloads the stored values into each widget after the reorder screen returns. The two
            // indexed lists also refresh their summaries from the option arrays.
            index = Integer.parseInt(prefs.getString("key_showtime_date_on2", "0"));
            datePref.setValueIndex(index);
            datePref.setSummary(dateOptions[index]);

            ((CheckBoxPreference)findPreference("key_showtime_time_on2")).setChecked(prefs.getBoolean("key_showtime_time_on2", false));
            ((CheckBoxPreference)findPreference("key_showtime_show_second2")).setChecked(prefs.getBoolean("key_showtime_show_second2", false));
            ((CheckBoxPreference)findPreference("key_showtime_show_battery2")).setChecked(prefs.getBoolean("key_showtime_show_battery2", false));

            index = Integer.parseInt(prefs.getString("key_showtime_temperature_on2", "0"));
            temperaturePref.setValueIndex(index);
            temperaturePref.setSummary(temperatureOptions[index]);
            ((CheckBoxPreference)findPreference("key_showtime_plug_on2")).setChecked(prefs.getBoolean("key_showtime_plug_on2", false));
            ((CheckBoxPreference)findPreference("key_showtime_network_on2")).setChecked(prefs.getBoolean("key_showtime_network_on2", false));

            ((CheckBoxPreference)findPreference("key_showtime_memo_on2")).setChecked(prefs.getBoolean("key_showtime_memo_on2", false));
            ((CheckBoxPreference)findPreference("key_timer_on2")).setChecked(prefs.getBoolean("key_timer_on2", false));

            ((CheckBoxPreference)findPreference("key_showtime_memory_on2")).setChecked(prefs.getBoolean("key_showtime_memory_on2", false));
            ((CheckBoxPreference)findPreference("key_showtime_volume_on2")).setChecked(prefs.getBoolean("key_showtime_volume_on2", false));
            ((CheckBoxPreference)findPreference("key_showtime_fps_on2")).setChecked(prefs.getBoolean("key_showtime_fps_on2", false));
            break;

        case 3:
            // Probes usage access by asking for daily stats over the last 1000*1000 ms, about 16.7
            // minutes; a non-empty list counts as granted. The app-list checkbox reads the flag
            // written here before opening ShowTimeAppListActivity.
            UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,  time - 1000*1000, time);
            if (appList != null && appList.size() > 0) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("key_showtime_usage_access2", true);
                editor.commit();
            }
            else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("key_showtime_usage_access2", false);
                editor.commit();
            }
            break;

            // Reads canDrawOverlays directly instead of relying on resultCode. Without permission,
            // it shows a toast and turns the overlay flag and checkbox off. With permission and
            // the flag still off, it turns both on and starts ShowTimeService2 if it is not
            // running.
            case 11: if(Build.VERSION.SDK_INT >= 23) {
                    if (!Settings.canDrawOverlays(this)) {
                        Toast.makeText(this, getResources().getString(R.string.str_overlay_permission), Toast.LENGTH_LONG).show();

                        if (prefs.getBoolean("key_showtime_on2", false)) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("key_showtime_on2", false);
                            editor.commit();
                            if (showOnPref.isChecked()) showOnPref.setChecked(false);
                        }
                    } else if (!prefs.getBoolean("key_showtime_on2", false)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("key_showtime_on2", true);
                        editor.commit();
                        if (!showOnPref.isChecked()) showOnPref.setChecked(true);

                        if (!ShowTimeService2.running) {
                            // From API 26 the service is started with startForegroundService,
                            // otherwise with startService; the same pattern recurs wherever the
                            // service is launched.
                            if (Build.VERSION.SDK_INT >= 26) {
                                startForegroundService(new Intent(this, ShowTimeService2.class));
                            } else {
                                startService(new Intent(this, ShowTimeService2.class));
                            }

                            ShowTimeService2.updateWidget(this, true);
                        }
                    }
                }

            break;
        case 20:
            // Memo editor result: the MEMO_TEXT extra is stored under key_showtime_memo2 and shown
            // as the summary. A cancelled result changes nothing.
            if ( resultCode == RESULT_OK  ) {
                extra = data.getExtras();
                memoText = extra.getString("MEMO_TEXT");
                prefsEditor = prefs.edit();
                prefsEditor.putString("key_showtime_memo2", memoText);
                prefsEditor.commit();

                memoPref.setSummary(memoText);
            }
            break;
        case 21:
            if( resultCode == RESULT_OK  ) {
                extra = data.getExtras();
                // The edited pattern is stored under key_date_format2 and shown as the date
                // summary. onCreate and onResume read it back whenever the last date option is
                // selected.
                dateFormat = extra.getString("DATE_FORMAT_EDIT");
                prefsEditor = prefs.edit();
                prefsEditor.putString("key_date_format2", dateFormat);
                prefsEditor.commit();

                datePref.setSummary(dateFormat);
            }
            break;
        case 22:
            if( resultCode == RESULT_OK  ) {
                extra = data.getExtras();
                // The custom URL arrives in MEMO_TEXT because the memo editor is reused. It is
                // stored under key_sync_server_url2, and time sync is restarted so it takes
                // effect.
                syncServerUrl = extra.getString("MEMO_TEXT");
                prefsEditor = prefs.edit();
                prefsEditor.putString("key_sync_server_url2", syncServerUrl);
                prefsEditor.commit();

                syncServerPref.setSummary(syncServerUrl);

                ShowTimeService2.startTimeSync(this);
            }
            break;
        }

    }

    /**
     * Two presses within backPressIntervalMillis are needed to close. For example, presses at
     * 10000 ms and 11500 ms are 1500 ms apart, which closes. A second press at 12500 ms is 2500 ms
     * apart, so a toast appears and 12500 becomes the new baseline. A negative gap, caused by a
     * clock set back, also counts as a first press.
     */
    @Override
    public void onBackPressed() {

        long currentBackPressedTime = System.currentTimeMillis();

        if ((0 <= currentBackPressedTime - lastBackPressMillis) && (backPressIntervalMillis >= (currentBackPressedTime - lastBackPressMillis))) {
            super.onBackPressed();
        } else {
            lastBackPressMillis = currentBackPressedTime;
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.str_press_back_to_close), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Theme and language are applied before super.onCreate and setContentView, so the views
     * inflated afterwards use them. addPreferencesFromResource must run before any findPreference
     * call, and the ListPreference summaries must come after the option arrays are loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // The stored theme is a string index parsed as an int, default "0"; the switch below
        // handles only 0 and 1.
        themeType = Integer.parseInt(prefs.getString("key_showtime_theme", "0"));

        // Language index from config_language_type, default "0", passed to
        // ShowTimeApplication.applyLanguage.
        int languageType = Integer.parseInt(prefs.getString("config_language_type", "0"));
        ShowTimeApplication.applyLanguage(this, languageType);

        switch (themeType) {
            case 0:
                setTheme(R.style.MyWhiteTheme);

                break;
            case 1:
                setTheme(R.style.MyBlackTheme);

                break;
        }

        super.onCreate(savedInstanceState);

        currentActivity = this;

        setContentView(R.layout.showtime_config);

        // Inflates the preference hierarchy; every findPreference lookup below relies on these
        // keys existing in R.xml.config2.
        addPreferencesFromResource(R.xml.config2);

        RelativeLayout relativeLayoutAds = findViewById(R.id.RelativeLayoutAds);
        // The ads container from the layout is hidden on this panel.
        relativeLayoutAds.setVisibility(View.GONE);

        showOnPref = (CheckBoxPreference) findPreference("key_showtime_on2");
        showOnPref.setOnPreferenceChangeListener(this);

        fullscreenPref = (CheckBoxPreference) findPreference("key_showtime_fullscreen_on2");
        fullscreenPref.setOnPreferenceChangeListener(this);

        shakePref = (CheckBoxPreference) findPreference("key_showtime_shake_on2");
        shakePref.setOnPreferenceChangeListener(this);
        show24HourPref = (CheckBoxPreference) findPreference("key_showtime_show_24hour2");
        show24HourPref.setOnPreferenceChangeListener(this);
        showAmPmPref = (CheckBoxPreference) findPreference("key_showtime_show_ampm2");
        // AM/PM has no meaning in 24-hour mode, so it is disabled here and in onPreferenceChange.
        if(show24HourPref.isChecked()) showAmPmPref.setEnabled(false);

        timerPref = (CheckBoxPreference) findPreference("key_timer_on2");
        timerPref.setOnPreferenceChangeListener(this);
        timerTimePref = findPreference("key_timer_time2");
        timerTimePref.setOnPreferenceClickListener(this);
        // The timer length is stored under key_timer_time_sec2, separate from the key_timer_time2
        // key used for clicks.
        timerSeconds = prefs.getInt("key_timer_time_sec2", 600);
        // Splits the seconds into hours, minutes and seconds with two-digit padding: 3725 gives
        // 01:02:05, and the default 600 gives 00:10:00.
        timerTimePref.setSummary(String.format("%02d", timerSeconds/3600)+":"+String.format("%02d", (timerSeconds%3600)/60)+":"+String.format("%02d", (timerSeconds%60)));


        switchPref = (CheckBoxPreference) findPreference("key_showtime_switch_on");
        switchPref.setOnPreferenceChangeListener(this);
        appListPref = (CheckBoxPreference) findPreference("key_showtime_app_list_on2");
        appListPref.setOnPreferenceChangeListener(this);

        ssidPref = (CheckBoxPreference) findPreference("key_showtime_ssid_on2");
        ssidPref.setOnPreferenceChangeListener(this);

        // The SSID summary explains the location permission needed: three lines on API 29 and
        // above, one line on 27 and 28, and none below.
        if (Build.VERSION.SDK_INT >= 29) {
            ssidPref.setSummary(getString(R.string.str_grant_location_permission)+"\n"+getString(R.string.str_grant_location_permission_using_app)+"\n"+getString(R.string.str_grant_location_permission_always) );
        }else if(Build.VERSION.SDK_INT >= 27) {
            ssidPref.setSummary(getString(R.string.str_grant_location_permission));
        }



        fpsPref = (CheckBoxPreference)findPreference("key_showtime_fps_on2");
        fpsPref.setOnPreferenceChangeListener(this);

        textColorPicker = (ShowTimeColorPickerPreference)findPreference("key_showtime_text_color2");
        outlineColorPicker = (ShowTimeColorPickerPreference)findPreference("key_showtime_text_outline_color2");
        shadowColorPicker = (ShowTimeColorPickerPreference)findPreference("key_showtime_text_shadow_color2");

        rainbowPref = (CheckBoxPreference)findPreference("key_showtime_text_color_rainbow2");
        rainbowPref.setOnPreferenceChangeListener(this);
        // Dark mode is checked after rainbow, so with both on, the picker is disabled and carries
        // the dark-mode summary.
        if ( rainbowPref.isChecked()) {
            textColorPicker.setEnabled(false);
        }
        darkModePref = (CheckBoxPreference)findPreference("key_darkmode_on2");
        darkModePref.setOnPreferenceChangeListener(this);
        if ( darkModePref.isChecked()) {
            textColorPicker.setEnabled(false);
            textColorPicker.setSummary(getString(R.string.str_darkmode_running));
        }

        emailPref = findPreference("config_etc_email");
        emailPref.setOnPreferenceClickListener(this);
        sharePref = findPreference("config_etc_share");
        sharePref.setOnPreferenceClickListener(this);
        ratePref = findPreference("config_etc_rate");
        ratePref.setOnPreferenceClickListener(this);
        otherPref = findPreference("config_etc_other");
        otherPref.setOnPreferenceClickListener(this);


        autoSyncPref = (CheckBoxPreference) findPreference("key_auto_sync_on2");
        autoSyncPref.setOnPreferenceChangeListener(this);

        gravityPref = (ListPreference) findPreference("key_showtime_text_gravity2");
        rotationPref = (ListPreference) findPreference("key_showtime_text_rotation2");
        fontPref = (ListPreference) findPreference("key_showtime_text_font2");
        temperaturePref = (ListPreference) findPreference("key_showtime_temperature_on2");

        datePref = (ListPreference) findPreference("key_showtime_date_on2");
        timerSoundPref = (RingtonePreference) findPreference("key_timer_sound2");
        languagePref = (ListPreference) findPreference("config_language_type");

        syncPref = (CheckBoxPreference) findPreference("key_showtime_sync_on2");
        syncPref.setOnPreferenceChangeListener(this);

        // When the sync box is already checked, time sync starts each time this screen is created.
        if(syncPref.isChecked()){
            ShowTimeService2.startTimeSync(this);
        }


        shakeLevelPref = (ListPreference) findPreference("key_showtime_shake_level2");
        themePref = (ListPreference) findPreference("key_showtime_theme");
        burnIntervalPref = (ListPreference) findPreference("key_burn_interval2");
        burnDistancePref = (ListPreference) findPreference("key_burn_distance2");


        syncServerPref = (ListPreference) findPreference("key_sync_server2");
        autoSyncIntervalPref = (ListPreference) findPreference("key_auto_sync_interval2");
        timePrecisionPref = (ListPreference) findPreference("key_showtime_time_precision2");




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
        autoSyncIntervalPref.setOnPreferenceChangeListener(this);
        timePrecisionPref.setOnPreferenceChangeListener(this);

        positionOptions = getResources().getStringArray(R.array.str_array_text_position_options);
        rotationOptions = getResources().getStringArray(R.array.str_array_text_rotation_options);
        fontOptions = getResources().getStringArray(R.array.str_array_text_font_options);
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

        // Summaries come from parsing each stored value as an index, so each stored value must be
        // a valid index string for its array.
        gravityPref.setSummary(positionOptions[Integer.parseInt(gravityPref.getValue())]);

        rotationPref.setSummary(rotationOptions[Integer.parseInt(rotationPref.getValue())]);
        fontPref.setSummary(fontOptions[Integer.parseInt(fontPref.getValue())]);
        temperaturePref.setSummary(temperatureOptions[Integer.parseInt(temperaturePref.getValue())]);
        shakeLevelPref.setSummary(shakeOptions[Integer.parseInt(shakeLevelPref.getValue())]);
        themePref.setSummary(themeOptions[Integer.parseInt(themePref.getValue())]);
        burnIntervalPref.setSummary(burnIntervalOptions[Integer.parseInt(burnIntervalPref.getValue())]);
        burnDistancePref.setSummary(burnDistanceOptions[Integer.parseInt(burnDistancePref.getValue())]);
        // The last sync server option means custom. The address then comes from
        // key_sync_server_url2, falling back to the first option. With four options, a stored "3"
        // selects custom, while "1" shows syncServerOptions[1].
        if(Integer.parseInt(syncServerPref.getValue()) == (syncServerOptions.length-1)){
           syncServerUrl = prefs.getString("key_sync_server_url2", syncServerOptions[0]);
        } else {
            syncServerUrl = syncServerOptions[Integer.parseInt(syncServerPref.getValue())];
        }
        syncServerPref.setSummary(syncServerUrl);

        // Dates follow the same rule: the last option shows the custom pattern from
        // key_date_format2 instead of a fixed label.
        if(Integer.parseInt(datePref.getValue()) == (dateOptions.length-1)){
            dateFormat = prefs.getString("key_date_format2", getString(R.string.str_date_format_default));
            datePref.setSummary(dateFormat);
        }else {
            datePref.setSummary(dateOptions[Integer.parseInt(datePref.getValue())]);
        }


        autoSyncIntervalPref.setSummary(autoSyncIntervalOptions[Integer.parseInt(autoSyncIntervalPref.getValue())]);

        timePrecisionPref.setSummary(timePrecisionOptions[Integer.parseInt(timePrecisionPref.getValue())]);
        // The language summary is wrapped in try, so an unset or out-of-range value leaves the
        // summary unchanged.
        try {
            languagePref.setSummary(languageOptions[Integer.parseInt(languagePref.getValue())]);
        }catch (Exception e){}

        // The timer sound summary is filled only when key_timer_sound_on2 is set. The title comes
        // from the stored URI, which defaults to the notification sound setting, or from the
        // default ringtone when that URI yields no Ringtone. Any exception blanks the summary.
        if ( prefs.getBoolean("key_timer_sound_on2", false) ) {
            String endSound = prefs.getString("key_timer_sound2", "content://settings/system/notification_sound");
            try {
                Ringtone ring = RingtoneManager.getRingtone(this, Uri.parse(endSound));
                if (ring == null) {
                    Ringtone defaultRing = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI);
                    timerSoundPref.setSummary(defaultRing.getTitle(this));
                } else {
                    timerSoundPref.setSummary(ring.getTitle(this));
                }
            }catch (Exception e){
                timerSoundPref.setSummary("");
            }
        }



        memoPref = findPreference("key_showtime_memo2");
        memoPref.setOnPreferenceClickListener(this);
        memoText = prefs.getString("key_showtime_memo2", getResources().getString(R.string.str_memo));
        memoPref.setSummary(memoText);

        textDragPref = (CheckBoxPreference) findPreference("key_showtime_text_drag_on2");
        textDragPref.setOnPreferenceChangeListener(this);
        statusPref = (CheckBoxPreference) findPreference("key_showtime_status_on2");

        textPosPref = (CheckBoxPreference) findPreference("key_showtime_text_pos_on2");
        textPosPref.setOnPreferenceChangeListener(this);

        posXProgress = (ShowTimeProgress)findPreference("key_showtime_text_pos_x2");
        posYProgress = (ShowTimeProgress)findPreference("key_showtime_text_pos_y2");

        adjustSecondProgress = (ShowTimeProgressFloat)findPreference("key_showtime_adjust_second2");
        adjustHourProgress = (ShowTimeProgressFloat)findPreference("key_showtime_adjust_hour2");


        // Without an accelerometer, the shake entries are removed from the background-service
        // category. The locals shadow the fields, which still hold the removed preferences with
        // their listeners.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
            PreferenceCategory category = (PreferenceCategory) findPreference("config_background_service");
            CheckBoxPreference shakePref = (CheckBoxPreference) findPreference("key_showtime_shake_on2");
            ListPreference shakeLevelPref = (ListPreference) findPreference("key_showtime_shake_level2");
            category.removePreference(shakePref);
            category.removePreference(shakeLevelPref);
        }



        // Below API 23 the battery optimization entry is removed, since
        // isIgnoringBatteryOptimizations needs API 23.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("key_config_top_screen");
            CheckBoxPreference batteryPref =
                    (CheckBoxPreference) findPreference("key_battery_optimization");
            preferenceScreen.removePreference(batteryPref);
        } else {
            batteryOptPref = (CheckBoxPreference) findPreference("key_battery_optimization");
            batteryOptPref.setOnPreferenceChangeListener(this);
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            // The box mirrors the live system exemption rather than a stored value. onResume
            // repeats this check, so returning from settings updates it.
            if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                batteryOptPref.setChecked(true);
            } else {
                batteryOptPref.setChecked(false);
            }
        }

        iconPref = (CheckBoxPreference)findPreference("key_showtime_icon_on");
        iconPref.setOnPreferenceChangeListener(this);

            prePostDatePref = findPreference("key_prepost_date2");
            prePostDatePref.setOnPreferenceClickListener(this);
            // Each pre/post pair below follows the same pattern: load both texts with their
            // defaults and show pre + item label + post as the summary, for example "(" + label +
            // ")" for battery.
            preDate = prefs.getString("key_pre_date2","" );
            postDate = prefs.getString("key_post_date2","" );
            prePostDatePref.setSummary(preDate + getResources().getString(R.string.str_prepost_date) + postDate);

            prePostTimePref = findPreference("key_prepost_time2");
            prePostTimePref.setOnPreferenceClickListener(this);
            preTime = prefs.getString("key_pre_time2","" );
            postTime = prefs.getString("key_post_time2","" );
            prePostTimePref.setSummary(preTime + getResources().getString(R.string.str_prepost_time) + postTime);

            prePostBatteryPref = findPreference("key_prepost_battery2");
            prePostBatteryPref.setOnPreferenceClickListener(this);
            preBattery = prefs.getString("key_pre_battery2","(" );
            postBattery = prefs.getString("key_post_battery2",")" );
            prePostBatteryPref.setSummary(preBattery + getResources().getString(R.string.str_prepost_battery) + postBattery);

            prePostTemperaturePref = findPreference("key_prepost_temperature2");
            prePostTemperaturePref.setOnPreferenceClickListener(this);
            preTemperature = prefs.getString("key_pre_temperature2","[" );
            postTemperature = prefs.getString("key_post_temperature2","]" );
            prePostTemperaturePref.setSummary(preTemperature + getResources().getString(R.string.str_prepost_temperature) + postTemperature);

            prePostPlugPref = findPreference("key_prepost_plug2");
            prePostPlugPref.setOnPreferenceClickListener(this);
            prePlug = prefs.getString("key_pre_plug2","[" );
            postPlug = prefs.getString("key_post_plug2","]" );
            prePostPlugPref.setSummary(prePlug + getResources().getString(R.string.str_prepost_plug) + postPlug);

            prePostNetworkPref = findPreference("key_prepost_network2");
            prePostNetworkPref.setOnPreferenceClickListener(this);
            preNetwork = prefs.getString("key_pre_network2","(" );
            postNetwork = prefs.getString("key_post_network2",")" );
            prePostNetworkPref.setSummary(preNetwork + getResources().getString(R.string.str_prepost_network) + postNetwork);

            prePostMemoPref = findPreference("key_prepost_memo2");
            prePostMemoPref.setOnPreferenceClickListener(this);
            preMemo = prefs.getString("key_pre_memo2","" );
            postMemo = prefs.getString("key_post_memo2","" );
            prePostMemoPref.setSummary(preMemo + getResources().getString(R.string.str_prepost_memo) + postMemo);

            prePostTimerPref = findPreference("key_prepost_timer2");
            prePostTimerPref.setOnPreferenceClickListener(this);
            preTimer = prefs.getString("key_pre_timer2","[" );
            postTimer = prefs.getString("key_post_timer2","]" );
            prePostTimerPref.setSummary(preTimer + getResources().getString(R.string.str_prepost_timer) + postTimer);

            prePostMemoryPref = findPreference("key_prepost_memory2");
            prePostMemoryPref.setOnPreferenceClickListener(this);
            preMemory = prefs.getString("key_pre_memory2","(RAM:" );
            postMemory = prefs.getString("key_post_memory2","MB)" );
            prePostMemoryPref.setSummary(preMemory + getResources().getString(R.string.str_prepost_memory) + postMemory);

            prePostVolumePref = findPreference("key_prepost_volume2");
            prePostVolumePref.setOnPreferenceClickListener(this);
            preVolume = prefs.getString("key_pre_volume2","(Vol:" );
            AudioManager audioManager;
            int streamMaxVolume;
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The default post text embeds the music stream maximum, so a device with 15 steps
            // gets "/15)". A stored value replaces it entirely.
            postVolume = prefs.getString("key_post_volume2","/"+String.valueOf(streamMaxVolume)+")" );
            prePostVolumePref.setSummary(preVolume + getResources().getString(R.string.str_prepost_volume) + postVolume);

            prePostFpsPref = findPreference("key_prepost_fps2");
            prePostFpsPref.setOnPreferenceClickListener(this);
            preFps = prefs.getString("key_pre_fps2","[FPS:" );
            postFps = prefs.getString("key_post_fps2","]" );
            prePostFpsPref.setSummary(preFps + getResources().getString(R.string.str_prepost_fps) + postFps);

        reorderPref = findPreference("key_showtime_reorder2");
        reorderPref.setOnPreferenceClickListener(this);


        privacyPref = findPreference("key_privacy_policy");
        privacyPref.setOnPreferenceClickListener(this);


        plugPref = (CheckBoxPreference)findPreference("key_showtime_plug_on2");
        // The summary lists the supported charge sources, with the wireless label localized.
        plugPref.setSummary("(AC/USB/"+getString(R.string.str_showtime_wireless)+")");



        // If any service-backed feature is checked, the service is started when it is not running.
        // On API 23 and above without overlay permission, the service is not started and only the
        // overlay box is cleared; the other boxes keep their state.
        if ( (appListPref.isChecked())||(showOnPref.isChecked())||(fullscreenPref.isChecked())||(shakePref.isChecked())||(switchPref.isChecked()) ) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)){
                showOnPref.setChecked(false);
            } else if (!ShowTimeService2.running) {
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(new Intent(this, ShowTimeService2.class));
                } else {
                    startService(new Intent(this, ShowTimeService2.class));
                }

                ShowTimeService2.updateWidget( this, true);
            }
        }

        panelButton1 = findViewById(R.id.buttonPanel1);
        // Switches to the other panel, ShowTimeConfigActivity, and finishes this one so the two
        // screens do not stack.
        panelButton1.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShowTimeConfigActivity2.this, ShowTimeConfigActivity.class);
                startActivityCompat(ShowTimeConfigActivity2.this, intent);
                finish();
            }
        });
        panelButton2 = findViewById(R.id.buttonPanel2);
        // The second panel button is styled bold and underlined and gets no click listener here.
        panelButton2.setTypeface(Typeface.DEFAULT_BOLD);
        panelButton2.setPaintFlags(panelButton2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Applies drag-mode enabling to the controls without touching the saved drag offsets.
        setTextDragEnabled(textDragPref.isChecked(), false);

        // The update check runs when forced; otherwise it runs only while a mobile or Wi-Fi
        // connection is up.
        if ( ShowTimeService.forceUpdateCheck )
            startUpdateCheck();
        else {
            if (isNetworkConnected()) startUpdateCheck();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called before a changed value is saved: returning true lets the framework persist newValue,
     * and returning false keeps the old value. Dispatch is by preference key, and keys without a
     * branch return false at the end.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {



        // The overlay, switch and app-list boxes share one ShowTimeService2. Switching one off
        // stops the service only when none of the shake, fullscreen, overlay, switch or app-list
        // stored flags is still set.
        if ( (preference.getKey().equals("key_showtime_on2")) ||(preference.getKey().equals("key_showtime_switch_on"))||(preference.getKey().equals("key_showtime_app_list_on2")) ) {

            if ( ((Boolean)newValue == false) ){
                // onPreferenceChange runs before the new value is saved, so prefs here still hold
                // the old values. Because && binds tighter than ||, the term of the box being
                // switched off is skipped.
                if ( prefs.getBoolean("key_showtime_shake_on2", false) || prefs.getBoolean("key_showtime_fullscreen_on2", false)
                  || prefs.getBoolean("key_showtime_on2", false)&&(!preference.getKey().equals("key_showtime_on2"))
                  || prefs.getBoolean("key_showtime_switch_on", false)&&(!preference.getKey().equals("key_showtime_switch_on"))
                  || prefs.getBoolean("key_showtime_app_list_on2", false)&&(!preference.getKey().equals("key_showtime_app_list_on2"))) {
                   // another feature still needs the service
                } else {
                    // Reached only when no other service-backed feature is still stored as on.
                    stopService(new Intent(this, ShowTimeService2.class));
                }
            } else {
                // Enabling the switch feature needs notifications. Without them, the permission
                // dialog is shown and the change is rejected.
                if ( preference.getKey().equals("key_showtime_switch_on") && !areNotificationsEnabled(this) ) {
                    showNotificationPermissionDialog(this);
                    return false;
                } else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
                        // Opens the overlay settings screen under request code 11 if permission is
                        // missing. The check just below runs before the user can respond, so the
                        // change is rejected. If permission is granted, onActivityResult case 11
                        // later turns the overlay flag and box on.
                        requestPermissionsForCode(11);
                    }
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
                        if (!ShowTimeService2.running) {
                            if (Build.VERSION.SDK_INT >= 26) {
                                startForegroundService(new Intent(this, ShowTimeService2.class));
                            } else {
                                startService(new Intent(this, ShowTimeService2.class));
                            }
                            ShowTimeService2.updateWidget( this, true);
                        }
                        // The app-list box needs usage access first. Without the stored flag, it
                        // opens usage access settings under code 3 and rejects the change, so the
                        // user toggles the box again after case 3 has recorded access. With
                        // access, it opens ShowTimeAppListActivity.
                        if (preference.getKey().equals("key_showtime_app_list_on2")) {
                            if (!prefs.getBoolean("key_showtime_usage_access2", false) ) {
                                startActivityForResultCompat(this, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 3);
                                Toast.makeText(this,getResources().getString(R.string.str_showtime_usage_stats),Toast.LENGTH_LONG).show();
                                return false;
                            } else {
                                // The app list screen returns under code 2, which has no branch in
                                // onActivityResult.
                                startActivityForResultCompat(this, new Intent(this, ShowTimeAppListActivity.class), 2);
                            }
                        }
                    } else {
                        return false;
                    }
                }
            }

            return true;
        } else if ( preference.getKey().equals("key_showtime_ssid_on2") ) {
            // Enabling SSID on API 27 and above checks location services first, whose dialog also
            // clears the box, then asks for location permission through code 12. The change itself
            // is accepted.
            if ( (boolean)newValue && Build.VERSION.SDK_INT >= 27 ) {
                if(!isLocationEnabled()) showGpsSettingsDialog();
                if(!hasLocationPermission()) requestPermissionsForCode(12);
            }

            return true;
        } else if ( preference.getKey().equals("key_showtime_fps_on2") ) {
            if ( (boolean)newValue ) {
                // FPS is switched on the live service through its static instance; with no
                // instance, only the stored value changes.
                ShowTimeService2 serviceInstance = ShowTimeService2.instance;
                if (serviceInstance != null) serviceInstance.startFps();
            }
            else {
                ShowTimeService2 serviceInstance = ShowTimeService2.instance;
                if (serviceInstance != null) serviceInstance.stopFps();
            }

            return true;
        } else if ( preference.getKey().equals("key_showtime_sync_on2") ) {
            if ( (boolean)newValue ) {
                ShowTimeService2.startTimeSync(this);
            }
            else {
                // Turning sync off resets the stored key_showtime_sync_sec2 value to 0 and clears
                // the sync summary.
                prefsEditor = prefs.edit();
                prefsEditor.putLong("key_showtime_sync_sec2", 0);
                prefsEditor.commit();

                syncPref.setSummary("");
            }

            return true;
        } else if ( preference.getKey().equals("key_battery_optimization") ) {
            // Always rejects the change. The box follows the real exemption state, which onResume
            // reads back after the system screen returns.
            requestBatteryOptimization();
            return false;
        } else if ( (preference.getKey().equals("key_showtime_icon_on"))) {
            // Turning the icon on needs notifications; otherwise the dialog is shown and the
            // change is rejected.
            if ( ( (Boolean)newValue == true)&&(!areNotificationsEnabled(this)))
            {
                showNotificationPermissionDialog(ShowTimeConfigActivity2.this);
                return false;
            }

            // toggle the stored flag
            SharedPreferences.Editor editor = prefs.edit();
            // Inverts the stored flag. While the box and the stored flag agree, this writes the
            // same value the framework then saves: stored false with newValue true writes true
            // twice.
            editor.putBoolean("key_showtime_icon_on", !prefs.getBoolean("key_showtime_icon_on", false));
            editor.commit();

            return true;

        } else if ( preference.getKey().equals("key_showtime_show_24hour2") ) {
            // Applies the same rule as onCreate, but uses the incoming value because the stored
            // one is not updated yet.
            if((boolean)newValue) showAmPmPref.setEnabled(false);
            else showAmPmPref.setEnabled(true);
            return true;

        } else if ( preference.getKey().equals("key_showtime_text_drag_on2") ) {
            // Turning drag on saves the current gravity and forces option 4; turning it off
            // restores the saved gravity. setTextDragEnabled then zeroes the offsets because
            // positionReset is true.
            boolean drag = (boolean)newValue;
            if(drag) {
                saveAndSetTextGravity();
            }else {
                restoreTextGravity();
            }

            setTextDragEnabled(drag, true);
            return true;
        } else if ( preference.getKey().equals("key_showtime_text_pos_on2") ) {
            // Toggling position mode, or changing gravity, resets both offset sliders to 0
            // so the text starts from the anchor.
            posXProgress.setProgressValue(0);
            posYProgress.setProgressValue(0);

            return true;
        } else if ( preference.getKey().equals("key_showtime_shake_on2") ) {
            // The condition reduces to this: enabling on API 23 and above without overlay
            // permission is rejected. Disabling always passes through.
            if ( (boolean)newValue && (Build.VERSION.SDK_INT >= 23)&&
                    ( (Build.VERSION.SDK_INT < 23)||(!Settings.canDrawOverlays(this)) ) ) return false;
            if ( (boolean)newValue ) {
                if (!ShowTimeService2.running) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        startForegroundService(new Intent(this, ShowTimeService2.class));
                    } else {
                        startService(new Intent(this, ShowTimeService2.class));
                    }
                }
            }
            else {
                // Disabling shake stops the service only if none of the overlay, fullscreen,
                // switch or app-list flags is stored as on.
                if ( prefs.getBoolean("key_showtime_on2", false) || prefs.getBoolean("key_showtime_fullscreen_on2", false)
                  || prefs.getBoolean("key_showtime_switch_on", false)
                  || prefs.getBoolean("key_showtime_app_list_on2", false) ) {
                    // another feature still needs the service
                } else {
                    stopService(new Intent(this, ShowTimeService2.class));
                }
            }

            return true;
        } else if ( preference.getKey().equals("key_showtime_fullscreen_on2") ) {
            // Same gate as shake: enabling without overlay permission on API 23 and above is
            // rejected.
            if ( (boolean)newValue && (Build.VERSION.SDK_INT >= 23)&&
                    ( (Build.VERSION.SDK_INT < 23)||(!Settings.canDrawOverlays(this)) ) ) return false;
            if ( (boolean)newValue ) {
                if (!ShowTimeService2.running) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        startForegroundService(new Intent(this, ShowTimeService2.class));
                    } else {
                        startService(new Intent(this, ShowTimeService2.class));
                    }
                }
            }
            else {
                // Disabling fullscreen stops the service only if the shake, overlay, switch and
                // app-list flags are all off.
                if ( prefs.getBoolean("key_showtime_shake_on2", false) || prefs.getBoolean("key_showtime_on2", false)
                  || prefs.getBoolean("key_showtime_switch_on", false)
                  || prefs.getBoolean("key_showtime_app_list_on2", false) ) {
                    // another feature still needs the service
                } else {
                    stopService(new Intent(this, ShowTimeService2.class));
                }
            }

            return true;
        } else if ( preference.getKey().equals("key_showtime_text_gravity2") ) {
            // A new gravity anchor updates the summary and zeroes both offset sliders.
            int idx = Integer.parseInt(newValue.toString());
            gravityPref.setSummary(positionOptions[idx]);
            posXProgress.setProgressValue(0);
            posYProgress.setProgressValue(0);

            return true;
        } else if ( preference.getKey().equals("key_showtime_text_rotation2") ) {
            int idx = Integer.parseInt(newValue.toString());
            rotationPref.setSummary(rotationOptions[idx]);

            return true;
        } else if ( preference.getKey().equals("key_showtime_text_font2") ) {
            int idx = Integer.parseInt(newValue.toString());
            fontPref.setSummary(fontOptions[idx]);

            return true;
        } else if ( preference.getKey().equals("key_showtime_temperature_on2") ) {
            int idx = Integer.parseInt(newValue.toString());
            temperaturePref.setSummary(temperatureOptions[idx]);

            // Any choice above index 0 is also kept in key_showtime_temperature_prev2, so that key
            // holds the last non-zero choice. Picking 0 leaves it unchanged.
            if ( idx > 0 ) {
                prefsEditor = prefs.edit();
                prefsEditor.putString("key_showtime_temperature_prev2", newValue.toString());
                prefsEditor.commit();
            }

            return true;
        } else if ( preference.getKey().equals("key_showtime_shake_level2") ) {
            int idx = Integer.parseInt(newValue.toString());
            shakeLevelPref.setSummary(shakeOptions[idx]);

            return true;
        } else if ( preference.getKey().equals("key_showtime_theme") ) {
            // Compares the old and new indexes. Only an actual change updates the summary,
            // recreates the activity so onCreate applies the new style, and restarts
            // ShowTimeService2.
            int themeTypeOld = Integer.parseInt(themePref.getValue());
            int themeTypeNew = Integer.parseInt(newValue.toString());

            if ( themeTypeOld != themeTypeNew) {
                themePref.setSummary(themeOptions[themeTypeNew]);
                recreate();
                stopService(new Intent(this, ShowTimeService2.class));

                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(new Intent(this, ShowTimeService2.class));
                } else {
                    startService(new Intent(this, ShowTimeService2.class));
                }
            }

            return true;
        } else if ( preference.getKey().equals("key_showtime_text_color_rainbow2") ) {
            if((boolean)newValue) textColorPicker.setEnabled(false);
            else textColorPicker.setEnabled(true);
            return true;
        } else if ( preference.getKey().equals("key_darkmode_on2") ) {
            if((boolean)newValue){
                textColorPicker.setEnabled(false);
                textColorPicker.setSummary(getString(R.string.str_darkmode_running));
            }
            else {
                textColorPicker.setEnabled(true);
                textColorPicker.setSummary("");
            }
            return true;

        } else if ( preference.getKey().equals("key_timer_on2") ) {
            // Starting the timer sets the end time to now plus the length plus 500 ms, so the
            // default 600 s gives now + 600500 ms. timerSeconds * 1000 is int arithmetic, which
            // stays in range up to 2147483 seconds.
            if((boolean)newValue){
                timerSeconds = prefs.getInt("key_timer_time_sec2", 600);
                timerEndMillis = System.currentTimeMillis() + (timerSeconds * 1000) + 500;
            }
            else {
                timerEndMillis = 0;
            }

            return true;
        } else if ( preference.getKey().equals("key_timer_sound2") ) {
            try {
                // The summary title comes from the new URI. If that gives no Ringtone, it comes
                // from the previously stored URI, and after that from the default ringtone. Any
                // exception blanks the summary, and the change is accepted in every case.
                Ringtone ringTone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(newValue.toString()));

                if (ringTone == null) {
                    String endSound = prefs.getString("key_timer_sound2", "content://settings/system/notification_sound");
                    Uri endSoundUri = Uri.parse(endSound);
                    ringTone = RingtoneManager.getRingtone(this, endSoundUri);

                    if (ringTone == null) {
                        Ringtone defaultRing = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI);
                        timerSoundPref.setSummary(defaultRing.getTitle(this));
                    } else {
                        timerSoundPref.setSummary(ringTone.getTitle(this));
                    }
                } else {
                    timerSoundPref.setSummary(ringTone.getTitle(this));
                }
            }catch (Exception e){
                timerSoundPref.setSummary("");
            }
            return true;
        } else if ( preference.getKey().equals("key_burn_interval2") ) {
            int idx = Integer.parseInt(newValue.toString());
            burnIntervalPref.setSummary(burnIntervalOptions[idx]);


            return true;
        } else if ( preference.getKey().equals("key_burn_distance2") ) {
            int idx = Integer.parseInt(newValue.toString());
            burnDistancePref.setSummary(burnDistanceOptions[idx]);


            return true;
        } else if ( preference.getKey().equals("config_language_type") ) {
            // Applies the new language, restarts the service, then recreates this activity so its
            // strings reload.
            int idx = Integer.parseInt(newValue.toString());
            languagePref.setSummary(languageOptions[idx]);

            ShowTimeApplication.applyLanguage(this, idx);

            stopService(new Intent(this, ShowTimeService2.class));
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(new Intent(this, ShowTimeService2.class));
            } else {
                startService(new Intent(this, ShowTimeService2.class));
            }
            recreate();

            return true;
        } else if ( preference.getKey().equals("key_auto_sync_on2") ) {
            // Accepted with no side effect; only the stored flag changes.
            return true;

        } else if ( preference.getKey().equals("key_sync_server2") ) {
                // A preset index is written at once, before the framework stores it, so
                // startTimeSync already sees it. The last index, custom, opens the editor instead,
                // and the new URL arrives in onActivityResult under code 22.
                int idx = Integer.parseInt(newValue.toString());
                if (idx != (syncServerOptions.length-1)) {
                    syncServerPref.setSummary(syncServerOptions[idx]);

                    prefsEditor = prefs.edit();
                    prefsEditor.putString("key_sync_server2", newValue.toString());
                    prefsEditor.commit();
                    ShowTimeService2.startTimeSync(this);
                } else {
                    openSyncServerEditor();
                }
                return true;
        } else if ( preference.getKey().equals("key_showtime_date_on2") ) {
            // The index is stored as both the current and the previous date choice before
            // returning. The last index opens the format editor, whose result under code 21 sets
            // the summary.
            int idx = Integer.parseInt(newValue.toString());

            prefsEditor = prefs.edit();
            prefsEditor.putString("key_showtime_date_prev2", newValue.toString());
            prefsEditor.putString("key_showtime_date_on2", newValue.toString());
            prefsEditor.commit();

            if (idx != (dateOptions.length - 1)) {
                datePref.setSummary(dateOptions[idx]);

            } else {
                openDateFormatEditor();
            }
            return true;
        }else if ( preference.getKey().equals("key_auto_sync_interval2") ) {
            int idx = Integer.parseInt(newValue.toString());
            autoSyncIntervalPref.setSummary(autoSyncIntervalOptions[idx]);

            return true;
        } else if ( preference.getKey().equals("key_showtime_time_precision2") ) {
            int idx = Integer.parseInt(newValue.toString());
            timePrecisionPref.setSummary(timePrecisionOptions[idx]);

            return true;
        }

        return false;
    }

    /**
     * Handles clicks on action entries by key. Branches that show a time picker or a text dialog
     * fall through to return false, as do unknown keys.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = null;
        Uri uri;
        String url;
        if ( preference.getKey().equals("config_etc_email") ) {
            sendFeedbackEmail();

            return true;
        } else if ( preference.getKey().equals("config_etc_share") ) {
            shareApp();

            return true;
        } else if ( preference.getKey().equals("config_etc_rate") ) {
            openStoreLink(this, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
            return true;
        } else if ( preference.getKey().equals("config_etc_other") ) {
            // Chooses one of two Base64-encoded strings by UI mode, one for television mode and
            // one otherwise. It decodes the string, parses it as a URI and opens it in a viewer; a
            // missing handler is ignored.
            int modeType = ((UiModeManager)getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType();
            if(Configuration.UI_MODE_TYPE_TELEVISION != modeType) {
                String text = "aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=";
                byte[] url_b = Base64.decode(text, 0);
                url = new String(url_b);
            } else {
                String exUrl = "aHR0cHM6Ly9zdHJhbm5pa21vZHoubWUv";
                byte[] url_c = Base64.decode(exUrl, 0);
                url = new String(url_c);
            }
            uri = Uri.parse(url);

            // FLAG_ACTIVITY_NEW_TASK opens the viewer in its own task.
            intent = new Intent(Intent.ACTION_VIEW).setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
            return true;
        } else if ( preference.getKey().equals("key_showtime_memo2") ) {
            // Opens the memo editor with the current memo; the edited text returns under request
            // code 20.
            intent = new Intent(this, ShowTimeMemoActivity.class);
            intent.putExtra("MEMO_TEXT", getResources().getString(R.string.str_memo));
            intent.putExtra("MEMO_EDIT", memoText);
            startActivityForResultCompat(this, intent, 20);

            return true;
        } else if ( preference.getKey().equals("key_timer_time2") ) {


            // The picker dialog takes its look from the activity theme at construction. The theme
            // is switched for it here and restored right after the dialog is shown.
            switch (themeType) {
                // The style chosen for each themeType parallels onCreate, but the picker gets the
                // SampleTheme styles.
                case 0:
                    setTheme(R.style.SampleTheme_Light);

                    break;
                case 1:
                    setTheme(R.style.SampleTheme);

                    break;
            }

            // The picker starts from timerSeconds split into hours, minutes and seconds: 3725
            // gives 1, 2 and 5. On confirm, the total is rebuilt as 1*3600 + 2*60 + 5 = 3725,
            // stored under key_timer_time_sec2 and shown as HH:MM:SS.
            ShowTimeTimePickerDialog timePickerDialog = new ShowTimeTimePickerDialog(this,
                new ShowTimeTimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(ShowTimeTimePicker view, int hours, int minutes,
                                          int seconds) {
                        timerSeconds = (hours * 3600) + (minutes * 60) + seconds;
                        timerTimePref.setSummary(String.format("%02d", hours)+":"+String.format("%02d", minutes)+":"+String.format("%02d", seconds));
                        prefsEditor = prefs.edit();
                        prefsEditor.putInt("key_timer_time_sec2", timerSeconds);
                        prefsEditor.commit();

                    }
                }, timerSeconds / 3600,
                (timerSeconds%3600) / 60,
                timerSeconds%60, true);

            timePickerDialog.show();

            // Restores the styles onCreate chose, after the dialog has been built and shown.
            switch (themeType) {
                case 0:
                    setTheme(R.style.MyWhiteTheme);

                    break;
                case 1:
                    setTheme(R.style.MyBlackTheme);

                    break;
            }
        } else if ( preference.getKey().equals("key_prepost_date2") ) {
            // Every pre/post dialog is an anonymous PrePostTextDialog seeded with the current
            // texts. Its onTextSet updates the fields, saves both texts to their keys, commits,
            // rebuilds the summary and returns true.
            PrePostTextDialog prePostTextDialog = new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_date
                    , preDate, postDate) {

                @Override
                public boolean onTextSet(String newPreText, String newPostText) {
                    preDate = newPreText; postDate = newPostText;
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("key_pre_date2", preDate);
                    prefsEditor.putString("key_post_date2", postDate);
                    prefsEditor.commit();

                    prePostDatePref.setSummary(preDate + getResources().getString(R.string.str_prepost_date) + postDate);
                    return true;
                }
            };

            prePostTextDialog.show();
        } else if ( preference.getKey().equals("key_prepost_time2") ) {
            PrePostTextDialog prePostTextDialog = new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_time
                    , preTime, postTime) {

                @Override
                public boolean onTextSet(String newPreText, String newPostText) {
                    preTime = newPreText; postTime = newPostText;
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("key_pre_time2", preTime);
                    prefsEditor.putString("key_post_time2", postTime);
                    prefsEditor.commit();

                    prePostTimePref.setSummary(preTime + getResources().getString(R.string.str_prepost_time) + postTime);
                    return true;
                }
            };

            prePostTextDialog.show();
        } else if ( preference.getKey().equals("key_prepost_battery2") ) {
            PrePostTextDialog prePostTextDialog = new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_battery
                    , preBattery, postBattery) {

                @Override
                public boolean onTextSet(String newPreText, String newPostText) {
                    preBattery = newPreText; postBattery = newPostText;
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("key_pre_battery2", preBattery);
                    prefsEditor.putString("key_post_battery2", postBattery);
                    prefsEditor.commit();

                    prePostBatteryPref.setSummary(preBattery + getResources().getString(R.string.str_prepost_battery) + postBattery);
                    return true;
                }
            };

            prePostTextDialog.show();
        } else if ( preference.getKey().equals("key_prepost_temperature2") ) {
            PrePostTextDialog prePostTextDialog = new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_temperature
                    , preTemperature, postTemperature) {

                @Override
                public boolean onTextSet(String newPreText, String newPostText) {
                    preTemperature = newPreText; postTemperature = newPostText;
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("key_pre_temperature2", preTemperature);
                    prefsEditor.putString("key_post_temperature2", postTemperature);
                    prefsEditor.commit();

                    prePostTemperaturePref.setSummary(preTemperature + getResources().getString(R.string.str_prepost_temperature) + postTemperature);
                    return true;
                }
            };

            prePostTextDialog.show();
        } else if ( preference.getKey().equals("key_prepost_plug2") ) {
            PrePostTextDialog prePostTextDialog = new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_plug
                    , prePlug, postPlug) {

                @Override
                public boolean onTextSet(String newPreText, String newPostText) {
                    prePlug = newPreText; postPlug = newPostText;
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("key_pre_plug2", prePlug);
                    prefsEditor.putString("key_post_plug2", postPlug);
                    prefsEditor.commit();

                    prePostPlugPref.setSummary(prePlug + getResources().getString(R.string.str_prepost_plug) + postPlug);
                    return true;
                }
            };

            prePostTextDialog.show();
        } else if ( preference.getKey().equals("key_prepost_network2") ) {
            PrePostTextDialog prePostTextDialog = new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_network
                    , preNetwork, postNetwork) {

                @Override
                public boolean onTextSet(String newPreText, String newPostText) {
                    preNetwork = newPreText; postNetwork = newPostText;
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("key_pre_network2", preNetwork);
                    prefsEditor.putString("key_post_network2", postNetwork);
                    prefsEditor.commit();

                    prePostNetworkPref.setSummary(preNetwork + getResources().getString(R.string.str_prepost_network) + postNetwork);
                    return true;
                }
            };

            prePostTextDialog.show();
        } else if ( preference.getKey().equals("key_prepost_memo2") ) {
            PrePostTextDialog prePostTextDialog = new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_memo
                    , preMemo, postMemo) {

                @Override
                public boolean onTextSet(String newPreText, String newPostText) {
                    preMemo = newPreText; postMemo = newPostText;
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("key_pre_memo2", preMemo);
                    prefsEditor.putString("key_post_memo2", postMemo);
                    prefsEditor.commit();

                    prePostMemoPref.setSummary(preMemo + getResources().getString(R.string.str_prepost_memo) + postMemo);
                    return true;
                }
            };

            prePostTextDialog.show();
        } else if ( preference.getKey().equals("key_prepost_timer2") ) {
            PrePostTextDialog prePostTextDialog = new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_timer
                    , preTimer, postTimer) {

                @Override
                public boolean onTextSet(String newPreText, String newPostText) {
                    preTimer = newPreText; postTimer = newPostText;
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("key_pre_timer2", preTimer);
                    prefsEditor.putString("key_post_timer2", postTimer);
                    prefsEditor.commit();

                    prePostTimerPref.setSummary(preTimer + getResources().getString(R.string.str_prepost_timer) + postTimer);
                    return true;
                }
            };

            prePostTextDialog.show();
        } else if ( preference.getKey().equals("key_prepost_memory2") ) {
            PrePostTextDialog prePostTextDialog = new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_memory
                    , preMemory, postMemory) {

                @Override
                public boolean onTextSet(String newPreText, String newPostText) {
                    preMemory = newPreText; postMemory = newPostText;
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("key_pre_memory2", preMemory);
                    prefsEditor.putString("key_post_memory2", postMemory);
                    prefsEditor.commit();

                    prePostMemoryPref.setSummary(preMemory + getResources().getString(R.string.str_prepost_memory) + postMemory);
                    return true;
                }
            };

            prePostTextDialog.show();
        } else if ( preference.getKey().equals("key_prepost_volume2") ) {
            // The volume post text saved here replaces the default that onCreate builds from the
            // stream maximum.
            PrePostTextDialog prePostTextDialog = new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_volume
                    , preVolume, postVolume) {

                @Override
                public boolean onTextSet(String newPreText, String newPostText) {
                    preVolume = newPreText; postVolume = newPostText;
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("key_pre_volume2", preVolume);
                    prefsEditor.putString("key_post_volume2", postVolume);
                    prefsEditor.commit();

                    prePostVolumePref.setSummary(preVolume + getResources().getString(R.string.str_prepost_volume) + postVolume);
                    return true;
                }
            };

            prePostTextDialog.show();
        } else if ( preference.getKey().equals("key_prepost_fps2") ) {
            PrePostTextDialog prePostTextDialog = new PrePostTextDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_fps
                    , preFps, postFps) {

                @Override
                public boolean onTextSet(String newPreText, String newPostText) {
                    preFps = newPreText; postFps = newPostText;
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("key_pre_fps2", preFps);
                    prefsEditor.putString("key_post_fps2", postFps);
                    prefsEditor.commit();

                    prePostFpsPref.setSummary(preFps + getResources().getString(R.string.str_prepost_fps) + postFps);
                    return true;
                }
            };

            prePostTextDialog.show();
        } else if ( preference.getKey().equals("key_showtime_reorder2") ) {
            // Opens the reorder screen under code 1; onActivityResult then reloads the item
            // widgets from storage.
            startActivityForResultCompat(this, new Intent(this, ShowTimeDragListActivity2.class), 1);

            return true;
        } else if ( preference.getKey().equals("key_privacy_policy") ) {
            try {
                // The privacy policy page comes from a string resource; a failed start is ignored.
                String policyUrl = getString(R.string.str_privacy_policy_site);
                startActivityCompat(this, new Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl)));
            } catch (Exception e) { }
            return true;
        }
        return false;
    }

    /**
     * Lets the framework open nested screens first, then gives a nested PreferenceScreen dialog a
     * fresh copy of this window's background drawable, so sub-screens share the activity's look.
     * Always returns false.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);
        if (preference != null && preference instanceof PreferenceScreen) {
            if (((PreferenceScreen)preference).getDialog()!=null) {
                ((PreferenceScreen)preference).getDialog().getWindow().getDecorView().setBackgroundDrawable( this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());

            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 100, used by the location requests, is handled.
        switch (requestCode) {
            case 100: {
                // An empty result array, as from an interrupted request, leaves the box unchanged.
                if(grantResults.length > 0) {

                    // Both requests in requestLocationPermission ask for fine and background location, in that
                    // order, so index 0 is fine location and index 1 is background location.
                    if (Build.VERSION.SDK_INT >= 29 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)&&(grantResults[1] == PackageManager.PERMISSION_GRANTED)) {

                        // When both permissions are granted on API 29 and above, the SSID box is
                        // checked.
                        ssidPref.setChecked(true);
                    }else if (Build.VERSION.SDK_INT < 29 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                        ssidPref.setChecked(true);
                    } else {
                        // When not fully granted, API 29 and above still checks the box if fine
                        // location alone was granted; otherwise the box is cleared. Either way, a
                        // dialog explains the permission, and its OK button opens this app's
                        // details settings.
                        if (Build.VERSION.SDK_INT >= 29 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                            ssidPref.setChecked(true);
                        }else ssidPref.setChecked(false);

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.str_showtime_ssid_on));
                        builder.setMessage(Build.VERSION.SDK_INT>=29?getString(R.string.str_grant_location_permission)+"\n"+getString(R.string.str_grant_location_permission_using_app)+"\n"+getString(R.string.str_grant_location_permission_always):getString(R.string.str_grant_location_permission)+"\n");
                        builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // The details screen is addressed with a fixed package
                                        // string rather than getPackageName.
                                        intent.setData(Uri.fromParts("package", "wan.util.showtime", null));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivityCompat(ShowTimeConfigActivity2.this, intent);
                                    }
                                }).show();

                    }
                }
                return;
            }
        }


    }

    /**
     * Resyncs the screen on every return: the date summary, the run counter, the battery box
     * against the live exemption, and the overlay and icon boxes against their stored flags. It
     * then applies the run-count checkpoints.
     */
    @Override
    public void onResume() {
        super.onResume();

        int index;

        index = Integer.parseInt(datePref.getValue());
        if (index == (dateOptions.length - 1)) {
            dateFormat = prefs.getString("key_date_format2", getString(R.string.str_date_format_default));
            datePref.setSummary(dateFormat);
        }else {
            datePref.setSummary(dateOptions[index]);
        }


        // The count is bumped before the checkpoint tests below, so they read the updated
        // runCount.
        incrementRunCount(this);

        if(Build.VERSION.SDK_INT>=23) {
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                batteryOptPref.setChecked(true);
            } else {
                batteryOptPref.setChecked(false);
            }
        }

        if ( prefs.getBoolean("key_showtime_on2", false) ) {
            if ( !showOnPref.isChecked() ) showOnPref.setChecked(true);
        } else {
            if ( showOnPref.isChecked() ) showOnPref.setChecked(false);

        }

        if ( prefs.getBoolean("key_showtime_icon_on", false) ) {
            if ( !iconPref.isChecked() ) iconPref.setChecked(true);
        } else {
            if ( iconPref.isChecked() ) iconPref.setChecked(false);

        }


        // At a checkpoint while offline, the count steps back by runDecrement, so the rate prompt
        // is retried after 10 more runs: 30 becomes 20. A count of 10 or less is kept and simply
        // stored again.
        if( (runCount%runInterval) == 0 && !isNetworkConnected() ) {
            if( runCount > runDecrement) {
                runCount = runCount - runDecrement;
            }

            prefsEditor = prefs.edit();
            prefsEditor.putInt("RUN", runCount);
            prefsEditor.commit();
        } else if( (runCount%runInterval) == 0 && !prefs.getBoolean("RATING_DONE", false) ) {
            // Online at the same checkpoint, the rate dialog shows until the user has rated.
            showRateDialog();
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Every batteryCheckInterval runs, for example at 50 and 100, the exemption request is
            // shown again if the app is still optimized. Errors from starting it are ignored.
            if( (runCount %batteryCheckInterval) == 0 ) {
                PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    try {
                        requestIgnoreBatteryOptimizations();
                    }catch (Exception ex){
                    }
                }
            }
        }

    }

    /**
     * Opens the system request to exempt this package from battery optimization, addressed by a
     * package: URI.
     */
    public void requestIgnoreBatteryOptimizations(){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getPackageName()));

        startActivityCompat(ShowTimeConfigActivity2.this, intent);
    }

    /**
     * Explains why notifications are needed. The setting button opens this app's notification
     * settings, and the later button only cancels. On API 23 and above, the dialog uses the Holo
     * light theme.
     */
    public void showNotificationPermissionDialog(final Context context) {
        AlertDialog.Builder builder;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        else builder = new AlertDialog.Builder(context);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        builder.setTitle(context.getString(R.string.str_notification_permission_setting));
        builder.setMessage(context.getString(R.string.str_notification_permission_message));

        builder.setNegativeButton(context.getString(R.string.str_notification_permission_setting),
                new AlertDialog.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        openNotificationSettings(context);
                    }
                });

        builder.setPositiveButton(context.getString(R.string.str_rate_later),
                new AlertDialog.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.show();
    }

    /**
     * Does nothing when notifications are already on. From API 26 the package goes in
     * EXTRA_APP_PACKAGE; below that, the same action is sent with app_package and app_uid extras
     * instead.
     */
    public void openNotificationSettings(Context context) {


        if ( !areNotificationsEnabled(context) ) {
            Intent intent = new Intent();

            if ( Build.VERSION.SDK_INT >= 26 ) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            } else {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            }

            startActivityCompat(context, intent);
        }
    }

    /**
     * Restores the gravity saved when drag mode was turned on, defaulting to "1", and updates the
     * summary.
     */
    public void restoreTextGravity(){
        String gravity = prefs.getString("saved_text_gravity2", "1");
        gravityPref.setValue(gravity);
        gravityPref.setSummary(positionOptions[Integer.parseInt(gravity)]);
    }

    /**
     * Saves the current gravity under saved_text_gravity2 and forces option 4 while dragging. For
     * example, gravity "2" is saved, "4" is set, and turning drag off restores "2".
     */
    public void saveAndSetTextGravity(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("saved_text_gravity2", gravityPref.getValue());
        editor.commit();

        gravityPref.setValue("4");
        gravityPref.setSummary(positionOptions[4]);
    }

    /**
     * Clears the SSID box first, so the user enables it again after turning location on. The OK
     * button opens the location source settings.
     */
    public void showGpsSettingsDialog() {
        ssidPref.setChecked(false);
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.str_showtime_ssid_on));
        builder.setMessage(getString(R.string.str_turn_on_gps_setting));

        builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityCompat(ShowTimeConfigActivity2.this, intent);
                    }
                });

        builder.show();
    }

    /**
     * Worker thread for the update check. It shares latestVersion, installedVersion and prefs with
     * the activity and reports back only through the Handler passed in.
     */
    class UpdateCheckThread extends Thread {
        Handler handler;

        UpdateCheckThread(Handler handler) {
            this.handler = handler;
        }

        public void run() {
            Message msg = new Message();

            // Defaults to 0, which means no prompt unless forced; only the newer-version path sets
            // 1.
            msg.what = 0;

            try {
                latestVersion = fetchLatestVersion();
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // versionCode is compared directly with the number scraped after 0.8., so both are
                // counted in the same units.
                installedVersion = packageInfo.versionCode;

                // The dialog is raised only when the store version is newer than the installed one
                // and also newer than the version the user declined with "no" (stored by showUpdateDialog). A
                // fetch failure gives 0, which never prompts.
                if ( latestVersion > installedVersion ) {
                    // For example, store 125, installed 123 and a declined 125 give no prompt,
                    // while a declined 124 gives what = 1.
                    int updateDone = prefs.getInt("UPDATE_DONE", 0);
                    if ( latestVersion > updateDone ) {
                        msg.what = 1;
                    }
                }
            }
            catch(Exception e) {
            }
            // Sent on every path, including after an exception, so handleMessage runs once per
            // check and can still show a forced dialog.
            handler.sendMessage(msg);
        }
    }
}
