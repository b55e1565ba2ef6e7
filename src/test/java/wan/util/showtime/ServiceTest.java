/*
 * Starts both overlay services under Robolectric with preferences committed beforehand, then reads
 * the text window they add to the window manager. The tests check the item text, its order and
 * line breaks, and how the window follows preference changes, the ticker, the timer and the frame
 * callback. text() drains the main looper before reading, because preference changes and ticks
 * reach the view through posted work. A sticky battery broadcast with level 57 is sent in setUp,
 * so the battery item always reads 57%. controller holds the running service, so tearDown can
 * destroy one a failed test left behind; tests that destroy it themselves set it to null so it is
 * not destroyed twice.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Choreographer;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Both overlay services as their screens start them: the text window, its items and order, the
 * window following the preferences, the ticker, and the rules the text rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    Application context;
    SharedPreferences prefs;
    ServiceController<?> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ShadowSettings.setCanDrawOverlays(true);
        // Sticky, so a receiver the service registers later still gets this intent right away.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
    }

    @After
    public void tearDown() {
        // Tests that destroy the service themselves set controller to null so it is not destroyed
        // twice.
        if (controller != null)
            controller.destroy();
    }

    List<View> windows() {
        // The shadow window manager keeps every view the services added, so the tests can count
        // and inspect the windows.
        ShadowWindowManagerImpl shadow = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        return shadow.getViews();
    }

    ShowTimeTextView textWindow() {
        // Returns the first ShowTimeTextView among the windows, or null when the service added
        // none.
        for (View view : windows())
            if (view instanceof ShowTimeTextView)
                return (ShowTimeTextView) view;
        return null;
    }

    String text() {
        // Idling first applies pending preference changes and ticks, so the returned text is
        // current.
        shadowOf(Looper.getMainLooper()).idle();
        return textWindow().getText().toString();
    }

    void start(Class<? extends android.app.Service> service, SharedPreferences.Editor settings) {
        // Settings are committed before the service is created, so it reads them when it starts.
        // startCommand(0, 1) delivers one start with flags 0 and start id 1.
        settings.commit();
        controller = Robolectric.buildService(service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void assertText(String regex) {
        String text = text();
        // String.matches must match the whole text, trailing space included. The message shows the
        // actual text when it fails.
        assertTrue("'" + text + "' !~ " + regex, text.matches(regex));
    }

    @Test
    public void firstOverlayShowsItemsInStoredOrderFollowsPrefsAndTicks() throws Exception {
        // Slots 0 and 4 swap their items, so battery comes first and date last. The date setting
        // "19" is used as it stands.
        start(ShowTimeService.class, prefs.edit().putBoolean("key_showtime_on", true)
                .putBoolean("key_showtime_show_24hour", true)
                .putString("key_showtime_date_on", "19").putString("key_pre_date", "<").putString("key_post_date", ">")
                .putBoolean("key_showtime_show_battery", true).putString("key_pre_battery", "B").putString("key_post_battery", "!")
                .putInt("key_order_item0", 4).putInt("key_order_item4", 0));
        ShowTimeTextView view = textWindow();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertText("B57%! \\d\\d:\\d\\d:\\d\\d <\\d{1,2}-\\d{1,2}> ");

        String before = text();
        // The real clock must pass a second boundary for the seconds to change, and idleFor runs
        // the ticker's posted work for that second of looper time.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNotEquals(before, text());

        // Only committing the preference changes the format, with no restart; the 12-hour form
        // shows one or two hour digits and AM or PM.
        prefs.edit().putBoolean("key_showtime_show_24hour", false).commit();
        assertText("B57%! \\d{1,2}:\\d\\d:\\d\\d [AP]M <\\d{1,2}-\\d{1,2}> ");
        // With slots 0 and 4 holding their own numbers again, date comes first and battery last.
        prefs.edit().putInt("key_order_item0", 0).putInt("key_order_item4", 4).commit();
        assertText("<\\d{1,2}-\\d{1,2}> \\d{1,2}:\\d\\d:\\d\\d [AP]M B57%! ");

        // Turning the overlay off only hides the view; the window stays until the service is
        // destroyed.
        prefs.edit().putBoolean("key_showtime_on", false).commit();
        assertEquals(View.INVISIBLE, view.getVisibility());
        controller.destroy();
        controller = null;
        assertTrue(windows().isEmpty());
    }

    @Test
    public void secondOverlayAppliesRotationAndColoursAtOnce() {
        start(ShowTimeService2.class, prefs.edit().putBoolean("key_showtime_on2", true)
                .putBoolean("key_showtime_show_24hour2", true).putBoolean("key_showtime_show_battery2", true));
        ShowTimeTextView view = textWindow();
        // The second service's default battery form puts the level in parentheses, as the regex
        // requires.
        assertText("\\d\\d:\\d\\d:\\d\\d \\(57%\\) ");

        prefs.edit().putString("key_showtime_text_rotation2", "1").commit();
        assertEquals(1, view.rotation);
        prefs.edit().putString("key_showtime_text_rotation2", "2").commit();
        assertEquals(2, view.rotation);
        prefs.edit().putInt("key_showtime_text_outline_color2", Color.RED).commit();
        // Only the RGB bits are compared, so any alpha the view applies to the colour does not
        // matter.
        assertEquals(Color.RED & 0xFFFFFF, view.getTextStrokeColor() & 0xFFFFFF);
        prefs.edit().putInt("key_showtime_text_shadow_color2", Color.BLUE).commit();
        assertEquals(Color.BLUE & 0xFFFFFF, view.getShadowColor() & 0xFFFFFF);

        // a Wi-Fi change brings the app forward through the popup, which finishes at once
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is started from the application context, so the app's shadow records it.
        Intent popup = shadowOf(context).getNextStartedActivity();
        assertEquals(ShowTimePopupActivity.class.getName(), popup.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(ShowTimePopupActivity.class, popup).create().get().isFinishing());

        prefs.edit().putBoolean("key_showtime_on2", false).commit();
        assertEquals(View.INVISIBLE, view.getVisibility());
        controller.destroy();
        controller = null;
        assertTrue(windows().isEmpty());
    }

    @Test
    public void orderSlotsLineBreaksAndPrePostTexts() {
        // Time and seconds are off, so only the memo and the battery show.
        start(ShowTimeService2.class, prefs.edit().putBoolean("key_showtime_on2", true)
                .putBoolean("key_showtime_time_on2", false).putBoolean("key_showtime_show_second2", false)
                .putBoolean("key_showtime_memo_on2", true).putString("key_showtime_memo2", "hi")
                .putString("key_pre_memo2", "{").putString("key_post_memo2", "}")
                .putBoolean("key_showtime_line_break1_on2", true).putBoolean("key_showtime_show_battery2", true)
                // a duplicated item shows twice, an item outside 0..15 shows nothing
                .putInt("key_order_item20", 10).putInt("key_order_item22", 4).putInt("key_order_item23", 10)
                .putInt("key_order_item24", 99).putInt("key_order_item210", 99));
        // Two slots hold 10 and the memo appears twice. The line break comes after the first memo,
        // and the slots holding 99 add nothing.
        assertEquals("{hi} \n(57%) {hi} ", text());
        // Replacing the battery pre-text and emptying the post-text drops both parentheses.
        prefs.edit().putString("key_pre_battery2", "Bat ").putString("key_post_battery2", "").commit();
        assertEquals("{hi} \nBat 57% {hi} ", text());
    }

    @Test
    public void timerCountsDownAndEndsOnceOrRepeats() {
        // 3725 seconds is 1 h 2 min 5 s, so the timer shows [01:02:05]. The regex also allows 04,
        // in case a second passes before the read. Slots 10 and 15 swap, so the timer shows before
        // the memo.
        start(ShowTimeService.class, prefs.edit().putBoolean("key_showtime_on", true)
                .putBoolean("key_showtime_time_on", false).putBoolean("key_showtime_show_second", false)
                .putInt("key_timer_time_sec", 3725).putBoolean("key_timer_on", true)
                .putBoolean("key_showtime_memo_on", true).putString("key_showtime_memo", "m")
                .putInt("key_order_item10", 15).putInt("key_order_item15", 10));
        ShowTimeService service = (ShowTimeService) controller.get();
        assertText("\\[01:02:0[45]\\] m ");

        // the items after the timer's slot come once, not again after the timer turns itself off
        ShowTimeConfigActivity.timerEndMillis = System.currentTimeMillis() - 1000;
        service.refreshText();
        assertEquals("m ", text());
        // A one-shot timer turns its own key off and shows the end toast.
        assertFalse(prefs.getBoolean("key_timer_on", true));
        assertEquals(context.getString(R.string.str_timer_over), ShadowToast.getTextOfLatestToast());

        // With repeat on, the ended timer starts again from the full 3725 seconds and its key
        // stays on.
        prefs.edit().putBoolean("key_timer_repeat", true).putBoolean("key_timer_on", true).commit();
        ShowTimeConfigActivity.timerEndMillis = System.currentTimeMillis() - 1000;
        service.refreshText();
        assertText("\\[01:02:0[45]\\] m ");
        assertTrue(prefs.getBoolean("key_timer_on", false));
    }

    @Test
    public void precisionAnd12Or24HourPatterns() {
        start(ShowTimeService.class, prefs.edit().putBoolean("key_showtime_on", true)
                .putBoolean("key_showtime_show_24hour", true).putString("key_showtime_time_precision", "3"));
        // Precision "3" adds three fractional digits and is expected to set a 10 ms tick.
        assertText("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} ");
        assertEquals(10, ShowTimeService.ticker.tickInterval);

        prefs.edit().putBoolean("key_showtime_show_24hour", false).commit();
        assertText("\\d{1,2}:\\d\\d:\\d\\d\\.\\d{3} [AP]M ");
        prefs.edit().putBoolean("key_showtime_show_ampm", false).putBoolean("key_showtime_show_second", false).commit();
        // With AM/PM and seconds off, the time is just hours and minutes.
        assertText("\\d{1,2}:\\d\\d ");
        prefs.edit().putBoolean("key_showtime_time_on", false).putBoolean("key_showtime_show_second", true)
                .putString("key_showtime_time_precision", "0").commit();
        // With the time item off and seconds on, only the two-digit seconds remain, and precision
        // "0" gives a 1000 ms tick.
        assertText("\\d\\d ");
        assertEquals(1000, ShowTimeService.ticker.tickInterval);
    }

    static final String[] SUFFIXES = { "", "2" };

    static Class<? extends Service> service(String s) {
        // The empty suffix maps to the first service and "2" to the second, as the preference keys
        // do.
        return s.isEmpty() ? ShowTimeService.class : ShowTimeService2.class;
    }

    /** How often the main Choreographer has the action queued for the next frame. */
    static int queuedFrameCallbacks(Object action) {
        // Reads Choreographer's private callback queues. postFrameCallback files into the
        // animation queue, a linked list walked from mHead through next. Records are matched by
        // identity with the action, so only that exact callback object is counted.
        Object[] queues = ReflectionHelpers.getField(Choreographer.getInstance(), "mCallbackQueues");
        int n = 0;
        for (Object r = ReflectionHelpers.getField(queues[Choreographer.CALLBACK_ANIMATION], "mHead"); r != null;
                r = ReflectionHelpers.getField(r, "next"))
            if (ReflectionHelpers.getField(r, "action") == action)
                n++;
        return n;
    }

    @Test
    public void fpsCallbackIsQueuedOnceAndEndsWithTheService() {
        // no frame comes, so what is queued stays queued
        ShadowChoreographer.setPaused(true);
        for (String s : SUFFIXES) {
            start(service(s), prefs.edit().putBoolean("key_showtime_on" + s, true)
                    .putBoolean("key_showtime_time_on" + s, false).putBoolean("key_showtime_show_second" + s, false)
                    .putBoolean("key_showtime_fps_on" + s, true));
            Object callback = ReflectionHelpers.getField(controller.get(), "frameCallback");
            // Two separate commits each trigger a preference update. The count staying at 1 shows
            // that updates do not queue the callback again.
            prefs.edit().putString("key_pre_fps" + s, "F").commit();
            prefs.edit().putString("key_post_fps" + s, "!").commit();
            assertEquals(1, queuedFrameCallbacks(callback));
            assertText("F\\d+! ");
            controller.destroy();
            controller = null;
            // Destroy must take the callback off the queue and clear the static instance.
            assertEquals(0, queuedFrameCallbacks(callback));
            assertNull(ReflectionHelpers.getStaticField(service(s), "instance"));
        }
    }

    @Test
    public void anchorWindowOnlyForFullscreenAndTickerPausedWhileHidden() {
        for (String s : SUFFIXES) {
            // key_showtime_on is not set here, so the overlay is hidden. One window is expected,
            // and the ticker must not be ticking.
            start(service(s), prefs.edit().putBoolean("key_showtime_fullscreen_on" + s, false));
            assertEquals(1, windows().size());
            TickThread ticker = ReflectionHelpers.getStaticField(service(s), "ticker");
            assertFalse((Boolean) ReflectionHelpers.getField(ticker, "ticking"));
            controller.destroy();

            start(service(s), prefs.edit().putBoolean("key_showtime_fullscreen_on" + s, true));
            assertEquals(2, windows().size());
            // With fullscreen on, a second anchor window is added, and its tree must hold exactly
            // one global layout listener.
            View anchor = ReflectionHelpers.getField(controller.get(), "anchorView");
            Object listeners = ReflectionHelpers.getField(anchor.getViewTreeObserver(), "mOnGlobalLayoutListeners");
            assertEquals(1, (int) ReflectionHelpers.callInstanceMethod(listeners, "size"));
            controller.destroy();
            controller = null;
            // Clearing preferences lets the second pass start from defaults.
            prefs.edit().clear().commit();
        }
    }

    @Test
    public void dragWindowTakesTouchesBelowApi26Too() {
        for (String s : SUFFIXES) {
            start(service(s), prefs.edit().putBoolean("key_showtime_on" + s, true).putBoolean("key_showtime_text_drag_on" + s, true));
            assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) textWindow().getLayoutParams()).type);
            int sdk = Build.VERSION.SDK_INT;
            // SDK_INT is faked to 25 only while the memo commit makes the service rebuild the
            // window's parameters. finally restores it even if the commit throws, so later tests
            // see the real level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
            try {
                prefs.edit().putString("key_showtime_memo" + s, "moved").commit();
            } finally {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            }
            // Below API 26 the drag window is expected to use TYPE_PHONE, so it still takes
            // touches.
            assertEquals(WindowManager.LayoutParams.TYPE_PHONE, ((WindowManager.LayoutParams) textWindow().getLayoutParams()).type);
            controller.destroy();
            controller = null;
        }
    }

    /** Leftmost column holding a pixel near the colour, or -1. */
    static int leftmost(Bitmap bitmap, int colour) {
        // Scans column by column from the left, and every row of a column before the next. The
        // first pixel within range returns its column, so the result is the leftmost.
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int p = bitmap.getPixel(x, y);
                // Only the red and blue channels are compared, and their summed distance must be
                // under 60. Pure red against pure blue gives 255 + 255 = 510, so the text and the
                // outline never match each other's colour.
                if (Math.abs(Color.red(p) - Color.red(colour)) + Math.abs(Color.blue(p) - Color.blue(colour)) < 60)
                    return x;
            }
        return -1;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void outlineLiesUnderTheTextForDefaultGravityAndPadding() {
        // Runs once without padding and once with 50 px left and top padding, so the outline's
        // position is checked against the padding too.
        for (int padding : new int[] { 0, 50 }) {
            ShowTimeTextView view = new ShowTimeTextView(context);
            view.setTextSize(30);
            view.setText("88");
            view.setTextColor(Color.BLUE);
            view.setTextStroke(true);
            view.setTextStrokeColor(Color.RED);
            view.setTextStrokeWidth(6);
            view.setPadding(padding, padding, 0, 0);
            // the default gravity, top and start, with a view wider than its text
            view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            int text = leftmost(bitmap, Color.BLUE);
            int outline = leftmost(bitmap, Color.RED);
            // The text must not start left of the padding. The outline may reach at most 4 px left
            // of the padding, and must begin no further right than the text.
            assertTrue("padding " + padding + ": text at " + text + ", outline at " + outline,
                    text >= padding && outline >= padding - 4 && outline <= text);
        }
    }
}
