/*
 * Runs time sync from each settings screen against a local server and against a name that cannot
 * resolve. turnSyncOn acts as a tap on the sync row. waitFor polls a condition while running the
 * main looper, so the sync thread's result is delivered and written. assertSynced checks the
 * stored offset and the row's summary.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Time sync from each settings screen against the NTP server on this machine (chrony on
 * 127.0.0.1:123, started before the tests), and the connection failure.
 */
@RunWith(RobolectricTestRunner.class)
public class NtpSyncTest {
    Application context;
    SharedPreferences prefs;
    String customServer;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // No active network info is reported, so the result depends only on the server lookup.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String[] servers = context.getResources().getStringArray(R.array.str_array_sync_server_options);
        // The last server option is the custom one, which reads the host from the URL key.
        customServer = String.valueOf(servers.length - 1);
    }

    /** Waits for the sync thread's answer, then lets the main looper handle it. */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms give about 10 s; each round idles the main looper so the
        // posted answer runs.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A condition still false after the last round fails the test here.
        assertTrue(done.getAsBoolean());
    }

    /** Turns the sync row on as a click does: the screen's change listener, then the check. */
    void turnSyncOn(Preference.OnPreferenceChangeListener screen, CheckBoxPreference syncRow) {
        // The listener runs before the check is set, as it does for a real click, and it must
        // accept the change.
        assertTrue(screen.onPreferenceChange(syncRow, true));
        syncRow.setChecked(true);
    }

    void assertSynced(CharSequence summary, String key) {
        assertTrue(prefs.contains(key));
        // The stored offset must be a whole multiple of 500.
        assertTrue(Math.abs(prefs.getLong(key, 0)) % 500 == 0);
        String text = summary.toString();
        // The summary must name the host and the synchronization string.
        assertTrue(text, text.contains("localhost") && text.contains(context.getString(R.string.str_showtime_synchronization)));
    }

    @Test
    public void firstScreenSyncsWithLocalServer() throws Exception {
        prefs.edit().putString("key_sync_server", customServer).putString("key_sync_server_url", "localhost").commit();
        ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
        // syncCheckBox is a static field of the screen class.
        turnSyncOn(screen, ShowTimeConfigActivity.syncCheckBox);
        waitFor(() -> prefs.contains("key_showtime_sync_sec"));
        assertSynced(ShowTimeConfigActivity.syncCheckBox.getSummary(), "key_showtime_sync_sec");
    }

    @Test
    public void secondScreenSyncsWithLocalServer() throws Exception {
        prefs.edit().putString("key_sync_server2", customServer).putString("key_sync_server_url2", "localhost").commit();
        ShowTimeConfigActivity2 screen = Robolectric.buildActivity(ShowTimeConfigActivity2.class).setup().get();
        turnSyncOn(screen, ShowTimeConfigActivity2.syncPref);
        waitFor(() -> prefs.contains("key_showtime_sync_sec2"));
        assertSynced(ShowTimeConfigActivity2.syncPref.getSummary(), "key_showtime_sync_sec2");
        // The second screen writes only its own suffixed key.
        assertFalse(prefs.contains("key_showtime_sync_sec"));
    }

    @Test
    public void unknownServerShowsConnectionFailureAndKeepsOffset() throws Exception {
        // The .invalid top-level name never resolves, and 1500 is stored first to show that a
        // failure leaves it alone.
        prefs.edit().putString("key_sync_server", customServer).putString("key_sync_server_url", "nosuchhost.invalid")
                .putLong("key_showtime_sync_sec", 1500L).commit();
        ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
        turnSyncOn(screen, ShowTimeConfigActivity.syncCheckBox);
        String fail = context.getString(R.string.str_showtime_connction_fail);
        // The wait ends once the failure string appears in the row's summary.
        waitFor(() -> String.valueOf(ShowTimeConfigActivity.syncCheckBox.getSummary()).contains(fail));
        assertEquals(1500L, prefs.getLong("key_showtime_sync_sec", 0));
    }
}
