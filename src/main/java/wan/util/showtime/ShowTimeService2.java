/*
 * Runs an Android service that keeps a floating text window over other apps. The window shows a
 * user-ordered mix of date, time, battery, temperature, charging source, network, memo, countdown,
 * free memory, volume and frame-rate items, all configured in the default SharedPreferences.
 * onCreate creates and attaches the text view before loadAllPrefs, because most load methods set
 * its properties or move its window. After that, broadcasts, a volume observer and the preference
 * listener update fields and call refreshText, which rebuilds the string and applies color,
 * burn-in shift, auto sync and width. refreshTickerState and ensureTicker control the shared
 * static tick thread, whose interval follows the display options.
 */
package wan.util.showtime;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implements the preference listener and the accelerometer listener itself. onCreate registers it
 * for preference changes, and loadShake registers it with the sensor manager only while the shake
 * option is on.
 */
public class ShowTimeService2 extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {

    /**
     * Static, so the process has at most one tick thread. ensureTicker creates it lazily with a
     * 1000 ms interval, refreshTickerState pauses or resumes it, and onDestroy shuts it down and
     * clears both fields.
     */
    static TickThread ticker;
    static TickListener tickListener;
    static KeyguardManager keyguardManager;
    /**
     * Mirrors key_showtime_on2 and is re-read by refreshTickerState and updateServiceState.
     * refreshText, buildNotification and the shake toggle all branch on it.
     */
    static boolean powerOn = false;

    /**
     * Holds the user's fullscreen option, while fullscreenActive holds whether a fullscreen app is
     * currently measured. Without powerOn, the text shows through this path only when both are
     * true.
     */
    boolean fullscreenOn = false;
    //
    boolean koreanLocale = false;
    /**
     * Recomputed, together with koreanLocale, from the default locale's language on every
     * updateTimePattern call. These flags choose the date pattern table in loadDate, put the AM/PM
     * marker first in 12-hour patterns, and steer refreshText's date branch.
     */
    boolean japaneseLocale = false;
    boolean chineseLocale  = false;
    //
    boolean screenOn = true;
    /**
     * Chooses between the two non-drag flag sets in buildLayoutParams. On API 30 and later it adds
     * FLAG_LAYOUT_NO_LIMITS.
     */
    boolean statusOn = false;
    boolean timeOn = true;
    boolean showSecond = true;
    int precision = 0;  // 0:Second, 1:100.ms, 2:10.ms, 3:Millisecond

    boolean use24Hour = false;
    boolean showAmPm = true;
    boolean showBattery = true;
    boolean outlineOn = true;
    boolean shadowOn = false;
    boolean restartOn = true;
    boolean shakeOn = false;
    boolean memoOn = true;
    boolean timerOn = false;
    boolean switchOn = false;
    boolean plugOn = true;
    boolean networkOn = true;
    boolean strengthOn = true;
    boolean ssidOn = true;
    boolean memoryOn = true;
    boolean volumeOn = true;
    boolean fpsOn = true;
    boolean iconOn = false;
    boolean burnOn = false;
    boolean appListOn = false;

    /**
     * Last burn-in direction, each value -1, 0 or 1. It is kept so that updatePosition never picks
     * the same direction twice in a row.
     */
    int burnX = 0;
    int burnY = 0;
    /**
     * The half-day second at which the burn direction last changed. It stops a ticker running
     * every 10 ms from changing the direction several times within one matching second.
     */
    int burnTimeSec = 0;
    /**
     * burnInterval is the number of seconds between direction changes, and burnDistance is the
     * pixels per unit step. loadBurnInterval and loadBurnDistance replace both from resource
     * arrays.
     */
    int burnInterval = 6;
    int burnDistance = 2;
    /**
     * Pixel offset currently added to the window position. For example, direction (-1, 1) with
     * burnDistance 2 gives (-2, 2).
     */
    int burnDx = 0;
    int burnDy = 0;

    /**
     * Auto sync runs from refreshText only when both this flag and syncOn are set, at each
     * half-day second that is a multiple of autoSyncInterval.
     */
    boolean autoSyncOn = false;
    int autoSyncInterval = 6;

    /**
     * Half-day second of the last automatic sync. The starting value -1 lets the first matching
     * second fire.
     */
    int lastSyncSec = -1;
    /**
     * Each flag emits a newline at its slot in the display order (slots 1, 3, 7, 9 and 11). This
     * splits the text into lines that updateTextWidth measures separately.
     */
    boolean lineBreak1 = false;
    boolean lineBreak2 = false;
    boolean lineBreak3 = false;
    boolean lineBreak4 = false;
    boolean lineBreak5 = false;

    /**
     * Picks the notification background inside buildNotification: 0 gives white, any other value
     * black.
     */
    int themeIndex = 0;
    /**
     * darkMode switches applyTextColor to separate day and night colors. nightMode is the system's
     * current night state, set in onCreate and by configCallbacks.
     */
    boolean darkMode = false;
    boolean nightMode = false;

    boolean dragOn= false;
    //

    StringBuffer outputText = new StringBuffer();

    /**
     * These defaults apply until the matching load methods replace them from preferences. Each
     * pair wraps one item in refreshText.
     */
    String datePrefix = "";
    String datePostfix = "";
    String timePrefix = "";
    String timePostfix = "";
    String batteryPrefix = "(";
    String batteryPostfix = ")";
    String temperaturePrefix = "[";
    String temperaturePostfix = "]";
    String plugPrefix = "[";
    String plugPostfix = "]";
    String networkPrefix = "(";
    String networkPostfix = ")";
    String memoPrefix = "";
    String memoPostfix = "";
    String timerPrefix = "[";
    String timerPostfix = "]";
    String memoryPrefix = "(";
    String memoryPostfix = ")";
    String volumePrefix = "(";
    String volumePostfix = ")";
    String fpsPrefix = "[FPS:";
    String fpsPostfix = "]";

    // = true : Fullscreen State
    // = false : Normal Screen State
    //
    boolean fullscreenActive = false;

    /**
     * dateOption indexes loadDate's tables: 0 hides the date, 1 to 3 use DateFormat styles outside
     * CJK locales, up to 24 use fixed patterns, and 25 uses the custom pattern. tempUnit 0 hides
     * the temperature, 1 shows Celsius and 2 shows Fahrenheit. shakeLevel indexes shakeThresholds,
     * so it must stay between 0 and 4.
     */
    int dateOption = 0;
    int tempUnit = 0;
    int shakeLevel = 2;

    /**
     * Manual offset in pixels that buildLayoutParams and updatePosition apply to the window. The
     * sign is flipped for right and bottom anchors.
     */
    boolean textPosOn = false;
    int textPosX = 0;
    int textPosY = 0;

    /**
     * An index 0 to 8 into a 3x3 anchor grid read row by row: top-left, top-center, top-right,
     * then the middle and bottom rows. rotationIndex values 0, 1 and 2 select no rotation,
     * downward and upward.
     */
    int gravityIndex = 0;
    int rotationIndex = 0;

    /**
     * Battery temperature in degrees Celsius. lastTemperature starts at -1 so that the first
     * broadcast counts as a change.
     */
    float temperature;
    float lastTemperature = -1.0f;

    /**
     * Static and written only by the time item in refreshText. The date item formats whatever
     * value that item last set, so a date placed before the time in the order shows the previous
     * refresh's value.
     */
    static Date now = new Date();
    SimpleDateFormat timeFormatter;
    /**
     * Used for date options above 3, and for every option in the three CJK locales. Elsewhere,
     * dateStyleFormat covers options 1 to 3.
     */
    SimpleDateFormat dateFormatter = new SimpleDateFormat();
    DateFormat dateStyleFormat;
    String timePattern = "";
    String temperatureText;

    String batteryText;
    int batteryLevel;
    /**
     * Starts at -1 so that the first battery broadcast always counts as a level change.
     */
    int lastBatteryLevel = -1;

    int textSize;
    /**
     * Counts refreshes modulo 100 while precision is above 0. fpsText samples a new value only
     * when the count is 0, so at 10 ms ticks the FPS figure changes about once a second. With
     * precision 0 it stays 0, and every refresh samples.
     */
    int secCounter = 0;
    /**
     * Stroke width in pixels. updateTextWidth adds it on both sides of the widest line.
     */
    int outlineSize;
    int fontIndex;
    int backColor;
    /**
     * Written by the frame callback on every frame, capped at the display refresh rate.
     */
    int currentFps;
    /**
     * Real display height, refreshed on each global layout of the anchor view and compared with
     * the anchor's own height.
     */
    int screenHeight;

    int textColor;

    int outlineColor;
    int shadowColor;
    /**
     * adjustSecond counts half seconds and adjustHour counts half hours. For example, adjustSecond
     * 3 adds 1500 ms, and adjustHour -2 subtracts one hour from the displayed time.
     */
    int adjustSecond;
    int adjustHour;
    /**
     * Counts refreshes modulo 25 while precision is above 0. The rainbow color advances only when
     * the count returns to 0, which is every 25 refreshes, about 250 ms at 10 ms ticks.
     */
    int frameCounter = 0;
    /**
     * Alpha from 0 to 255, shared by the text, outline, shadow and rainbow colors.
     */
    int textAlpha;
    /**
     * Position in nextRainbowColor's table; it is advanced before each read.
     */
    int rainbowIndex;
    boolean rainbowOn;
    boolean syncOn;
    String notificationText;

    String memo;
    String appName;
    String timerText;
    String timeText;
    int fpsValue;
    String plugStatus;
    String lastSsid = "";
    static String syncServer = "";
    static String customDateFormat = "";
    /**
     * Drag position stored as a fraction of screen width and height, measured from the left and
     * top. onConfigurationChanged uses it to re-derive the pixel offsets after rotation.
     */
    static float relativeX;
    static float relativeY;
    /**
     * Network time minus system time, rounded by startTimeSync. It is added to the displayed time
     * only while syncOn is set.
     */
    static long syncOffsetMillis;
    static Date syncedTime = null;
    /**
     * Cached system services, fetched lazily by currentNetworkType and wifiInfoText.
     */
    static ConnectivityManager connectivityManager = null;
    static WifiManager wifiManager = null;

    /**
     * Drag window offsets in pixels. The touch listener updates them live, and saveDragPosition
     * persists them on release.
     */
    static int dragOffsetX;
    static int dragOffsetY;

    /**
     * The overlay text view. Most apply and load methods dereference it, so it must exist before
     * loadAllPrefs runs.
     */
    ShowTimeTextView textView;
    WindowManager windowManager;
    /**
     * A window one pixel wide and full height, used only to measure whether a fullscreen app hides
     * the system bars. It is null while the fullscreen option is off.
     */
    View anchorView;

    /**
     * Shared by the touch listener, updatePosition and updateLayout. updateLayout replaces it with
     * a fresh object from buildLayoutParams each time.
     */
    WindowManager.LayoutParams layoutParams;

    // Display order items, 0 to 15
    // Index 0 : date
    // Index 1 : line break 1
    // Index 2 : time
    // Index 3 : line break 2
    // Index 4 : battery
    // Index 5 : temperature
    // Index 6 : plug
    // Index 7 : line break 3
    // Index 8 : network, wifi ssid and signal
    // Index 9 : line break 4
    // Index 10 : memo
    // Index 11 : line break 5
    // Index 12 : timer
    // Index 13 : memory
    // Index 14 : volume
    // Index 15 : fps
    //
    SharedPreferences prefs;

    /**
     * Refreshes the text on any change under the system settings URI, which loadVolume registers
     * with descendants. Volume changes therefore redraw the volume item without polling.
     */
    public class VolumeObserver extends ContentObserver {
        /**
         * Only the handler reaches the superclass. It sets the thread that runs onChange, here the
         * looper of the thread where loadVolume creates it.
         */
        public VolumeObserver(Context context, Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            refreshText();
        }
    }

    /**
     * Non-null exactly while registered: loadVolume registers it when the volume item is turned
     * on, and unregisters and clears it when the item is turned off.
     */
    VolumeObserver volumeObserver;
    /**
     * Set at the end of onCreate and cleared in onDestroy. During the first onCreate it is still
     * null, so loadFps starts nothing and onCreate calls startFps itself.
     */
    public static ShowTimeService2 instance = null;
    public static boolean running = false;

    /**
     * Created once by createFrameCallback and reposted by startFps. lastFrameNanos holds the
     * timestamp of the previous frame.
     */
    private Choreographer.FrameCallback frameCallback;
    private long lastFrameNanos;
    SensorManager sensorManager = null;
    /**
     * Shake force limits indexed by shakeLevel. onSensorChanged compares the scaled change in
     * acceleration against them.
     */
    private final int[] shakeThresholds = {500, 700, 1000, 1500, 2500};
    /**
     * Indexes into SensorEvent.values for the three axes, fixed in the constructor.
     */
    private final int dataX;
    private final int dataY;
    private final int dataZ;
    /**
     * Time of the last accepted shake. Shakes within 700 ms of it are ignored.
     */
    private long lastShakeTime;
    private float shakeForce;
    /**
     * The previous sample, compared with the current one to compute the shake force.
     */
    private float lastX;
    private float lastY;
    private float lastZ;
    private float curX;
    private float curY;
    private float curZ;

