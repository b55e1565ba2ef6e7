/*
 * Checks that each home-screen widget's tap broadcast flips its preference, starts or stops its
 * service and swaps its icon, and that the notification bar's two toggles set both overlay
 * preferences. setUp fills the shared app, preference and widget-manager fields and clears static
 * flags that other tests may have left set. Both widget tests run the same three taps through
 * assertWidgetToggles, which sends each tap with click and reads the icon back with iconOf.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * The two home-screen widgets toggle their overlay, and the notification's toggles reach them.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Set afresh in setUp before every test.
     */
    private Application app;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Screens and services of earlier tests may have left these static fields set.
        ShowTimeConfigActivity.showTimeCheckBox = null;
        ShowTimeConfigActivity2.showOnPref = null;
        ShowTimeService.running = false;
        ShowTimeService2.running = false;
    }

    @Test
    public void widget1x1TogglesTheFirstOverlay() {
        // Each widget is paired with its own action, preference key, service and on-icon; the off
        // icon is shared.
        assertWidgetToggles(ShowTimeWidget1x1.class, "wan.util.showtime.ACTION_CLICK", "key_showtime_on",
                ShowTimeService.class, R.layout.showtime_widget1x1, R.drawable.icon_on);
    }

    @Test
    public void widget1x12TogglesTheSecondOverlay() {
        assertWidgetToggles(ShowTimeWidget1x12.class, "wan.util.showtime.ACTION_CLICK2", "key_showtime_on2",
                ShowTimeService2.class, R.layout.showtime_widget1x12, R.drawable.icon_on2);
    }

    /**
     * The three taps depend on each other. The first is refused and leaves the key false. The
     * second turns it true and starts the service. The third sees true and turns it off again,
     * stopping the service.
     */
    private void assertWidgetToggles(Class<? extends AppWidgetProvider> widget, String action, String key,
            Class<?> service, int layout, int onIcon) {
        // Registers a widget of this provider with the given layout and returns its id. The key is
        // unset at this point, so the off icon is expected.
        int id = widgets.createWidget(widget, layout);
        assertEquals(R.drawable.icon_off, iconOf(id));

        // Without the overlay permission the tap only explains why.
        ShadowSettings.setCanDrawOverlays(false);
        click(widget, action);
        assertEquals(app.getString(R.string.str_overlay_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean(key, false));
        // getNextStartedService takes entries off a queue. Because this one is empty, the entry
        // read after the second tap is that tap's own start.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(R.drawable.icon_off, iconOf(id));

        ShadowSettings.setCanDrawOverlays(true);
        click(widget, action);
        assertTrue(prefs.getBoolean(key, false));
        assertEquals(service.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(onIcon, iconOf(id));

        click(widget, action);
        assertFalse(prefs.getBoolean(key, false));
        assertEquals(service.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.icon_off, iconOf(id));
    }

    @Test
    public void notificationTogglesReachBothWidgets() {
        ShadowSettings.setCanDrawOverlays(true);
        // Set before create() so the service finds the switch on when it starts, and the test then
        // reads the foreground notification it posted.
        prefs.edit().putBoolean("key_showtime_switch_on", true).commit();
        ServiceController<ShowTimeService> controller = Robolectric.buildService(ShowTimeService.class).create();
        try {
            Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
            assertEquals(R.layout.showtime_notibar, notification.contentView.getLayoutId());
            // RemoteViews can't be clicked directly, so they are inflated into real views. The
            // FrameLayout only serves as their parent.
            View bar = notification.contentView.apply(app, new FrameLayout(app));
            assertTrue(bar.findViewById(R.id.custom_noti_back) != null);

            // A click fires the button's pending intent, and the idle delivers it before the
            // preference is read.
            bar.findViewById(R.id.imageToggle).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(prefs.getBoolean("key_showtime_on", false));

            bar.findViewById(R.id.imageToggle2).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(prefs.getBoolean("key_showtime_on2", false));
        } finally {
            // Done in finally so the service is torn down even when an assertion fails.
            controller.destroy();
        }
    }

    private void click(Class<? extends AppWidgetProvider> widget, String action) {
        // The explicit intent names the provider class, so only this widget receives the tap.
        app.sendBroadcast(new Intent(app, widget).setAction(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int iconOf(int widgetId) {
        ImageView icon = widgets.getViewFor(widgetId).findViewById(R.id.icon);
        // Reports which drawable resource the icon was made from, so it can be compared with
        // R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