    /**
     * Handles the locale, minute, clock and timezone broadcasts registered by
     * registerTimeReceiver. Each action is tested separately.
     */
    BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A locale change needs both rebuilds in this order, because updateTimePattern sets
            // the locale flags that loadDate reads to choose its table.
            if (intent.getAction().equals("android.intent.action.LOCALE_CHANGED")) {
                updateTimePattern();
                loadDate();
                if (screenOn)
                    refreshText();
            }
            // Refreshes on the minute tick only when the time item is off or seconds are hidden;
            // for example, timeOn true with showSecond false gives one refresh a minute. When
            // seconds are shown, refreshTickerState keeps the ticker running instead.
            if (intent.getAction().equals("android.intent.action.TIME_TICK")) {
                if (screenOn && (!timeOn || !showSecond))
                    refreshText();
            }
            if (intent.getAction().equals("android.intent.action.TIME_SET")) {
                if (screenOn)
                    refreshText();
            }
            // Restarting the service recreates every formatter, since SimpleDateFormat instances
            // take the default time zone when constructed.
            if (intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED")) {
                stopSelf();
                startService(new Intent(ShowTimeService2.this, ShowTimeService2.class));
            }
        }
    };

    /**
     * Tracks screen state so that the text is not rebuilt while the screen is off.
     * registerScreenReceiver routes both actions here.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen-on branch lets refreshTickerState decide whether the ticker should resume
            // under the current options.
            if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                screenOn = true;
                refreshTickerState();
                refreshText();
            }
            if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                // Pauses the ticker directly; refreshText then still runs once with the current
                // state.
                screenOn = false;
                if (ticker != null)
                    ticker.pauseTicking();
                refreshText();
            }
        }
    };

    // Detects a fullscreen app by comparing the overlay anchor height with the real screen height
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // getRealMetrics includes the system bar areas. An anchor exactly this tall therefore
            // means nothing is covering the screen edges.
            if (windowManager != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getRealMetrics(metrics);
                screenHeight = metrics.heightPixels;
            }
            if (anchorView != null) {
                // Equal heights mean a fullscreen app is on top; a difference means the system
                // bars are showing.
                if (screenHeight == anchorView.getHeight()) {
                    fullscreenActive = true;
                    // With the main switch off, entering fullscreen is what makes the text
                    // visible, so the view is ensured, the ticker rechecked and the text
                    // refreshed. With the switch on, nothing more is needed here.
                    if (!powerOn) {
                        ensureTextView();
                        refreshTickerState();
                        refreshText();
                    }
                } else {
                    // Leaving fullscreen rechecks the ticker and refreshes, which hides the text
                    // again if no other condition keeps it visible.
                    fullscreenActive = false;
                    refreshTickerState();
                    refreshText();
                }
            }
        }
    };

    /**
     * On any Wi-Fi state change, launches ShowTimePopupActivity as a new task and refreshes the
     * network item. Exceptions from the activity start are swallowed.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                try {
                    Intent popupIntent = new Intent(context, ShowTimePopupActivity.class);
                    ShowTimeService2.this.startActivity(popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    refreshText();
                } catch (Exception ignored) {
                }
            }
        }
    };

    /**
     * Behaves like the Wi-Fi receiver, but for location provider changes.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                try {
                    Intent popupIntent = new Intent(context, ShowTimePopupActivity.class);
                    ShowTimeService2.this.startActivity(popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    refreshText();
                } catch (Exception ignored) {
                }
            }
        }
    };

    /**
     * ACTION_BATTERY_CHANGED is sticky, so registering this receiver also delivers the current
     * state. Each broadcast updates the charging source, level and temperature texts and refreshes
     * the display.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean levelChanged = false;
            // The plugged extra is 0 on battery. Each known source sets plugStatus, and an empty
            // plugStatus hides the plug item in refreshText.
            int plugged = intent.getIntExtra("plugged", 0);
            if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                plugStatus = "AC";
                refreshText();
            } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                plugStatus = "USB";
                refreshText();
            } else if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                plugStatus = getString(R.string.str_showtime_wireless);
                refreshText();
            } else {
                plugStatus = "";
                refreshText();
            }
            // The filter admits only ACTION_BATTERY_CHANGED, so this branch runs for every
            // broadcast this receiver gets.
            if (batteryLevel == 0 || intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                batteryLevel = intent.getIntExtra("level", 0);
                batteryText = batteryPrefix + batteryLevel + "%" + batteryPostfix;
                // The extra is in tenths of a degree. For example, 315 becomes 31.5 C, and for
                // tempUnit 2 it becomes 31.5 * 1.8 + 32 = 88.7 F.
                temperature = intent.getIntExtra("temperature", 0);
                temperature = temperature / 10.0f;
                // Index 0 is a placeholder for tempUnit 0, which hides the temperature.
                float[] temperatureArray = new float[] {
                        0, temperature, temperature * 1.8f + 32
                };
                String[] temperatureString = new String[] {
                        "", "\u00B0C", "\u00B0F"
                };
                temperatureText = String.format("%.1f", temperatureArray[tempUnit]);
                temperatureText = temperaturePrefix + temperatureText + temperatureString[tempUnit] +
                        temperaturePostfix;
            }
            if (lastBatteryLevel != batteryLevel) {
                lastBatteryLevel = batteryLevel;
                levelChanged = true;
            }
            // Skips the final refresh only when neither the level nor the temperature changed.
            if (lastTemperature != temperature) {
                lastTemperature = temperature;
            } else if (!levelChanged) {
                return;
            }
            refreshText();
        }
    };

    /**
     * Reapplies the text color when the system's night state flips. This matters only with
     * darkMode on, since applyTextColor otherwise uses a single color.
     */
    private ComponentCallbacks configCallbacks = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration configuration) {
            if (isNightMode(configuration)) {
                nightMode = true;
                applyTextColor();
            } else {
                nightMode = false;
                applyTextColor();
            }
        }

        @Override
        public void onLowMemory() {
        }
    };

    /**
     * dataX, dataY and dataZ are final, so the constructor fixes them to the x, y and z positions
     * of the accelerometer values.
     */
    public ShowTimeService2() {
        dataX = 0;
        dataY = 1;
        dataZ = 2;
    }

    /**
     * Replaces customDateFormat only when the selected date option is the last entry of the
     * options array; otherwise the previous value stays. parseInt throws if the stored value is
     * not numeric.
     */
    public static void loadCustomDateFormat(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String[] dateFormat = context.getResources().getStringArray(R.array.str_array_date_options);
        if (Integer.parseInt(prefs.getString("key_showtime_date_on2", "0")) == dateFormat.length - 1) {
            customDateFormat = prefs.getString("key_date_format2", context.getString(R.string.str_date_format_default));
        }
    }

    /**
     * Starts a network time query whose result is handled on a Handler bound to the calling
     * thread, so the caller needs a Looper. The handler stores the rounded offset, resets the
     * manual second adjustment, updates the config screen if it is open, and may show a toast.
     */
    public static void startTimeSync(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Calendar calendar = Calendar.getInstance();
                Date systemDate = calendar.getTime();
                String strServer = context.getResources().getString(R.string.str_sync_server);
                String strNetwork = context.getResources().getString(R.string.str_showtime_network);
                String strSystem = context.getResources().getString(R.string.str_showtime_system);
                String strSync = context.getResources().getString(R.string.str_showtime_synchronization);
                String strFail = context.getResources().getString(R.string.str_showtime_connction_fail);
                // A message with what 0 carries the network Date in obj. Any other value is
                // treated as a connection failure and only updates the summary.
                if (msg.what == 0) {
                    syncedTime = (Date) msg.obj;
                    long nowMillis = calendar.getTimeInMillis();
                    long diffMillis = syncedTime.getTime() - nowMillis;
                    // Trace: diffMillis 1234 has remainder 234, and 234 / 500 * 500 = 0, so 234 is
                    // subtracted to give 1000, then 500 is added to give 1500. 1734 keeps 500 of
                    // its 734 remainder to give 1500, then becomes 2000. -1234 has remainder -234
                    // and ends at -500.
                    long remainder = diffMillis % 1000L;
                    // Snap the offset to a 500 ms step
                    diffMillis -= remainder - remainder / 500L * 500L;
                    diffMillis += 500L;
                    SharedPreferences.Editor editor = prefs.edit();
                    // Persisting the offset lets loadSync restore it on the next start. Writing 0
                    // to the second adjustment reaches the registered listener, which reloads it.
                    editor.putLong("key_showtime_sync_sec2", diffMillis);
                    syncOffsetMillis = diffMillis;
                    editor.putInt("key_showtime_adjust_second2", 0);
                    editor.commit();
                    // These static preference objects belong to the config activity and are null
                    // when it is not open.
                    if (ShowTimeConfigActivity2.adjustSecondProgress != null) {
                        ShowTimeConfigActivity2.adjustSecondProgress.setProgressValue(0);
                    }
                    if (ShowTimeConfigActivity2.syncPref != null) {
                        ShowTimeConfigActivity2.syncPref.setSummary(strServer + " : " +
                                syncServer + "\n" + strNetwork + " : " +
                                syncedTime.toLocaleString() + "\n" + strSystem + " : " +
                                systemDate.toLocaleString() + "\n" + strSync + " : " +
                                syncedTime.toLocaleString());
                    }
                    if (prefs.getBoolean("key_showtime_sync_toast2", true)) {
                        Toast.makeText(context, strSync + ":" + syncedTime.toLocaleString(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (ShowTimeConfigActivity2.syncPref != null) {
                        ShowTimeConfigActivity2.syncPref.setSummary(strServer + " : " +
                                syncServer + "\n" + strNetwork + ":" + strFail + "\n" +
                                strSystem + ":" + systemDate.toLocaleString());
                    }
                }
            }
        };
        // Re-reads syncServer before the task starts, so a changed server choice applies to this
        // query.
        loadSyncServer(context);
        // Hands the handler, 5000 and the chosen server to NtpSyncTask. Its result comes back only
        // through the handler above.
        NtpSyncTask syncTask = new NtpSyncTask(handler, 5000, syncServer);
        syncTask.start();
    }

    /**
     * Updates the icon and click action of every 1x12 widget. A click sends the ACTION_CLICK2
     * broadcast to ShowTimeWidget1x12.
     */
    public static void updateWidget(Context context, boolean widgetAlways) {
        PendingIntent pendingIntent;
        Intent intent = new Intent(context, ShowTimeWidget1x12.class);
        intent.setAction("wan.util.showtime.ACTION_CLICK2");
        // API 31 and later require an explicit mutability flag on PendingIntents.
        if (Build.VERSION.SDK_INT >= 31)
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.showtime_widget1x12);
        views.setOnClickPendingIntent(R.id.icon, pendingIntent);
        SharedPreferences setPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // widgetAlways forces the on icon even while key_showtime_on2 is false.
        if (!setPrefs.getBoolean("key_showtime_on2", false) && !widgetAlways)
            views.setImageViewResource(R.id.icon, R.drawable.icon_off);
        else
            views.setImageViewResource(R.id.icon, R.drawable.icon_on2);
        appWidgetManager.updateAppWidget(new ComponentName(context, ShowTimeWidget1x12.class), views);
    }

    /**
     * Adds the invisible anchor window. Any failure, such as a missing overlay permission, is
     * swallowed.
     */
    private void addOverlayView() {
        try {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();

            // TYPE_APPLICATION_OVERLAY is required for overlays from API 26; older releases use
            // TYPE_SYSTEM_OVERLAY.
            params.type = (Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);

            // Setting the position to the top right
            params.gravity = Gravity.RIGHT | Gravity.TOP;

            // From API 30 these layout flags let the anchor extend over the system bar areas, so
            // its height can match the real display height.
            if (Build.VERSION.SDK_INT >= 30)
                params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            else
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // One pixel wide and full height, because only the height is measured.
            params.width = 1;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.format = PixelFormat.TRANSPARENT;

            windowManager.addView(anchorView, params);

        } catch (Exception ignored) {
        }
    }

    /**
     * detachOverlayView calls this only while anchorView is non-null.
     */
    private void removeOverlayView() {
        windowManager.removeView(anchorView);
    }

    /**
     * The last option means a custom server read from key_sync_server_url2, defaulting to the
     * first listed server. Otherwise the selected index picks from the list.
     */
    public static void loadSyncServer(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String[] syncServerVal = context.getResources().getStringArray(R.array.str_array_sync_server_options);
        int selProp = Integer.parseInt(prefs.getString("key_sync_server2", "0"));
        if (selProp == syncServerVal.length - 1)
            syncServer = prefs.getString("key_sync_server_url2", syncServerVal[0]);
        else
            syncServer = syncServerVal[selProp];
    }

    /**
     * App-list mode shows the text only while an enabled app is in front, so the ticker state is
     * rechecked.
     */
    public void loadAppList() {
        appListOn = prefs.getBoolean("key_showtime_app_list_on2", false);
        refreshTickerState();
    }

    public void loadShadowColor() {
        shadowColor = prefs.getInt("key_showtime_text_shadow_color2", Color.BLACK);
        applyShadow();
    }

    /**
     * The preference stores an index into a resource array of intervals. refreshText compares the
     * parsed entry with half-day seconds.
     */
    public void loadAutoSyncInterval() {
        autoSyncInterval = Integer.parseInt(
                getResources().getStringArray(R.array.str_array_auto_sync_interval_options_times)[
                        Integer.parseInt(prefs.getString("key_auto_sync_interval2", "6"))]);
    }

    /**
     * The preference stores transparency as a percentage. For example, 10 gives opacity 90, and 90
     * * 255 / 100 = 229 in integer math. Outline and shadow are reapplied because they share this
     * alpha.
     */
    public void loadTextAlpha() {
        textAlpha = 100 - prefs.getInt("key_showtime_text_color_trans2", 10);
        textAlpha = textAlpha * 255 / 100;
        textView.setTextColor(Color.argb(textAlpha, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
        applyOutline();
        applyShadow();
    }

    public void loadAutoSyncOn() {
        autoSyncOn = prefs.getBoolean("key_auto_sync_on2", false);
    }

    /**
     * Font index 0 to 3 selects default, bold, serif or monospace in applyFont.
     */
    public void loadFont() {
        fontIndex = Integer.parseInt(prefs.getString("key_showtime_text_font2", "0"));
        applyFont(fontIndex);
    }

    /**
     * The default 0 is a fully transparent background.
     */
    public void loadBackColor() {
        backColor = prefs.getInt("key_showtime_back_color2", 0);
        textView.setBackgroundColor(backColor);
    }

    /**
     * Parsed from a string preference that defaults to 1, top-center. It does not move the window
     * itself.
     */
    public void loadGravity() {
        gravityIndex = Integer.parseInt(prefs.getString("key_showtime_text_gravity2", "1"));
    }

    /**
     * Rebuilds batteryText from the last known level, so new wrappers show before the next battery
     * broadcast.
     */
    public void loadBattery() {
        showBattery = prefs.getBoolean("key_showtime_show_battery2", false);
        batteryPrefix = prefs.getString("key_pre_battery2", "(");
        batteryPostfix = prefs.getString("key_post_battery2", ")");
        batteryText = batteryPrefix + batteryLevel + "%" + batteryPostfix;
    }

    /**
     * Recomputes the window position, forcing a new burn direction when burn-in is on, and
     * realigns the text inside the view.
     */
    public void loadTextPos() {
        textPosOn = prefs.getBoolean("key_showtime_text_pos_on2", true);
        updatePosition(gravityIndex, true);
        applyTextGravity(gravityIndex);
    }

    /**
     * The preference stores an index into an array of pixel distances. Forcing a new burn
     * direction applies the new distance at once.
     */
    public void loadBurnDistance() {
        burnDistance = Integer.parseInt(
                getResources().getStringArray(R.array.str_array_burn_distance_options_pixels)[
                        Integer.parseInt(prefs.getString("key_burn_distance2", "4"))]);
        updatePosition(gravityIndex, true);
    }

    public void loadTextPosX() {
        textPosX = prefs.getInt("key_showtime_text_pos_x2", 0);
        updatePosition(gravityIndex, false);
        applyTextGravity(gravityIndex);
    }

    public void loadBurnInterval() {
        burnInterval = Integer.parseInt(
                getResources().getStringArray(R.array.str_array_burn_interval_options_times)[
                        Integer.parseInt(prefs.getString("key_burn_interval2", "6"))]);
        updatePosition(gravityIndex, true);
    }

    public void loadTextPosY() {
        textPosY = prefs.getInt("key_showtime_text_pos_y2", 60);
        updatePosition(gravityIndex, false);
        applyTextGravity(gravityIndex);
    }

    /**
     * Calls updatePosition with a forced direction, so enabling burn-in shifts the text
     * immediately.
     */
    public void loadBurn() {
        burnOn = prefs.getBoolean("key_burn_on2", false);
        updatePosition(gravityIndex, true);
    }

    /**
     * Values other than 0, 1 and 2 leave the current rotation unchanged.
     */
    public void loadRotation() {
        rotationIndex = Integer.parseInt(prefs.getString("key_showtime_text_rotation2", "0"));
        switch (rotationIndex) {
            case 0:
                textView.setRotationNone();
                break;
            case 1:
                textView.setRotationDownward();
                break;
            case 2:
                textView.setRotationUpward();
                break;
        }
    }

    public void loadDarkMode() {
        darkMode = prefs.getBoolean("key_darkmode_on2", false);
    }

    /**
     * The shadow offset scales with text size, so the shadow is reapplied.
     */
    public void loadTextSize() {
        textSize = prefs.getInt("key_showtime_text_size2", 20);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        applyShadow();
    }

    /**
     * updateTimePattern reads timeOn to decide whether only seconds are shown, so timeOn is loaded
     * first.
     */
    public void loadTime() {
        timeOn = prefs.getBoolean("key_showtime_time_on2", true);
        updateTimePattern();
        timePrefix = prefs.getString("key_pre_time2", "");
        timePostfix = prefs.getString("key_post_time2", "");
    }

    /**
     * Picks a formatter by dateOption and locale, so updateTimePattern must have set the locale
     * flags first. Each pattern table has 25 entries, indices 0 to 24.
     */
    public void loadDate() {
        dateOption = Integer.parseInt(prefs.getString("key_showtime_date_on2", "0"));
        // An invalid custom pattern makes the constructor throw. The old formatter stays, a toast
        // appears, and the default pattern is written back; that write reaches
        // onSharedPreferenceChanged for key_date_format2, which reloads the date.
        if (dateOption == 25) {
            loadCustomDateFormat(this);
            try {
                dateFormatter = new SimpleDateFormat(customDateFormat, Locale.getDefault());
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.str_date_format_not_valid), Toast.LENGTH_LONG).show();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("key_date_format2", getString(R.string.str_date_format_default));
                editor.commit();
            }
        } else if (koreanLocale) {
            String[] dateOptionPattern = {"", "yyyy\ub144M\uc6d4d\uc77c(E)", "yyyy\ub144M\uc6d4d\uc77c E", "yyyy/M/d(E)", "yyyy/M/d E", "yyyy-M-d(E)", "yyyy-M-d E",
                    "M\uc6d4d\uc77c(E)", "M\uc6d4d\uc77c E", "M\uc6d4d\uc77c(E)", "M/d(E)", "M/d E",  "M-d(E)", "M-d E",
                    "d(E)", "d E", "E", "yyyy\ub144M\uc6d4d\uc77c", "yyyy/M/d", "yyyy-M-d", "M\uc6d4d\uc77c", "M/d", "M-d", "M", "d"};
            dateFormatter = new SimpleDateFormat(dateOptionPattern[dateOption], Locale.KOREA);
        } else if (japaneseLocale) {
            String[] dateOptionPattern = {"", "yyyy\u5E74M\u6708d\u65E5(E)", "yyyy\u5E74M\u6708d\u65E5 E", "yyyy/M/d(E)", "yyyy/M/d E", "yyyy-M-d(E)", "yyyy-M-d E",
                    "M\u6708d\u65E5(E)", "M\u6708d\u65E5 E", "M\u6708d\u65E5(E)", "M/d(E)", "M/d E", "M-d(E)", "M-d E", "d(E)", "d\u65E5 E", "E",
                    "yyyy\u5E74M\u6708d\u65E5", "yyyy/M/d", "yyyy-M-d", "M\u6708d\u65E5", "M/d", "M-d", "M\u6708", "d\u65E5"};
            dateFormatter = new SimpleDateFormat(dateOptionPattern[dateOption], Locale.JAPAN);
        } else if (chineseLocale) {
            String[] dateOptionPattern = {"", "yyyy\u5E74M\u6708d\u65E5(E)", "yyyy\u5E74M\u6708d\u65E5 E", "yyyy/M/d(E)", "yyyy/M/d E", "yyyy-M-d(E)", "yyyy-M-d E",
                    "M\u6708d\u65E5(E)", "M\u6708d\u65E5 E", "M\u6708d\u65E5(E)", "M/d(E)", "M/d E", "M-d(E)", "M-d E", "d(E)", "d\u65E5 E", "E",
                    "yyyy\u5E74M\u6708d\u65E5", "yyyy/M/d", "yyyy-M-d", "M\u6708d\u65E5", "M/d", "M-d", "M\u6708", "d\u65E5"};
            dateFormatter = new SimpleDateFormat(dateOptionPattern[dateOption], Locale.CHINA);
        } else {
            // Options 1 to 3 leave dateFormatter unchanged and use a DateFormat style instead;
            // refreshText mirrors this split.
            if (dateOption > 3) {
                String[] dateOptionPattern = {"", "", "", "", "MMM d(E)", "MMM d E", "M.d(E)", "M/d(E)", "M-d(E)",
                        "d.M(E)", "d/M(E)", "d-M(E)", "d(E)", "d E", "E", "E d/M", "E d MMM",
                        "M.d", "M/d", "M-d", "d.M", "d/M", "d-M", "M", "d"};
                dateFormatter = new SimpleDateFormat(dateOptionPattern[dateOption], Locale.getDefault());
            } else {
                // Option 1 maps to FULL, 2 to MEDIUM and 3 to SHORT. Entry 0 only fills the slot,
                // since option 0 hides the date.
                int[] dateListOption = {DateFormat.FULL, DateFormat.FULL, DateFormat.MEDIUM, DateFormat.SHORT};
                dateStyleFormat = DateFormat.getDateInstance(dateListOption[dateOption], Locale.getDefault());
            }
        }
        datePrefix = prefs.getString("key_pre_date2", "");
        datePostfix = prefs.getString("key_post_date2", "");
    }

    /**
     * The preference stores an index into a resource array whose entry becomes precision. Both
     * counters are reset so rainbow and FPS sampling restart from 0.
     */
    public void loadPrecision() {
        precision = Integer.parseInt(
                getResources().getStringArray(R.array.str_array_time_precision_options_values)[
                        Integer.parseInt(prefs.getString("key_showtime_time_precision2", "0"))]);
        frameCounter = 0;
        secCounter = 0;
        updateTimePattern();
    }

    /**
     * With drag on, restores the saved offsets and their screen fractions. Turning drag off leaves
     * the offsets in place; buildLayoutParams then uses the non-drag path.
     */
    public void loadDragOn() {
        dragOn = prefs.getBoolean("key_showtime_text_drag_on2", false);
        if (dragOn) {
            loadDragPosition();
            updateRelativePosition();
        }
    }

    /**
     * The countdown end is stored statically on the config activity, with 0 meaning no timer.
     */
    public void loadTimer() {
        timerOn = prefs.getBoolean("key_timer_on2", false);
        if (timerOn) {
            ShowTimeConfigActivity2.timerSeconds = prefs.getInt("key_timer_time_sec2", 600);
            // The extra 500 ms keeps the first whole-second division at the full value. For
            // example, 600 s gives an end 600500 ms ahead, and 600500 / 1000 = 600, shown as
            // 00:10:00.
            ShowTimeConfigActivity2.timerEndMillis = System.currentTimeMillis() +
                    ShowTimeConfigActivity2.timerSeconds * 1000 + 500L;
        } else {
            ShowTimeConfigActivity2.timerEndMillis = 0L;
        }
        timerPrefix = prefs.getString("key_pre_timer2", "[");
        timerPostfix = prefs.getString("key_post_timer2", "]");
    }

    /**
     * Reports the music stream level, the same stream whose maximum goes into the default volume
     * postfix.
     */
    int currentVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Returns the last sampled value unless secCounter is 0, in which case it takes a new sample
     * from currentFps.
     */
    String fpsText() {
        String strFps = "" + fpsValue;
        if (secCounter == 0) {
            fpsValue = currentFps;
            strFps = "" + fpsValue;
        }
        return strFps;
    }

    /**
     * The default postfix embeds the music stream maximum, for example "/15)" when the maximum is
     * 15, so the item reads like "(Vol:7/15)".
     */
    public void loadVolume() {
        volumeOn = prefs.getBoolean("key_showtime_volume_on2", false);
        if (volumeOn) {
            if (volumeObserver == null) {
                volumeObserver = new VolumeObserver(this, new Handler());
                getApplicationContext().getContentResolver().registerContentObserver(
                        Settings.System.CONTENT_URI, true, volumeObserver);
            }
            volumePrefix = prefs.getString("key_pre_volume2", "(Vol:");
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumePostfix = prefs.getString("key_post_volume2", "/" + maxVolume + ")");
        } else {
            if (volumeObserver != null) {
                getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
                volumeObserver = null;
            }
        }
    }

    /**
     * Goes through instance, so during the first onCreate, while instance is still null, neither
     * branch runs.
     */
    public void loadFps() {
        fpsOn = prefs.getBoolean("key_showtime_fps_on2", false);
        if (fpsOn && instance != null) {
            instance.startFps();
        } else if (instance != null) {
            instance.stopFps();
        }
        fpsPrefix = prefs.getString("key_pre_fps2", "[FPS:");
        fpsPostfix = prefs.getString("key_post_fps2", "]");
    }

    /**
     * Stores the drag position as a screen fraction. For example, width 1080 with dragOffsetX 100
     * gives (540 + 100) / 1080 = 0.593.
     */
    public void updateRelativePosition() {
        WindowManager systemService = (WindowManager)getSystemService(WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        systemService.getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        relativeX = (width/ 2 + dragOffsetX) / (float) width;
        relativeY = (height / 2 + dragOffsetY) / (float) height;
    }

    // 0 = Day
    // 1 = Night
    // -1 = Unknown
    int uiModeType() {
        // Masks out the night bits; UI_MODE_NIGHT_UNDEFINED falls through to -1.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_NO:
                return 0;
            case Configuration.UI_MODE_NIGHT_YES:
                return 1;
        }
        return -1;
    }

    /**
     * Fullscreen detection needs the anchor window only while this option is on.
     */
    public void loadFullscreen() {
        fullscreenOn = prefs.getBoolean("key_showtime_fullscreen_on2", false);
        if (fullscreenOn)
            attachOverlayView();
        else
            detachOverlayView();
    }

    public void loadDragPosition() {
        dragOffsetX = prefs.getInt("savedLayoutParamsforDragX2", 0);
        dragOffsetY = prefs.getInt("savedLayoutParamsforDragY2", 0);
    }

    /**
     * Re-reads the icon option and re-evaluates the foreground notification.
     */
    public void loadIcon(boolean foregroundOn) {
        iconOn = prefs.getBoolean("key_showtime_icon_on", false);
        updateForeground();
    }

    /**
     * Builds the foreground notification in one of three forms. With icon and power both on it is
     * high-priority and ongoing; otherwise it is minimum priority, ongoing only with switchOn. A
     * custom two-toggle view is attached whenever switchOn is set, and tapping opens
     * ShowTimeConfigActivity2.
     */
    public Notification buildNotification() {
        Notification notification;
        Intent intent;
        PendingIntent toggle1PendingIntent, toggle2PendingIntent, contentPendingIntent;
        RemoteViews contentView;

        // The two toggles broadcast to different widget classes with different actions, so their
        // PendingIntents stay distinct despite sharing request code 0.
        if (switchOn) {
            intent = new Intent(this, ShowTimeWidget1x1.class);
            intent.setAction("wan.util.showtime.ACTION_CLICK");
            if (Build.VERSION.SDK_INT >= 31)
                toggle1PendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            else
                toggle1PendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            intent = new Intent(this, ShowTimeWidget1x12.class);
            intent.setAction("wan.util.showtime.ACTION_CLICK2");
            if (Build.VERSION.SDK_INT >= 31)
                toggle2PendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            else
                toggle2PendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            contentView = new RemoteViews(getPackageName(), R.layout.showtime_notibar);
            contentView.setImageViewResource(R.id.custom_noti_icon, R.drawable.icon);

            contentView.setOnClickPendingIntent(R.id.imageToggle, toggle1PendingIntent);
            contentView.setOnClickPendingIntent(R.id.imageToggle2, toggle2PendingIntent);
            //
            themeIndex = Integer.parseInt(prefs.getString("key_showtime_theme", "0"));
            if(themeIndex == 0) {
                contentView.setInt(R.id.custom_noti_back, "setBackgroundColor", Color.WHITE);
            } else {
                contentView.setInt(R.id.custom_noti_back, "setBackgroundColor", Color.BLACK);
            }

            // The first toggle reflects ShowTimeService.showtimeOn, the other service's flag,
            // while the second reflects this service's powerOn.
            if (ShowTimeService.showtimeOn)
                contentView.setImageViewResource(R.id.imageToggle, R.drawable.toggle_on);
            else
                contentView.setImageViewResource(R.id.imageToggle, R.drawable.toggle_off);

            if (powerOn)
                contentView.setImageViewResource(R.id.imageToggle2, R.drawable.toggle_on2);
            else
                contentView.setImageViewResource(R.id.imageToggle2, R.drawable.toggle_off);
        } else {
            contentView = null;
        }

        appName = getResources().getString(R.string.str_app_name);
        notificationText = getResources().getString(R.string.str_showtime_text_notification);
        int flag;
        intent = new Intent(this, ShowTimeConfigActivity2.class);
        // Below API 31 the content intent uses no flags, so an existing PendingIntent for the same
        // intent is returned as is.
        if (Build.VERSION.SDK_INT >= 31)
            flag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        else
            flag = 0;
        contentPendingIntent = PendingIntent.getActivity(this, 0, intent, flag);

        // Icon plus power gives a persistent high-priority notification; every other case uses
        // minimum priority.
        if (iconOn && powerOn) {
            if (Build.VERSION.SDK_INT >= 26)
                notification = new NotificationCompat.Builder(this, ShowTimeApplication.channelId)
                        .setSmallIcon(R.drawable.noti).setWhen(System.currentTimeMillis())
                        .setAutoCancel(false).setOngoing(true).setPriority(NotificationCompat.PRIORITY_HIGH).setContentIntent(contentPendingIntent).setContentTitle(appName)
                        .setContentText(notificationText).build();
            else
                notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.noti).setWhen(System.currentTimeMillis())
                        .setAutoCancel(false).setOngoing(true).setPriority(NotificationCompat.PRIORITY_HIGH).setContentIntent(contentPendingIntent).setContentTitle(appName)
                        .setContentText(notificationText).build();
        } else {
            if (switchOn)
                if (Build.VERSION.SDK_INT >= 26) {
                    notification = new NotificationCompat.Builder(this, ShowTimeApplication.channelId)
                            .setSmallIcon(R.drawable.noti).setWhen(System.currentTimeMillis())
                            .setAutoCancel(false).setOngoing(true).setPriority(NotificationCompat.PRIORITY_MIN).setContentIntent(contentPendingIntent).setContentTitle(appName)
                            .setContentText(notificationText).build();
                }
                else {
                    notification = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.noti).setWhen(System.currentTimeMillis())
                            .setAutoCancel(false).setOngoing(true).setPriority(NotificationCompat.PRIORITY_MIN).setContentIntent(contentPendingIntent).setContentTitle(appName)
                            .setContentText(notificationText).build();
                }
            else if (Build.VERSION.SDK_INT >= 26)
                notification = new NotificationCompat.Builder(this, ShowTimeApplication.channelId)
                        .setSmallIcon(R.drawable.noti).setWhen(System.currentTimeMillis())
                        .setAutoCancel(true).setOngoing(false).setPriority(NotificationCompat.PRIORITY_MIN).setContentIntent(contentPendingIntent).setContentTitle(appName)
                        .setContentText(notificationText).build();
            else
                notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.noti).setWhen(System.currentTimeMillis())
                        .setAutoCancel(true).setOngoing(false).setPriority(NotificationCompat.PRIORITY_MIN).setContentIntent(contentPendingIntent).setContentTitle(appName)
                        .setContentText(notificationText).build();
        }
        // The custom view replaces the standard layout only when switchOn is set; contentView is
        // null otherwise.
        if (switchOn)
            notification.contentView = contentView;

        setMiuiNotificationIcon(notification);
        return notification;
    }

    /**
     * Returns a new params object and also stores it in layoutParams. Non-drag modes anchor the
     * window by gravityIndex, with optional manual offsets.
     */
    WindowManager.LayoutParams buildLayoutParams() {
        // Drag mode leaves the window touchable so the touch listener receives drags (below API 26
        // as TYPE_PHONE, since system overlays take no touches). The other modes add
        // FLAG_NOT_TOUCHABLE so touches pass through to the app underneath.
        if (dragOn) {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    (Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE),
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            layoutParams.x = dragOffsetX;
            layoutParams.y = dragOffsetY;
        } else {
            if (statusOn) {
                int tempFlags;
                if (Build.VERSION.SDK_INT >= 30)
                    tempFlags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                else tempFlags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        (Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY),
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                tempFlags, PixelFormat.TRANSLUCENT);
            } else {
                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        (Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY),
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            }
            // Both branches re-read gravity through loadGravity, so the layout follows the stored
            // anchor even if gravityIndex was stale.
            layoutParams.horizontalMargin = 0;
            if (textPosOn) {
                loadGravity();
                layoutParams.gravity = gravityForIndex(gravityIndex);
                // Offsets are negated for the right column (2, 5, 8) and bottom row (6 to 8),
                // where the window manager measures from the right or bottom edge. A positive
                // textPosX then still moves the text right, and a positive textPosY still moves it
                // down.
                layoutParams.x = gravityIndex == 2 || gravityIndex == 5 || gravityIndex == 8 ? -textPosX : textPosX;
                layoutParams.y = gravityIndex >= 6 && gravityIndex <= 8 ? -textPosY : textPosY;
            } else {
                loadGravity();
                layoutParams.gravity = gravityForIndex(gravityIndex);
                layoutParams.x = 0;
                layoutParams.y = 0;
            }
        }
        return layoutParams;
    }

    /**
     * Any reflection failure, such as the class not existing on the device, is caught, and the
     * notification is left unmodified.
     */
    void setMiuiNotificationIcon(Notification notification) {
        try {
            // Force MIUI to display custom small icon in the status bar notification
            Object miuiNotification = Class
                    .forName("android.app.MiuiNotification")
                    .newInstance();

            Field customizedIcon = miuiNotification.getClass().getDeclaredField("customizedIcon");
            customizedIcon.setAccessible(true);
            customizedIcon.set(miuiNotification, true);

            Field field = notification.getClass().getField("extraNotification");
            field.setAccessible(true);
            field.set(notification, miuiNotification);

        } catch (Exception ignored) {
        }
    }

    public void loadLineBreak1() {
        lineBreak1 = prefs.getBoolean("key_showtime_line_break1_on2", false);
    }

    /**
     * Registered on the application context, so onDestroy unregisters it from that same context.
     */
    void registerBatteryReceiver(Context context) {
        context.getApplicationContext().registerReceiver(batteryReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
    }

    public void loadLineBreak2() {
        lineBreak2 = prefs.getBoolean("key_showtime_line_break2_on2", false);
    }

    /**
     * Creates and adds the anchor only when none exists, then listens for its global layouts,
     * where fullscreen is detected.
     */
    void attachOverlayView() {
        if (anchorView == null) {
            anchorView = new View(this);
            addOverlayView();
        }
        if (anchorView != null)
            anchorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void loadLineBreak3() {
        lineBreak3 = prefs.getBoolean("key_showtime_line_break3_on2", false);
    }

    void registerLocationReceiver(Context context) {
        context.getApplicationContext().registerReceiver(locationReceiver,
                new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    public void loadLineBreak4() {
        lineBreak4 = prefs.getBoolean("key_showtime_line_break4_on2", false);
    }

    void registerWifiReceiver(Context context) {
        context.getApplicationContext().registerReceiver(wifiReceiver, new IntentFilter(
                WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    public void loadLineBreak5() {
        lineBreak5 = prefs.getBoolean("key_showtime_line_break5_on2", false);
    }

    void registerScreenReceiver(Context context) {
        context.getApplicationContext().registerReceiver(screenReceiver,
                new IntentFilter("android.intent.action.SCREEN_ON"));
        context.getApplicationContext().registerReceiver(screenReceiver,
                new IntentFilter("android.intent.action.SCREEN_OFF"));
    }

    public void loadMemo() {
        memo = prefs.getString("key_showtime_memo2", getResources().getString(R.string.str_memo));
    }

    /**
     * Registers this service for the first accelerometer reported, at normal rate. Nothing happens
     * on a device without one.
     */
    void registerSensor() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensorList.isEmpty() == false) {
                sensorManager.registerListener(this, sensorList.get(0),
                        SensorManager.SENSOR_DELAY_NORMAL);
                sensorManager.registerListener(this, sensorList.get(0),
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    public void loadMemoOn() {
        memoOn = prefs.getBoolean("key_showtime_memo_on2", false);
        memoPrefix = prefs.getString("key_pre_memo2", "");
        memoPostfix = prefs.getString("key_post_memo2", "");
    }

    /**
     * All five actions go to the same receiver, which dispatches by action.
     */
    void registerTimeReceiver(Context context) {
        context.getApplicationContext().registerReceiver(timeReceiver, new IntentFilter(
                "android.intent.action.TIME_TICK"));
        context.getApplicationContext().registerReceiver(timeReceiver, new IntentFilter(
                "android.intent.action.TIME_SET"));
        context.getApplicationContext().registerReceiver(timeReceiver, new IntentFilter(
                "android.intent.action.TIMEZONE_CHANGED"));
        context.getApplicationContext().registerReceiver(timeReceiver, new IntentFilter(
                "android.intent.action.USER_PRESENT"));
        context.getApplicationContext().registerReceiver(timeReceiver, new IntentFilter(
                "android.intent.action.LOCALE_CHANGED"));
    }

    public void loadMemory() {
        memoryOn = prefs.getBoolean("key_showtime_memory_on2", false);
        memoryPrefix = prefs.getString("key_pre_memory2", "(RAM:");
        memoryPostfix = prefs.getString("key_post_memory2", "MB)");
    }

    /**
     * commit writes synchronously. These keys have no branch in onSharedPreferenceChanged, which
     * still runs updateLayout and refreshText afterwards.
     */
    public void saveDragPosition() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("savedLayoutParamsforDragX2", dragOffsetX);
        editor.putInt("savedLayoutParamsforDragY2", dragOffsetY);
        editor.commit();
    }

    /**
     * Creates the ticker if needed and sets its interval, then decides whether to pause or resume
     * it.
     */
    public void refreshTickerState() {
        ensureTicker();
        powerOn = prefs.getBoolean("key_showtime_on2", false);
        // Pauses in two cases. The first is when nothing makes the text visible: main switch off,
        // no active fullscreen trigger and app list off. The second is when app list is off and
        // rainbow, seconds, timer, burn-in, memory and FPS are all off, leaving only minute
        // updates from the time-tick broadcast.
        if ((!powerOn && (!fullscreenOn || fullscreenActive == false) && appListOn == false) || (appListOn ==  false &&
                rainbowOn == false && showSecond == false && timerOn == false && burnOn == false && memoryOn == false && fpsOn == false)) {
            if (ticker != null)
                ticker.pauseTicking();
            return;
        }
        if (ticker != null)
            ticker.resumeTicking();
    }

    /**
     * Builds timePattern from the 24-hour, seconds, precision and AM/PM options, then constructs
     * timeFormatter. It must run again after any of those options change, which is why their load
     * methods call it.
     */
    public void updateTimePattern() {
        if (Locale.getDefault().getLanguage().equals("ko"))
            koreanLocale = true;
        else koreanLocale = false;

        if (Locale.getDefault().getLanguage().equals("ja"))
            japaneseLocale = true;
        else japaneseLocale = false;

        if (Locale.getDefault().getLanguage().equals("zh"))
            chineseLocale = true;
        else chineseLocale = false;

        // For example, 24-hour with seconds and precision 2 gives "HH:mm:ss.SS"; without seconds
        // it gives "HH:mm".
        if (use24Hour) {
            if (showSecond) {
                switch (precision) {
                    case 0 :
                        timePattern = "HH:mm:ss";
                        break;
                    case 1 :
                        timePattern = "HH:mm:ss.S";
                        break;
                    case 2 :
                        timePattern = "HH:mm:ss.SS";
                        break;
                    case 3 :
                        timePattern = "HH:mm:ss.SSS";
                        break;
                }
            } else {
                timePattern = "HH:mm";
            }
        } else {
            if (showSecond) {
                if (precision > 0) {
                    if (showAmPm) {
                        // In the Korean, Chinese and Japanese locales the AM/PM marker goes before
                        // the hour, as in "aa h:mm:ss". Elsewhere it follows, as in "h:mm:ss aa".
                        if(koreanLocale || chineseLocale || japaneseLocale) {
                            switch (precision) {
                                case 0 :
                                    timePattern = "aa h:mm:ss";
                                    break;
                                case 1 :
                                    timePattern = "aa h:mm:ss.S";
                                    break;
                                case 2 :
                                    timePattern = "aa h:mm:ss.SS";
                                    break;
                                case 3 :
                                    timePattern = "aa h:mm:ss.SSS";
                                    break;
                            }
                        } else {
                            switch (precision) {
                                case 0 :
                                    timePattern = "h:mm:ss aa";
                                    break;
                                case 1 :
                                    timePattern = "h:mm:ss.S aa";
                                    break;
                                case 2 :
                                    timePattern = "h:mm:ss.SS aa";
                                    break;
                                case 3 :
                                    timePattern = "h:mm:ss.SSS aa";
                                    break;
                            }
                        }
                    } else {
                        switch (precision) {
                            case 0 :
                                timePattern = "h:mm:ss";
                                break;
                            case 1 :
                                timePattern = "h:mm:ss.S";
                                break;
                            case 2 :
                                timePattern = "h:mm:ss.SS";
                                break;
                            case 3 :
                                timePattern = "h:mm:ss.SSS";
                                break;
                        }
                    }
                } else {
                    if (showAmPm) {
                        if(koreanLocale || chineseLocale || japaneseLocale) {
                            timePattern = "aa h:mm:ss";
                        } else {
                            timePattern = "h:mm:ss aa";
                        }
                    } else {
                        timePattern = "h:mm:ss";
                    }
                }
            } else {
                if (showAmPm) {
                    if(koreanLocale || chineseLocale || japaneseLocale) {
                        timePattern = "aa h:mm";
                    } else {
                        timePattern = "h:mm aa";
                    }
                } else {
                    timePattern = "h:mm";
                }
            }
        }
        // With the time item off but seconds on, only seconds remain; for example, precision 0
        // gives "ss", so the time slot shows a running seconds count.
        if (!timeOn && showSecond) {
            if (precision > 0) {
                switch (precision) {
                    case 0 :
                        timePattern = "ss";
                        break;
                    case 1 :
                        timePattern = "ss.S";
                        break;
                    case 2 :
                        timePattern = "ss.SS";
                        break;
                    case 3 :
                        timePattern = "ss.SSS";
                        break;
                }
            } else {
                timePattern = "ss";
            }
            timeFormatter = new SimpleDateFormat(timePattern, Locale.getDefault());
        } else {
            timeFormatter = new SimpleDateFormat(timePattern, Locale.getDefault());
        }
    }

    /**
     * Sets the view width to the widest line plus the outline on both sides, so stroked glyphs are
     * not clipped. Empty text hides the view instead.
     */
    public void updateTextWidth() {
        if (outputText == null || outputText.length() == 0) {
            if (textView == null) return;
            textView.setVisibility(View.INVISIBLE);
            return;
        } else {
            if (textView == null) return;
            textView.setVisibility(View.VISIBLE);
        }
        try {
            float maxWidth;
            float f;
            // Each line is measured separately because line-break items can put several lines in
            // one string.
            String[] lines = outputText.toString().split("\n");
            maxWidth = textView.getPaint().measureText(lines[0]);
            for (int i = 1; i < lines.length; i++) {
                f = textView.getPaint().measureText(lines[i]);
                if (f > maxWidth) {
                    maxWidth = f;
                }
            }
            // For example, a widest line of 180.4 px with outlineSize 5 gives 5 * 2 + 180 = 190.
            if (maxWidth > 0) textView.setWidth(outlineSize * 2 + (int) maxWidth);
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates the view once; later calls reuse it.
     */
    public void ensureTextView() {
        if (textView == null)
            textView = new ShowTimeTextView(this);
    }

    /**
     * Choreographer.getInstance() is per thread and needs a Looper, so this belongs on the main
     * thread. An existing callback is reused, taken off the queue first so it is never queued twice.
     */
    public void startFps() {
        stopFps();
        if (frameCallback != null)
            Choreographer.getInstance().postFrameCallback(frameCallback);
        else {
            createFrameCallback();
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }

    /**
     * Adds the text window with the current layout params and a touch listener that drags it.
     * Touches reach the listener only when buildLayoutParams has left the window touchable.
     * Exceptions from addView are swallowed.
     */
    public void attachTextView() {
        if (layoutParams == null)
            layoutParams = buildLayoutParams();
        if (textView != null) {
            try {
                textView.setOnTouchListener(new View.OnTouchListener() {
                    private int downLayoutX;
                    private int downLayoutY;
                    private float downRawX;
                    private float downRawY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                // This is the position of layout that don't change if view moves.
                                downLayoutX = layoutParams.x;
                                downLayoutY = layoutParams.y;
                                // These are changing position of view.
                                downRawX = event.getRawX();
                                downRawY = event.getRawY();
                                return true;
                            }
                            case MotionEvent.ACTION_UP: {
                                // Saving the drag relative position so that we can restore position
                                // later when orientation of device changes.
                                updateRelativePosition();
                                saveDragPosition();
                                return true;
                            }
                            case MotionEvent.ACTION_MOVE: {
                                // Keep updating new position in layout params when it changes.
                                float upRawX = event.getRawX();
                                float upRawY = event.getRawY();
                                // The difference indicates how far the view move.
                                layoutParams.x = downLayoutX + (int) (upRawX - downRawX);
                                layoutParams.y = downLayoutY + (int) (upRawY - downRawY);
                                // Update layout param.
                                windowManager.updateViewLayout(textView, layoutParams);
                                // Offsets are tracked live so that updatePosition and
                                // buildLayoutParams reuse the dragged position.
                                dragOffsetX = layoutParams.x;
                                dragOffsetY = layoutParams.y;
                                return true;
                            }
                        }
                        return false;
                    }
                });
                windowManager.addView(textView, layoutParams);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns "WiFi", a mobile generation label, or "MOBILE" for unknown subtypes. It returns ""
     * when there is no connected network or on any exception.
     */
    public String currentNetworkType() {
        String netType = "";
        try {
            NetworkInfo networkInfo;
            if (connectivityManager == null)
                connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return netType;
            networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) return netType;
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WiFi";
            }
            else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                int networkType = networkInfo.getSubtype();
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        netType = "2G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        netType = "3G";
                        break;

                    // IWLAN is reported in the same group as LTE.
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        netType = "LTE";
                        break;

                    case TelephonyManager.NETWORK_TYPE_NR:
                        netType = "5G";
                        break;

                    default:
                        netType = "MOBILE";
                        break;
                }
            }
        } catch (Exception ignored) {
        }
        return netType;
    }

    /**
     * Leaves frameCallback in place so that startFps can repost the same object.
     */
    public void stopFps() {
        if (frameCallback != null)
            Choreographer.getInstance().removeFrameCallback(frameCallback);
    }

    /**
     * The field is cleared only after the removal succeeds.
     */
    public void removeTextView() {
        if (textView != null) {
            try {
                windowManager.removeView(textView);
                textView = null;
            } catch (Exception ignored) {
            }
        }
    }

    public void loadNetwork() {
        networkOn = prefs.getBoolean("key_showtime_network_on2", false);
        networkPrefix = prefs.getString("key_pre_network2", "(");
        networkPostfix = prefs.getString("key_post_network2", ")");
    }

    /**
     * Removes the listener before removing the window, then clears anchorView so attachOverlayView
     * can create a fresh one.
     */
    void detachOverlayView() {
        if (anchorView != null) {
            anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
            removeOverlayView();
            anchorView = null;
        }
    }

    /**
     * Uses the same 3x3 table as applyTextGravity and updatePosition; an index outside 0 to 8
     * throws.
     */
    public int gravityForIndex(int gravityIndex) {
        int[] gravityArray = {Gravity.LEFT | Gravity.TOP, Gravity.CENTER_HORIZONTAL | Gravity.TOP, Gravity.RIGHT | Gravity.TOP,
                Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.CENTER, Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                Gravity.LEFT | Gravity.BOTTOM, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, Gravity.RIGHT | Gravity.BOTTOM};
        return gravityArray[gravityIndex];
    }

    /**
     * Returns the SSID and/or signal strength for the network item. It tries WifiManager first,
     * then the active network's extra info, then WifiManager again when fine location permission
     * is granted. It returns "" when neither part is requested or on any exception.
     */
    public String wifiInfoText(boolean showSsid, boolean showStrength) {
        try {
            int signalLevel;
            WifiInfo wifiInfo = null;
            if (wifiManager == null)
                wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) return "";
            wifiInfo = wifiManager.getConnectionInfo();
            String netInfo = null;
            String wifiLabel = "";
            if (wifiInfo != null) netInfo = wifiInfo.getSSID();
            // Without location permission the system reports "<unknown ssid>", so other sources
            // are tried.
            if (netInfo == null || netInfo.equals("<unknown ssid>")) {
                NetworkInfo networkInfo;
                ConnectivityManager conManager;
                conManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                networkInfo = conManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    netInfo = networkInfo.getExtraInfo();
                }
            }
            if ((netInfo == null || netInfo.equals("<unknown ssid>") || netInfo.equals("")) &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                wifiInfo = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                // Only a completed association supplies the SSID here.
                if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                    netInfo = wifiInfo.getSSID();

                }
            }
            // Known values are remembered in lastSsid; a still-unknown SSID is shown as
            // "<unknown>".
            if(netInfo != null && !netInfo.equals("<unknown ssid>")) {
                lastSsid = netInfo;
            } else {
                netInfo = "<unknown>";
            }
            // The system returns the SSID wrapped in double quotes, which are stripped here.
            netInfo = netInfo.replace("\"", "");
            // For example, "HomeNetwork5G-Extended" keeps its first 14 characters,
            // "HomeNetwork5G-", followed by a marker character.
            if (netInfo.length() > 14) {
                netInfo = netInfo.substring(0, 14) + "\u2025";
            }
            // With 101 levels, RSSI maps onto 0 to 100 and is shown as a percentage. On failure
            // the level stays 0.
            int threshold = 101;
            signalLevel = 0;
            try {
                signalLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), threshold);
            } catch (Exception ignored) {
            }
            // Both parts give "label:72%", SSID only gives the label, and strength only gives
            // ":72%". In the last case the result follows the "WiFi" label that refreshText
            // prints.
            if (showSsid && showStrength) {
                if (netInfo == null || netInfo.equals(""))
                    wifiLabel = "WiFi";
                else
                    wifiLabel = netInfo;
                return wifiLabel + ":" + signalLevel + "%";
            }
            if (showSsid) {
                if (netInfo == null || netInfo.equals(""))
                    return "WiFi";
                else
                    return netInfo;
            }
            if (showStrength)
                return ":" + signalLevel + "%";
        }
        catch(Exception ignored) {
        }
        return "";
    }

    /**
     * Clearing sensorManager makes registerSensor fetch the service again.
     */
    void unregisterSensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    /**
     * Cycles through 28 colors, from red through yellow, green, blue and violet back toward red,
     * each with the current textAlpha.
     */
    public int nextRainbowColor() {
        int[] rainbowColor = new int[] {
                Color.argb(textAlpha, 0xff, 0, 0),
                Color.argb(textAlpha, 0xfe, 0x20, 0),
                Color.argb(textAlpha, 0xfd, 0x40, 0),
                Color.argb(textAlpha, 0xfc, 0x60, 0),
                Color.argb(textAlpha, 0xfa, 0x80, 0),
                Color.argb(textAlpha, 0xfa, 0xa0, 0),
                Color.argb(textAlpha, 0xfa, 0xc0, 0),
                Color.argb(textAlpha, 0xfd, 0xe0, 0),
                Color.argb(textAlpha, 0xff, 0xff, 0),
                Color.argb(textAlpha, 0xc0, 0xff, 0),
                Color.argb(textAlpha, 0x80, 0xff, 0),
                Color.argb(textAlpha, 0x40, 0xff, 0),
                Color.argb(textAlpha, 0, 0xff, 0),
                Color.argb(textAlpha, 0, 0xc0, 0x40),
                Color.argb(textAlpha, 0, 0x80, 0x80),
                Color.argb(textAlpha, 0, 0x40, 0xc0),
                Color.argb(textAlpha, 0, 0, 0xff),
                Color.argb(textAlpha, 19, 0, 224),
                Color.argb(textAlpha, 38, 0, 193),
                Color.argb(textAlpha, 57, 0, 162),
                Color.argb(textAlpha, 0x4b, 0, 0x82),
                Color.argb(textAlpha, 0x78, 0, 0xa2),
                Color.argb(textAlpha, 0xa5, 0, 0xc1),
                Color.argb(textAlpha, 0xd2, 0, 224),
                Color.argb(textAlpha, 0xff, 0, 0xff),
                Color.argb(textAlpha, 255, 0, 192),
                Color.argb(textAlpha, 255, 0, 128),
                Color.argb(textAlpha, 255, 0, 64)};
        // The index advances before the read, so the first call returns the second entry, and
        // after index 27 it wraps to 0.
        rainbowIndex = (rainbowIndex + 1) % rainbowColor.length;
        return rainbowColor[rainbowIndex];
    }

    public void loadOutline() {
        outlineOn = prefs.getBoolean("key_showtime_outline_on2", true);
        applyOutline();
    }

    /**
     * Removes the notification when the icon option is off. It then starts foreground with id 10
     * when power and icon are both on, or when the switch is on; from API 34 a foreground service
     * type is also passed.
     */
    public void updateForeground() {
        if (!iconOn)
            stopForeground(true);
        if ((powerOn && iconOn) || switchOn) {
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(10, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else
                startForeground(10, buildNotification());
        }
    }

    /**
     * updateTimePattern runs first because loadDate reads the locale flags it sets. Several later
     * calls set properties on textView or update its window, so onCreate attaches the view before
     * this runs.
     */
    public void loadAllPrefs() {
        updateTimePattern();
        loadDate();
        loadSwitch(false);
        loadIcon(false);
        updateServiceState(false);
        loadAppList();
        loadStatus();
        loadTextSize();
        loadSync();
        loadAdjustSecond();
        loadAdjustHour();
        loadOutlineSize();
        loadFont();
        loadRainbow();
        loadDarkMode();
        applyTextColor();
        loadBackColor();
        loadTextPos();
        loadTextPosX();
        loadTextPosY();
        loadShadow();
        loadShadowColor();
        loadTextAlpha();
        loadOutline();
        loadOutlineColor();
        loadGravity();
        loadRotation();
        loadShowSecond();
        loadPrecision();
        load24Hour();
        loadAmPm();
        loadBattery();
        loadTemperature();
        loadFullscreen();
        loadRestart();
        loadShake();
        loadShakeLevel();
        loadMemoOn();
        loadMemo();
        loadTimer();
        loadPlug();
        loadNetwork();
        loadStrength();
        loadSsid();
        loadTime();
        loadMemory();
        loadVolume();
        loadFps();
        loadBurn();
        loadBurnInterval();
        loadBurnDistance();
        loadLineBreak1();
        loadLineBreak2();
        loadLineBreak3();
        loadLineBreak4();
        loadLineBreak5();
        loadAutoSyncOn();
        loadAutoSyncInterval();
        loadSyncServer(this);
        loadCustomDateFormat(this);
        loadDragOn();
    }

    public void loadOutlineSize() {
        outlineSize = prefs.getInt("key_showtime_outline_size2", 5);
        applyOutline();
    }

    /**
     * Stores the index even if the view update fails. An index outside 0 to 3 throws inside the
     * try and is ignored.
     */
    public void applyFont(int typefaceNum) {
        Typeface[] typefaceList = new Typeface[] {
                Typeface.DEFAULT,
                Typeface.DEFAULT_BOLD,
                Typeface.SERIF,
                Typeface.MONOSPACE
        };
        fontIndex = typefaceNum;
        try {
            textView.setTypeface(typefaceList[typefaceNum]);
        } catch (Exception ignored) {
        }
    }

    public void loadPlug() {
        plugOn = prefs.getBoolean("key_showtime_plug_on2", false);
        plugPrefix = prefs.getString("key_pre_plug2", "[");
        plugPostfix = prefs.getString("key_post_plug2", "]");
    }

    public void applyTextGravity(int gravityIndex) {
        int[] gravityArray = {Gravity.LEFT | Gravity.TOP, Gravity.CENTER_HORIZONTAL | Gravity.TOP, Gravity.RIGHT | Gravity.TOP,
                Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.CENTER, Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                Gravity.LEFT | Gravity.BOTTOM, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, Gravity.RIGHT | Gravity.BOTTOM};
        textView.setGravity(gravityArray[gravityIndex]);
    }

    /**
     * Available memory in whole megabytes; for example, 2147483648 bytes / 1048576 = 2048. Returns
     * "?" if the query fails.
     */
    String availableMemoryMb() {
        String memoryText = "?";
        try {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
            memoryText = "" + (int) (memoryInfo.availMem / 1048576L);
        } catch (Exception ignored) {
        }
        return memoryText;
    }

    /**
     * newBurnDirection == true forces a new burn-in direction. Otherwise it changes only on interval
     * boundaries.
     * Needs layoutParams and an attached textView.
     */
    public void updatePosition(int gravityIndex, boolean newBurnDirection) {
        int[] gravityArray = {Gravity.LEFT | Gravity.TOP, Gravity.CENTER_HORIZONTAL | Gravity.TOP, Gravity.RIGHT | Gravity.TOP,
                Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.CENTER, Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                Gravity.LEFT | Gravity.BOTTOM, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, Gravity.RIGHT | Gravity.BOTTOM};
        // Drag mode keeps the dragged offsets and the gravity already held in layoutParams.
        if (dragOn) {
            layoutParams.x = dragOffsetX;
            layoutParams.y = dragOffsetY;
        } else {
            if (textPosOn) {
                layoutParams.gravity = gravityArray[gravityIndex];
                layoutParams.x = gravityIndex == 2 || gravityIndex == 5 || gravityIndex == 8 ? -textPosX : textPosX;
                layoutParams.y = gravityIndex >= 6 && gravityIndex <= 8 ? -textPosY : textPosY;
            } else {
                layoutParams.gravity = gravityArray[gravityIndex];
                layoutParams.x = 0;
                layoutParams.y = 0;
            }
        }
        // Burn-in protection: shift the text by a random offset every interval
        if (burnOn) {
            Calendar calendar = Calendar.getInstance();
            // Uses Calendar.HOUR, so secondsNow runs from 0 to 43199 within each half day.
            int secondsNow = (calendar.get(Calendar.HOUR) * 3600) + (calendar.get(Calendar.MINUTE) * 60) + (calendar.get(Calendar.SECOND));
            // With burnInterval 6, the direction changes at seconds 0, 6, 12 and so on.
            // burnTimeSec blocks repeats within the same second.
            if ((newBurnDirection) || ((secondsNow % burnInterval == 0) && (burnTimeSec != secondsNow))) {
                int nextX, nextY;
                // Rejects a zero move and a repeat of the previous direction, so each change picks
                // one of the remaining seven directions (eight on the first pick).
                do {
                    nextX = ((int) (Math.random() * 3.0)) - 1;
                    nextY =  ((int) (Math.random() * 3.0)) - 1;
                } while ((nextX == 0 && nextY == 0) || (nextX == burnX && nextY == burnY));
                burnDx = nextX * burnDistance;
                burnDy = nextY * burnDistance;
                burnX = nextX;
                burnY = nextY;
                burnTimeSec = secondsNow;
            }
            // The burn offset is added on every call, even when the direction did not change,
            // because the base position was just reset above.
            layoutParams.x += burnDx;
            layoutParams.y += burnDy;
        }
        // Requires textView to be attached to the window manager.
        windowManager.updateViewLayout(textView, layoutParams);
    }

    /**
     * Sets the interval in ms: 10 when fractional seconds are shown, 250 for rainbow, and 1000
     * otherwise.
     */
    public void ensureTicker() {
        if(ticker == null) {
            tickListener = new TickListener(this);
            ticker = new TickThread(tickListener, 1000);
            ticker.start();
        }
        if (precision > 0) {
            ticker.tickInterval = 10;
        } else if (rainbowOn) {
            ticker.tickInterval = 250;
        } else if (appListOn || showSecond || timerOn || burnOn || memoryOn || fpsOn) {
            ticker.tickInterval = 1000;
        } else
            ticker.tickInterval = 1000;
    }

    /**
     * Rebuilds the whole text from the 16 order slots, then applies rainbow, burn-in, auto sync
     * and width before setting it on the view. It returns at once when there is no view.
     */
    public void refreshText() {
        if (textView == null) return;

        // The text is visible when the main switch is on, when a fullscreen app is active with the
        // fullscreen option on, or when app-list mode is on and the foreground app is enabled.
        if (!powerOn && (!fullscreenOn || fullscreenActive == false) &&
                (appListOn == false || isCurrentAppEnabled() == false)) {
            textView.setVisibility(View.INVISIBLE);
            return;
        } else
            textView.setVisibility(View.VISIBLE);
        // The buffer is cleared and refilled in place, and the same buffer is passed to setText.
        outputText.setLength(0);

        // Slot i holds the item stored under key_order_item2 plus i, defaulting to i, so the user
        // can reorder items. An item value outside 0 to 15 matches no case and adds nothing.
        for(int i = 0; i <= 15; i++) {
            int item = prefs.getInt("key_order_item2" + i, i);

            switch(item) {
                case 0 :
                    // Outside the CJK locales, options 1 to 3 format with dateStyleFormat. In
                    // those locales, dateFormatter handles every option.
                    if (dateOption > 0) {
                        if (koreanLocale || chineseLocale || japaneseLocale)
                            outputText.append(datePrefix + dateFormatter.format(now)
                                    + datePostfix);
                        else {
                            if (dateOption > 3) {
                                outputText.append(datePrefix + dateFormatter.format(now) + datePostfix);
                            } else {
                                outputText.append(datePrefix + dateStyleFormat.format(now) + datePostfix);
                            }
                        }
                        outputText.append(' ');
                    }
                    break;

                case 1 :
                    if (lineBreak1)
                        outputText.append('\n');
                    break;

                case 2 :
                    // Both counters advance only with fractional precision, once each time the
                    // time slot is rendered.
                    if (precision > 0) {
                        frameCounter = (frameCounter + 1) % 25;
                        secCounter = (secCounter + 1) % 100;
                    }
                    // now is recomputed here on each pass even when the time is hidden, because
                    // the date item also reads it.
                    if (syncOn)
                        now.setTime(System.currentTimeMillis() +
                                adjustSecond * 500 + adjustHour * 30 * 60 * 1000 + syncOffsetMillis);
                    else
                        now.setTime(System.currentTimeMillis() +
                                adjustSecond * 500 + adjustHour * 30 * 60 * 1000);
                    if (!timeOn && !showSecond)
                        break;
                    timeText = timeFormatter.format(now);
                    try {
                        // In the Japanese locale, the Latin AM and PM markers are replaced with
                        // locale-specific strings.
                        if (japaneseLocale && timeText.contains("AM"))
                            timeText = timeText.replace("AM", "\u5348\u524D");
                        if (japaneseLocale && timeText.contains("PM"))
                            timeText = timeText.replace("PM", "\u5348\u5F8C");
                    } catch (Exception ignored) {
                    }
                    outputText.append(timePrefix + timeText + timePostfix + " ");
                    break;

                case 3 :
                    if (lineBreak2)
                        outputText.append('\n');
                    break;

                case 4 :
                    if (showBattery)
                        outputText.append(batteryText + " ");
                    break;

                case 5 :
                    if (tempUnit > 0)
                        outputText.append(temperatureText + " ");
                    break;

                case 6 :
                    if (plugOn && plugStatus != null && !plugStatus.equals(""))
                        outputText.append(plugPrefix + plugStatus + plugPostfix + " ");
                    break;

                case 7 :
                    if (lineBreak3)
                        outputText.append('\n');
                    break;

                case 8 :
                    if (networkOn)
                        try {
                            String netTypeString = currentNetworkType();
                            if (netTypeString != null && netTypeString.length() > 0) {
                                // For Wi-Fi with SSID on, only the prefix is printed here and
                                // wifiInfoText supplies the name; otherwise the type label follows
                                // the prefix. For example, "(" plus "HomeNet:72%" plus ")" gives
                                // "(HomeNet:72%) ".
                                if (netTypeString.equals("WiFi") && ssidOn)
                                    outputText.append(networkPrefix);
                                else
                                    outputText.append(networkPrefix + netTypeString);
                            }
                            if (netTypeString != null && netTypeString.equals("WiFi"))
                                outputText.append(wifiInfoText(ssidOn, strengthOn));
                            if (netTypeString != null && !netTypeString.isEmpty())
                                outputText.append(networkPostfix + " ");
                        } catch (Exception ignored) {
                        }
                    break;

                case 9 :
                    if (lineBreak4)
                        outputText.append('\n');
                    break;

                case 10 :
                    if (memoOn)
                        outputText.append(memoPrefix + memo + memoPostfix + " ");
                    break;

                case 11 :
                    if (lineBreak5)
                        outputText.append('\n');
                    break;

                case 12 :
                    if (timerOn) {
                        long timerNowMillis = System.currentTimeMillis();
                        // For example, 3725 seconds left gives 01:02:05. At 0 or below the timer
                        // expires: a one-shot timer clears timerOn at once so later passes skip
                        // this item, while a repeating timer restarts.
                        int timerRemain = (int) ((ShowTimeConfigActivity2.timerEndMillis - timerNowMillis) / 1000);
                        if (timerRemain > 0) {
                            timerText = timerPrefix + String.format("%02d", timerRemain / 3600) +
                                        ":" + String.format("%02d", (timerRemain % 3600) / 60) +
                                        ":" + String.format("%02d", timerRemain % 60) + timerPostfix;
                            outputText.append(timerText + " ");
                            break;
                        }
                        // A one-shot timer turns itself off through the preference. The commit
                        // reaches onSharedPreferenceChanged, whose loadTimer sets the end time to
                        // 0 and which refreshes the text again, so it is posted to run after this
                        // pass.
                        if (!prefs.getBoolean("key_timer_repeat2", false)) {
                            timerOn = false;
                            new Handler().post(() -> {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("key_timer_on2", false);
                                if (ShowTimeConfigActivity2.timerPref != null)
                                    ShowTimeConfigActivity2.timerPref.setChecked(false);
                                editor.commit();
                            });
                        } else {
                            // For a repeating timer, loadTimer sets a new end from the stored
                            // duration, and the fresh countdown is shown in this same pass.
                            loadTimer();
                            timerNowMillis = System.currentTimeMillis();
                            timerRemain = (int) ((ShowTimeConfigActivity2.timerEndMillis - timerNowMillis) / 1000);
                            timerText = timerPrefix + String.format("%02d", timerRemain / 3600) +
                                        ":" + String.format("%02d", (timerRemain % 3600) / 60) +
                                        ":" + String.format("%02d", timerRemain % 60) + timerPostfix;
                            outputText.append(timerText + " ");
                        }
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().
                                getString(R.string.str_timer_over), Toast.LENGTH_LONG).show();
                        // Plays the chosen sound. If the ringtone is not found or throws, the
                        // default ringtone plays through a MediaPlayer that releases itself on
                        // completion. break leaves the switch, not the loop.
                        if (prefs.getBoolean("key_timer_sound_on2", false)) {
                            String timerSound = prefs.getString("key_timer_sound2",
                                    "content://settings/system/notification_sound");
                            try {
                                Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(timerSound));
                                if (ringtone != null) {
                                    ringtone.play();
                                    break;
                                }
                            } catch (Exception e) {
                                try {
                                    MediaPlayer player = MediaPlayer.create(this, Settings.System.DEFAULT_RINGTONE_URI);
                                    player.setOnCompletionListener(MediaPlayer::release);
                                    player.start();
                                } catch (Exception ignored) {
                                }
                                break;
                            }
                            // Fall back to the default ringtone when no ringtone was found
                            try {
                                MediaPlayer player = MediaPlayer.create(this, Settings.System.DEFAULT_RINGTONE_URI);
                                player.setOnCompletionListener(MediaPlayer::release);
                                player.start();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    break;

                case 13 :
                    if (memoryOn)
                        outputText.append(memoryPrefix + availableMemoryMb() + memoryPostfix + " ");
                    break;

                case 14 :
                    if (volumeOn)
                        outputText.append(volumePrefix + currentVolume() + volumePostfix + " ");
                    break;

                case 15 :
                    if (fpsOn)
                        outputText.append(fpsPrefix + fpsText() + fpsPostfix + " ");
                    break;
            }
        }
        // Without fractional precision, frameCounter stays 0, so the color changes on every
        // refresh.
        if (rainbowOn && frameCounter == 0) {
            textView.setTextColor(nextRainbowColor());
        }
        // Burn-in re-evaluates the position on each refresh, but the direction changes only on
        // interval boundaries.
        if (burnOn) {
            updatePosition(gravityIndex, false);
            applyTextGravity(gravityIndex);
        }
        // Fires only if a refresh happens during the matching second. lastSyncSec keeps further
        // refreshes in that same second from starting more syncs.
        if (autoSyncOn && syncOn) {
            Calendar calendar = Calendar.getInstance();
            int secondsNow = (calendar.get(Calendar.HOUR) * 3600) + (calendar.get(Calendar.MINUTE) * 60) + (calendar.get(Calendar.SECOND));
            if ((secondsNow % autoSyncInterval == 0) && (lastSyncSec != secondsNow)) {
                startTimeSync(this);
                lastSyncSec = secondsNow;
            }
        }
        // The width is set before setText.
        updateTextWidth();
        textView.setText(outputText);
    }

    public void loadRestart() {
        restartOn = prefs.getBoolean("key_showtime_restart_on2", true);
    }

    public void loadSsid() {
        ssidOn = prefs.getBoolean("key_showtime_ssid_on2", false);
    }

    public void loadShowSecond() {
        showSecond = prefs.getBoolean("key_showtime_show_second2", true);
        updateTimePattern();
    }

    public void loadShadow() {
        shadowOn = prefs.getBoolean("key_showtime_shadow_on2", true);
        applyShadow();
    }

    /**
     * Rebuilds the layout params from scratch, which drops any burn offset until the next
     * updatePosition.
     */
    public void updateLayout() {
        layoutParams = buildLayoutParams();
        windowManager.updateViewLayout(textView, layoutParams);
    }

    /**
     * The preference is a string, so its default comes from a string resource. The parsed result
     * indexes shakeThresholds.
     */
    public void loadShakeLevel() {
        String defaultShakeLevel = getResources().getString(R.string.str_showtime_shake_level_default_value);
        shakeLevel = Integer.parseInt(prefs.getString("key_showtime_shake_level2", defaultShakeLevel));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Converts the saved screen fractions back into pixel offsets for the new size, then rebuilds
     * the layout. For example, relativeX 0.593 on width 2340 gives 1387 - 1170 = 217.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dragOffsetX = (int) (relativeX * width) - width/2;
            dragOffsetY = (int) (relativeY * height) - height/2;
        } else {
            dragOffsetX = (int) (relativeX * width) - width/2;
            dragOffsetY = (int) (relativeY * height) - height/2;
        }
        updateLayout();
    }

    /**
     * Order matters here: foreground first, then prefs, receivers and callbacks. The text view is
     * created and attached before loadAllPrefs, which sets its properties and updates its window.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26 and later, a service started with startForegroundService must call
        // startForeground promptly. A minimal notification is therefore posted first, and
        // updateForeground can replace it later.
        if (Build.VERSION.SDK_INT >= 26) {
            Notification notification;
            notification = new NotificationCompat.Builder(this, ShowTimeApplication.channelId)
                    .setContentTitle(getString(R.string.str_app_name))
                    .setSmallIcon(R.drawable.noti).build();
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(10, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else
                startForeground(10, notification);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Passes the stored language type to ShowTimeApplication.applyLanguage before any
        // formatter is built.
        int languageType = Integer.parseInt(prefs.getString("config_language_type", "0"));
        ShowTimeApplication.applyLanguage(getApplicationContext(), languageType);

        // The battery broadcast is sticky, so the current level arrives once the receiver is
        // registered. refreshText returns early until textView exists.
        registerBatteryReceiver(this);
        registerWifiReceiver(this);
        registerLocationReceiver(this);
        registerScreenReceiver(this);
        registerTimeReceiver(this);
        //
        registerComponentCallbacks(this.configCallbacks);

        // An undefined night state leaves nightMode at its initial false.
        switch (uiModeType()) {
            case -1:
            default:
                break;
            case 0:
                nightMode = false;
                break;
            case 1:
                nightMode = true;
                break;
        }

        keyguardManager = (KeyguardManager) this.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        ensureTextView();
        attachTextView();

        loadAllPrefs();

        // syncOn was set by loadSync inside loadAllPrefs.
        if (syncOn)
            startTimeSync(this);

        // loadFps could not start FPS measuring because instance is still null, so it is started
        // directly here.
        if (fpsOn)
            startFps();

        // loadFullscreen, in loadAllPrefs, has added the anchor window if the option is on.
        refreshTickerState();

        // Applies gravity, offsets and any burn shift to the attached window before the first text
        // is shown.
        updatePosition(gravityIndex, false);
        applyTextGravity(gravityIndex);
        //
        refreshText();
        //
        if (ticker == null) {
            tickListener = new TickListener(this);
            ticker = new TickThread(tickListener, 1000);
            ticker.start();
        }
        // Replaces the minimal notification with the full one when the icon or switch options call
        // for it, and removes it when the icon option is off.
        updateForeground();
        updateLayout();

        // Set last, so instance stays null during all the loading above.
        running = true;
        instance = this;
    }

    /**
     * The ticker, FPS and volume cleanup sit outside the try block, so they run even if one of the
     * unregister calls throws.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            removeTextView();
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            getApplicationContext().unregisterReceiver(batteryReceiver);
            getApplicationContext().unregisterReceiver(wifiReceiver);
            getApplicationContext().unregisterReceiver(locationReceiver);
            getApplicationContext().unregisterReceiver(screenReceiver);
            getApplicationContext().unregisterReceiver(timeReceiver);
            detachOverlayView();
            unregisterSensor();
            unregisterComponentCallbacks(this.configCallbacks);
        } catch (Exception ignored) {
        }
        if(ticker != null) {
            try {
                ticker.shutdown();
                ticker = null;
                tickListener = null;
            } catch (Exception ignored) {
            }
        }
        stopFps();
        if (volumeObserver != null)
            getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
        running = false;
        instance = null;
    }

    /**
     * Detects a shake from the change in summed axis values between samples and toggles the main
     * switch preference. The commit reaches onSharedPreferenceChanged, which updates the power
     * state, widget and text.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            synchronized (this) {
                long currentTime = System.currentTimeMillis();
                long elapsedTime = currentTime - lastShakeTime;
                curX = event.values[dataX];
                curY = event.values[dataY];
                curZ = event.values[dataZ];

                // For example, summed axes moving from 9.8 to 31.0 give |21.2| * 50 = 1060, which
                // is above level 2's limit of 1000.
                shakeForce = Math.abs(curX + curY + curZ - lastX - lastY - lastZ) * 50;
                // The 700 ms gap keeps one shake from toggling the display on and off repeatedly.
                if (shakeForce > shakeThresholds[shakeLevel] && elapsedTime > 700) {
                    lastShakeTime = currentTime;
                    // The shake time updates even when shakeOn is false; only the toggle depends
                    // on the option.
                    if (shakeOn) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = prefs.edit();
                        if (powerOn) {
                            editor.putBoolean("key_showtime_on2", false);
                            if (ShowTimeConfigActivity2.showOnPref != null)
                                ShowTimeConfigActivity2.showOnPref.setChecked(false);
                        } else {
                            editor.putBoolean("key_showtime_on2", true);
                            if (ShowTimeConfigActivity2.showOnPref != null)
                                ShowTimeConfigActivity2.showOnPref.setChecked(true);
                        }
                        editor.commit();
                    }
                }
                // The baseline always moves to the latest sample, so the force measures the change
                // between consecutive events.
                lastX = event.values[dataX];
                lastY = event.values[dataY];
                lastZ = event.values[dataZ];
            }
        }
    }

    /**
     * Dispatches each changed key to its loader, then always rebuilds the layout and refreshes the
     * text. Keys without a branch, such as the drag position, therefore also cause a redraw.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        //
        if (key.equals("key_showtime_on2")) {
            // updateServiceState(true) re-reads powerOn and updates the foreground notification
            // and ticker; the widget icon is then updated to match.
            updateServiceState(true);
            updateWidget(this, false);
        } else if (key.equals("key_showtime_status_on2")) {
            loadStatus();
        } else if (key.equals("key_showtime_text_size2")) {
            loadTextSize();
        } else if (key.equals("key_showtime_sync_on2")) {
            loadSync();
        } else if (key.equals("key_showtime_adjust_second2")) {
            loadAdjustSecond();
        } else if (key.equals("key_showtime_adjust_hour2")) {
            loadAdjustHour();
        } else if (key.equals("key_showtime_text_pos_on2")) {
            loadTextPos();
        } else if (key.equals("key_showtime_text_pos_x2")) {
            loadTextPosX();
        } else if (key.equals("key_showtime_text_pos_y2")) {
            loadTextPosY();
        } else if (key.equals("key_showtime_outline_size2")) {
            loadOutlineSize();
        } else if (key.equals("key_showtime_memo2")) {
            loadMemo();
        } else if (key.equals("key_showtime_text_color2")) {
            applyTextColor();
        } else if (key.equals("key_lightmode_text_color2")) {
            applyTextColor();
        } else if (key.equals("key_darkmode_text_color2")) {
            applyTextColor();
        } else if (key.equals("key_showtime_back_color2")) {
            loadBackColor();
        } else if (key.equals("key_showtime_text_outline_color2")) {
            loadOutlineColor();
        } else if (key.equals("key_showtime_text_shadow_color2")) {
            loadShadowColor();
        } else if (key.equals("key_showtime_text_color_trans2")) {
            loadTextAlpha();
        } else if (key.equals("key_showtime_text_color_rainbow2")) {
            loadRainbow();
            refreshTickerState();
        } else if (key.equals("key_showtime_show_second2")) {
            loadShowSecond();
            refreshTickerState();
        } else if (key.equals("key_showtime_time_precision2")) {
            loadPrecision();
            refreshTickerState();
        } else if (key.equals("key_showtime_show_24hour2")) {
            load24Hour();
        } else if (key.equals("key_showtime_show_ampm2")) {
            loadAmPm();
        } else if (key.equals("key_showtime_show_battery2")) {
            loadBattery();
        } else if (key.equals("key_showtime_shadow_on2")) {
            loadShadow();
        } else if (key.equals("key_showtime_outline_on2")) {
            loadOutline();
        } else if (key.equals("key_showtime_restart_on2")) {
            loadRestart();
        } else if (key.equals("key_showtime_date_on2")) {
            updateTimePattern();
            loadDate();
            refreshTickerState();
        } else if (key.equals("key_date_format2")) {
            updateTimePattern();
            loadDate();
            refreshTickerState();
        } else if (key.equals("key_showtime_temperature_on2")) {
            loadTemperature();
        } else if (key.equals("key_showtime_fullscreen_on2")) {
            loadFullscreen();
        } else if (key.equals("key_showtime_shake_on2")) {
            loadShake();
        } else if (key.equals("key_showtime_memo_on2")) {
            loadMemoOn();
        } else if (key.equals("key_timer_on2")) {
            loadTimer();
            refreshTickerState();
        } else if (key.equals("key_showtime_switch_on")) {
            loadSwitch(true);
        } else if (key.equals("key_showtime_plug_on2")) {
            loadPlug();
        } else if (key.equals("key_showtime_network_on2")) {
            loadNetwork();
        } else if (key.equals("key_showtime_strength_on2")) {
            loadStrength();
        } else if (key.equals("key_showtime_app_list_on2")) {
            loadAppList();
        } else if (key.equals("key_showtime_ssid_on2")) {
            loadSsid();
        } else if (key.equals("key_showtime_time_on2")) {
            loadTime();
            refreshTickerState();
        } else if (key.equals("key_showtime_memory_on2")) {
            loadMemory();
            refreshTickerState();
        } else if (key.equals("key_showtime_volume_on2")) {
            loadVolume();
        } else if (key.equals("key_showtime_fps_on2")) {
            loadFps();
            refreshTickerState();
        } else if (key.equals("key_showtime_text_gravity2")) {
            loadGravity();
            updatePosition(gravityIndex, false);
            applyTextGravity(gravityIndex);
        } else if (key.equals("key_showtime_text_rotation2")) {
            loadRotation();
        } else if (key.equals("key_showtime_text_font2")) {
            loadFont();
        } else if (key.equals("key_showtime_shake_level2")) {
            loadShakeLevel();
        } else if (key.equals("key_showtime_icon_on")) {
            loadIcon(true);
        } else if (key.equals("key_burn_on2")) {
            loadBurn();
            refreshTickerState();
        } else if (key.equals("key_burn_interval2")) {
            loadBurnInterval();
            refreshTickerState();
        } else if (key.equals("key_burn_distance2")) {
            loadBurnDistance();
        } else if (key.equals("key_pre_date2") || key.equals("key_post_date2")) {
            loadDate();
        } else if (key.equals("key_pre_time2") || key.equals("key_post_time2")) {
            loadTime();
        } else if (key.equals("key_pre_battery2") || key.equals("key_post_battery2")) {
            loadBattery();
        } else if (key.equals("key_pre_temperature2") || key.equals("key_post_temperature2")) {
            loadTemperature();
        } else if (key.equals("key_pre_plug2") || key.equals("key_post_plug2")) {
            loadPlug();
        } else if (key.equals("key_pre_network2") || key.equals("key_post_network2")) {
            loadNetwork();
        } else if (key.equals("key_pre_memo2") || key.equals("key_post_memo2")) {
            loadMemoOn();
        } else if (key.equals("key_pre_timer2") || key.equals("key_post_timer2")) {
            loadTimer();
        } else if (key.equals("key_pre_memory2") || key.equals("key_post_memory2")) {
            loadMemory();
        } else if (key.equals("key_pre_volume2") || key.equals("key_post_volume2")) {
            loadVolume();
        } else if (key.equals("key_pre_fps2") || key.equals("key_post_fps2")) {
            loadFps();
        } else if (key.equals("key_showtime_line_break1_on2")) {
            loadLineBreak1();
        } else if (key.equals("key_showtime_line_break2_on2")) {
            loadLineBreak2();
        } else if (key.equals("key_showtime_line_break3_on2")) {
            loadLineBreak3();
        } else if (key.equals("key_showtime_line_break4_on2")) {
            loadLineBreak4();
        } else if (key.equals("key_showtime_line_break5_on2")) {
            loadLineBreak5();
        } else if (key.equals("key_auto_sync_on2")) {
            loadAutoSyncOn();
        } else if (key.equals("key_darkmode_on2")) {
            loadDarkMode();
            applyTextColor();
        } else if (key.equals("key_sync_server2")) {
            loadSyncServer(this);
        } else if (key.equals("key_auto_sync_interval2")) {
            loadAutoSyncInterval();
        } else if (key.equals("key_showtime_text_drag_on2")) {
            loadDragOn();
        }
        // Runs after every key, so each loader only needs to update fields, not the window.
        updateLayout();
        refreshText();
    }

    /**
     * Reposts the full notification on each start command while the icon option is on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (iconOn) {
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(10, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else
                startForeground(10, buildNotification());
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    /**
     * The outline color takes textAlpha, so the outline fades with the text.
     */
    public void applyOutline() {
        if (outlineOn) {
            textView.setTextStroke(true);
            textView.setTextStrokeWidth(outlineSize);
            textView.setTextStrokeColor(Color.argb(textAlpha, Color.red(outlineColor), Color.green(outlineColor), Color.blue(outlineColor)));
        } else {
            textView.setTextStroke(false);
        }
    }

    public void loadShake() {
        shakeOn = prefs.getBoolean("key_showtime_shake_on2", false);
        if (shakeOn)
            registerSensor();
        else
            unregisterSensor();
    }

    /**
     * The shadow offset is textSize / 12.5 in both directions, for example 1.6 for size 20, with
     * radius 1.
     */
    public void applyShadow() {
        if (shadowOn) {
            textView.setShadowLayer(1f, textSize/12.5f, textSize/12.5f, Color.argb(textAlpha, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));
        } else {
            textView.setShadowLayer(0, 0, 0, 0);
        }
    }

    /**
     * Re-reads the main switch. With false, as passed from loadSwitch during loadAllPrefs, the
     * foreground notification is left to later calls such as loadIcon.
     */
    public void updateServiceState(boolean isUpdateForeground) {
        powerOn = prefs.getBoolean("key_showtime_on2", false);
        if (isUpdateForeground)
            updateForeground();
        refreshTickerState();
    }

    /**
     * Measures FPS from System.nanoTime between frame callbacks, caps it at the display refresh
     * rate, and reposts itself each frame until stopFps removes it.
     */
    void createFrameCallback() {
        int refreshRate;
        refreshRate = (int) ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRefreshRate();

        this.lastFrameNanos = System.nanoTime();

        this.frameCallback = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                long curTimeNanos = System.nanoTime();
                long duration = curTimeNanos - lastFrameNanos;
                lastFrameNanos = curTimeNanos;

                int calculatedFps;
                // For example, 16,666,667 ns between frames gives 60, while 8,000,000 ns gives
                // 125, capped to 60 on a 60 Hz display. The refresh rate is read once, when the
                // callback is created.
                calculatedFps = (int) (1E9 / duration);
                currentFps = calculatedFps < refreshRate ? calculatedFps : refreshRate;
                Choreographer.getInstance().postFrameCallback(this);
            }
        };
    }

    public void loadStatus() {
        statusOn = prefs.getBoolean("key_showtime_status_on2", false);
    }

    /**
     * Finds the most recently used package among daily usage stats from the last 1,000,000 ms
     * (about 16.7 minutes) and returns the boolean stored under that package name. With no usage
     * results it looks up the key "NULL" instead; any exception returns false.
     */
    public boolean isCurrentAppEnabled() {
        try {
            String appName = "NULL";
            UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long end = System.currentTimeMillis();
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, end - (1000 * 1000), end);
            if (appList != null && appList.size() > 0) {
                SortedMap<Long, UsageStats> treeMap = new TreeMap<>();
                for (UsageStats usageStats : appList) {
                    // Entries are keyed by last-used time, so entries with equal times overwrite
                    // each other, and lastKey gives the latest.
                    treeMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (!treeMap.isEmpty())
                    appName = treeMap.get(treeMap.lastKey()).getPackageName();
            }
            boolean checkbox = prefs.getBoolean(appName, false);
            if (checkbox) return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    public void loadStrength() {
        strengthOn = prefs.getBoolean("key_showtime_strength_on2", false);
    }

    public boolean isNightMode(Configuration configuration) {
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The floating switch changes the notification's form, so the service state and foreground
     * notification are re-evaluated.
     */
    public void loadSwitch(boolean isUpdateForeground) {
        switchOn = prefs.getBoolean("key_showtime_switch_on", false);
        updateServiceState(isUpdateForeground);
    }

    /**
     * syncOffsetMillis is restored from the last successful sync even when syncOn is false;
     * refreshText adds it only when syncOn is set.
     */
    public void loadSync() {
        syncOn = prefs.getBoolean("key_showtime_sync_on2", false);
        syncOffsetMillis = prefs.getLong("key_showtime_sync_sec2", 0L);
    }

    public void load24Hour() {
        use24Hour = prefs.getBoolean("key_showtime_show_24hour2", false);
        updateTimePattern();
    }

    /**
     * Rebuilds the temperature text from the last known temperature, so new wrappers or units show
     * before the next battery broadcast. tempUnit must be 0 to 2.
     */
    public void loadTemperature() {
        tempUnit = Integer.parseInt(prefs.getString("key_showtime_temperature_on2", "0"));
        float[] temperatureArray = new float[] {
                0, temperature, temperature * 1.8f + 32
        };
        String[] temperatureString = new String[] {
                "", "\u00B0C", "\u00B0F"
        };
        String formattedTemperature = String.format("%.1f", temperatureArray[tempUnit]);
        temperaturePrefix = prefs.getString("key_pre_temperature2", "[");
        temperaturePostfix = prefs.getString("key_post_temperature2", "]");
        temperatureText = temperaturePrefix + formattedTemperature + temperatureString[tempUnit] +
                temperaturePostfix;
    }

    public void loadAdjustHour() {
        adjustHour = prefs.getInt("key_showtime_adjust_hour2", 0);
    }

    /**
     * With darkMode on, nightMode chooses between the dark and light colors; otherwise a single
     * color is used. The stored color's own alpha is replaced by textAlpha.
     */
    public void applyTextColor() {
        if (prefs != null) {
            try {
                if (darkMode) {
                    if (nightMode)
                        textColor = prefs.getInt("key_darkmode_text_color2", -17664);
                    else
                        textColor = prefs.getInt("key_lightmode_text_color2", -17664);
                } else {
                    textColor = prefs.getInt("key_showtime_text_color2", -17664);
                }
            } catch (Exception ignored) {
            }
        }
        if (textView != null)
            textView.setTextColor(Color.argb(textAlpha, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
    }

    public void loadAdjustSecond() {
        adjustSecond = prefs.getInt("key_showtime_adjust_second2", 0);
    }

    public void loadOutlineColor() {
        outlineColor = prefs.getInt("key_showtime_text_outline_color2", Color.BLACK);
        applyOutline();
    }

    public void loadAmPm() {
        showAmPm = prefs.getBoolean("key_showtime_show_ampm2", true);
        updateTimePattern();
    }

    /**
     * Setting the base color here restores the normal color when rainbow is turned off. When
     * rainbow is on, the color cycle overrides it on later refreshes.
     */
    public void loadRainbow() {
        rainbowOn = prefs.getBoolean("key_showtime_text_color_rainbow2", false);
        textView.setTextColor(Color.argb(textAlpha, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
    }

}
