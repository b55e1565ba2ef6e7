/*
 * Drives both settings screens under Robolectric, opening them the way a user would and working
 * their rows through the list view and list dialogs. It then checks stored preferences, started
 * activities and services, toasts and dialogs. Every http(s) read goes through one JVM-wide URL
 * handler that serves the static page string, so a test sets page and the network state before it
 * opens a screen. The open helper waits for a screen's update thread and drains the main looper,
 * so a dialog that depends on that background check is showing before the asserts run. The second
 * screen's keys are the first screen's keys plus the suffix "2", and SCREENS is indexed by the
 * length of that suffix.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListAdapter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * The two settings screens as the launcher and the panel buttons open them, their rows as taps
 * work them, and the rules the rows rest on; store pages come from the test, never a host.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/** What every http(s) connection reads once this class is loaded; null fails as offline. */
	static String page;

	static {
		// The JDK accepts a stream handler factory only once per JVM, so it is installed in a
		// static block. Returning null for protocols that do not start with "http" sends them back
		// to the JDK's own handlers, while both http and https land here.
		URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) {
				// connect does nothing, and the body is read from page only when getInputStream is
				// called, so the value a test sets before opening a screen is the one the screen's
				// check sees.
				return new URLConnection(url) {
					@Override public void connect() {}

					@Override public InputStream getInputStream() throws IOException {
						// A null page fails the read the way a missing network would, so a check
						// that reaches this point without a page takes its failure path.
						if (page == null) throw new IOException("offline");
						return new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8));
					}
				};
			}
		});
	}

	/**
	 * A generic array cannot be created directly, hence the raw array and the suppression. Index 0
	 * is the first screen and index 1 the second, which matches s.length() for the suffixes "" and
	 * "2".
	 */
	@SuppressWarnings("unchecked")
	static final Class<? extends PreferenceActivity>[] SCREENS = new Class[] { ShowTimeConfigActivity.class, ShowTimeConfigActivity2.class };
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the same default preferences file the screens and services read, so the asserts see
	 * what a tap stored.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	/**
	 * The default locale is saved before any test runs, because picking a language on a screen may
	 * change it for the whole JVM; tearDown puts it back.
	 */
	Locale locale = Locale.getDefault();

	@Before
	public void setUp() {
		// Each test starts offline, with no store page and no active network, and with overlay
		// drawing allowed; a test turns on what it needs.
		page = null;
		shadowOf(network).setActiveNetworkInfo(null);
		ShadowSettings.setCanDrawOverlays(true);
		// Earlier tests may have left these set.
		ShowTimeService.running = false;
		ShowTimeService2.running = false;
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	@Test
	public void firstScreenOpensFromTheLauncherAndItsRowsAct() throws Exception {
		// The package manager resolves the launcher entry from the manifest, so this checks which
		// screen the launcher really opens.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(ShowTimeConfigActivity.class.getName(), launch.getComponent().getClassName());
		rowsAct(Robolectric.buildActivity(ShowTimeConfigActivity.class, launch).setup(), "", ShowTimeService.class);
		// The theme choice made inside rowsAct (entry 1) is expected to be left in the static
		// field.
		assertEquals(1, ShowTimeConfigActivity.theme);
	}

	@Test
	public void secondScreenOpensFromThePanelButtonAndItsRowsAct() throws Exception {
		// The first screen must finish and start the second one. The second screen then goes back
		// the same way through its own button.
		Intent second = panel(open(ShowTimeConfigActivity.class), R.id.buttonPanel2);
		assertEquals(ShowTimeConfigActivity2.class.getName(), second.getComponent().getClassName());
		Intent back = panel(Robolectric.buildActivity(ShowTimeConfigActivity2.class, second).setup().get(), R.id.buttonPanel1);
		assertEquals(ShowTimeConfigActivity.class.getName(), back.getComponent().getClassName());
		// A fresh controller is built because the screen from the panel check has already
		// finished.
		rowsAct(Robolectric.buildActivity(ShowTimeConfigActivity2.class, second).setup(), "2", ShowTimeService2.class);
		assertEquals(1, ShowTimeConfigActivity2.themeType);
	}

	/**
	 * Clicks a panel button and returns the intent the screen started. The screen must be
	 * finishing, since the buttons replace the screen rather than stack on it.
	 * getNextStartedActivity takes the intent off the shadow's queue.
	 */
	Intent panel(PreferenceActivity screen, int button) {
		screen.findViewById(button).performClick();
		assertTrue(screen.isFinishing());
		return shadowOf(screen).getNextStartedActivity();
	}

	/**
	 * s is the key suffix ("" or "2") and service is the overlay that screen's switch should
	 * start. The controller is kept so the screen can be read again after it recreates itself.
	 */
	void rowsAct(ActivityController<? extends PreferenceActivity> controller, String s, Class<? extends Service> service) {
		PreferenceActivity screen = controller.get();
		// Before any tap, every list row's summary must already match its stored entry.
		listsShowTheirEntries(screen.getPreferenceScreen());

		// Without overlay permission the switch asks for it and stays off; with it, it starts the overlay.
		ShadowSettings.setCanDrawOverlays(false);
		// Earlier starts are cleared so that the null check below sees only what the refused tap
		// did.
		shadowOf(app).clearStartedServices();
		tap(screen, "key_showtime_on" + s);
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
		// The request code the screen uses for the permission request; the test expects 11.
		assertEquals(11, asked.requestCode);
		assertFalse(prefs.getBoolean("key_showtime_on" + s, false));
		assertNull(shadowOf(app).getNextStartedService());
		ShadowSettings.setCanDrawOverlays(true);
		tap(screen, "key_showtime_on" + s);
		assertTrue(prefs.getBoolean("key_showtime_on" + s, false));
		assertEquals(service.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// A list choice shows its entry and turns the running overlay.
		ServiceController<? extends Service> running = Robolectric.buildService(service).create();
		ListPreference rotation = (ListPreference) screen.findPreference("key_showtime_text_rotation" + s);
		choose(screen, rotation.getKey(), 1);
		shows(rotation, 1);
		Service on = running.get();
		// Both service classes expose textView.rotation, so the check reads whichever one this
		// screen drives.
		assertEquals(1, on instanceof ShowTimeService ? ((ShowTimeService) on).textView.rotation : ((ShowTimeService2) on).textView.rotation);
		running.destroy();

		// Each link row must start an activity with the expected action. started clears the queue
		// first, so the intent read comes from this tap only.
		assertEquals("mailto", started(screen, "config_etc_email", Intent.ACTION_SENDTO).getScheme());
		Intent share = started(screen, "config_etc_share", Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(app.getString(R.string.str_config_etc_market_url), started(screen, "config_etc_rate", Intent.ACTION_VIEW).getDataString());
		assertEquals(app.getString(R.string.str_privacy_policy_site), started(screen, "key_privacy_policy", Intent.ACTION_VIEW).getDataString());
		started(screen, "config_etc_other", Intent.ACTION_VIEW); // what this link holds is not for tests to read

		// Theme and language rebuild the screen.
		choose(screen, "key_showtime_theme", 1);
		// Java evaluates the arguments left to right, so the first one is the old screen and the
		// assignment picks up the recreated one; the two must differ.
		assertNotSame(screen, screen = controller.get());
		choose(screen, "config_language_type", 1);
		assertNotSame(screen, screen = controller.get());

		// The first back press only shows the toast and keeps the screen open. The second press
		// finishes it.
		screen.onBackPressed();
		assertEquals(app.getString(R.string.str_press_back_to_close), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	/**
	 * entry is an index into the list's entries, so the summary must equal the text at that
	 * position.
	 */
	static void shows(ListPreference list, int entry) {
		assertEquals(list.getEntries()[entry].toString(), list.getSummary().toString());
	}

	/**
	 * Walks the group recursively, so rows inside categories are checked too. String.valueOf makes
	 * a null entry and a null summary compare equal as "null". The row key is the failure message.
	 */
	static void listsShowTheirEntries(PreferenceGroup group) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference row = group.getPreference(i);
			if (row instanceof PreferenceGroup)
				listsShowTheirEntries((PreferenceGroup) row);
			else if (row instanceof ListPreference)
				assertEquals(row.getKey(), String.valueOf(((ListPreference) row).getEntry()), String.valueOf(row.getSummary()));
		}
	}

	/** Taps a row of the screen's top level as a finger does: through the list showing it. */
	static void tap(PreferenceActivity screen, String key) {
		// The root adapter lists the screen's rows in display order, including items that are not
		// Preference instances. The loop skips those and any row whose key differs, so i ends at
		// the list position the row holds.
		ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
		int i = 0;
		while (!(rows.getItem(i) instanceof Preference) || !key.equals(((Preference) rows.getItem(i)).getKey()))
			i++;
		// Clicks position i with id i through the list view, as a finger would. idle then runs
		// what the click posted.
		screen.getListView().performItemClick(null, i, i);
		idle();
	}

	static void choose(PreferenceActivity screen, String key, int entry) {
		tap(screen, key);
		// Tapping a list row opens its choice dialog; clicking item entry in that dialog selects
		// that value, and idle lets the change be applied.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		idle();
	}

	static Intent started(PreferenceActivity screen, String key, String action) {
		// Clears activities started earlier, so the intent read below is the one this tap started.
		shadowOf(screen).clearNextStartedActivities();
		tap(screen, key);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		return intent;
	}

	static void idle() {
		// Runs every task already due on the main looper without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a screen and lets its update check, if one started, report back. */
	static PreferenceActivity open(Class<? extends PreferenceActivity> screenClass) throws InterruptedException {
		// setup takes the activity through create, start and resume, which may start the update
		// check on a thread.
		PreferenceActivity screen = Robolectric.buildActivity(screenClass).setup().get();
		Thread check = screen instanceof ShowTimeConfigActivity2 ? ((ShowTimeConfigActivity2) screen).updateThread
				: ((ShowTimeConfigActivity) screen).updateThread;
		// Joining the thread makes sure its result has been posted before idle runs the main
		// looper, so any dialog it shows is up on return.
		if (check != null) check.join();
		idle();
		return screen;
	}

	void online() {
		// Registers a connected Wi-Fi network, so screens opened afterwards see the device as
		// online.
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	static String shownTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog was ever shown or the latest one has been dismissed, so a
		// stale dialog does not count.
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : null;
	}

	/**
	 * Calls the row's change listener directly with false, as unchecking the box would, without
	 * writing that value to preferences. The listener must accept the change. Returns whether a
	 * service stop was recorded, taking it off the shadow's queue.
	 */
	boolean stops(PreferenceActivity screen, String key) {
		Preference row = screen.findPreference(key);
		assertTrue(row.getOnPreferenceChangeListener().onPreferenceChange(row, false));
		return shadowOf(app).getNextStoppedService() != null;
	}

	@Test
	public void serviceStopsOnlyWhenNoOtherFeatureNeedsIt() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		for (String s : new String[] { "", "2" }) {
			prefs.edit().putBoolean("key_showtime_on" + s, true).putBoolean("key_showtime_fullscreen_on" + s, true).commit();
			// SCREENS[s.length()] opens the first screen for "" and the second screen for "2".
			PreferenceActivity screen = open(SCREENS[s.length()]);
			// Fullscreen being on keeps the service needed, so turning the overlay off must not
			// stop it. The app list does the same at the next check, and with neither on the
			// service stops.
			assertFalse(stops(screen, "key_showtime_on" + s));
			prefs.edit().putBoolean("key_showtime_fullscreen_on" + s, false).putBoolean("key_showtime_app_list_on" + s, true).commit();
			assertFalse(stops(screen, "key_showtime_on" + s));
			prefs.edit().putBoolean("key_showtime_app_list_on" + s, false).commit();
			assertTrue(stops(screen, "key_showtime_on" + s));
			// A box going off does not count itself, still stored as on, as needing the service;
			// the overlay being on does.
			for (String key : new String[] { "key_showtime_app_list_on" + s, "key_showtime_switch_on",
					"key_showtime_shake_on" + s, "key_showtime_fullscreen_on" + s }) {
				// With the overlay stored as on, turning the box off keeps the service. With the
				// overlay off, the only thing left needing it is the box, which does not count
				// itself, so the service stops. The key is cleared after each pass so the next key
				// starts alone.
				prefs.edit().putBoolean(key, true).putBoolean("key_showtime_on" + s, true).commit();
				assertFalse(key, stops(screen, key));
				prefs.edit().putBoolean("key_showtime_on" + s, false).commit();
				assertTrue(key, stops(screen, key));
				prefs.edit().putBoolean(key, false).commit();
			}
		}
	}

	@Test
	public void dragModePinsGravityFourAndRestoresTheSavedOne() throws Exception {
		for (String s : new String[] { "", "2" }) {
			// The saved state is gravity "7" at position 30,40. Dragging mode must store gravity
			// "4" and reset both coordinates to 0, and leaving it must bring back "7".
			prefs.edit().putString("key_showtime_text_gravity" + s, "7").putInt("key_showtime_text_pos_x" + s, 30)
					.putInt("key_showtime_text_pos_y" + s, 40).commit();
			PreferenceActivity screen = open(SCREENS[s.length()]);
			ListPreference gravity = (ListPreference) screen.findPreference("key_showtime_text_gravity" + s);
			tap(screen, "key_showtime_text_drag_on" + s);
			assertEquals("4", prefs.getString(gravity.getKey(), null));
			shows(gravity, 4);
			assertEquals(0, prefs.getInt("key_showtime_text_pos_x" + s, -1));
			assertEquals(0, prefs.getInt("key_showtime_text_pos_y" + s, -1));
			tap(screen, "key_showtime_text_drag_on" + s);
			assertEquals("7", prefs.getString(gravity.getKey(), null));
			shows(gravity, 7);
		}
	}

	@Test
	public void rateDialogComesEveryThirtiethRunOnlineUntilRated() throws Exception {
		for (Class<? extends PreferenceActivity> screenClass : SCREENS) {
			// Offline the 30th run steps back 10 runs, so the check comes again later.
			shadowOf(network).setActiveNetworkInfo(null);
			// RUN 29 plus this open makes the 30th run. Offline, the expected stored value is 20,
			// which is 30 minus 10.
			prefs.edit().putInt("RUN", 29).remove("RATING_DONE").commit();
			open(screenClass);
			assertEquals(20, prefs.getInt("RUN", 0));
			assertNull(shownTitle());

			online();
			prefs.edit().putInt("RUN", 29).commit();
			open(screenClass);
			assertEquals(app.getString(R.string.str_rate_title), shownTitle());
			// The positive button is the "later" choice. After it, RUN is expected to be 10, so
			// the dialog comes again after 20 more runs.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // later
			idle();
			assertEquals(10, prefs.getInt("RUN", 0));

			// RATING_DONE set to true suppresses the dialog even on the 30th online run.
			prefs.edit().putInt("RUN", 29).putBoolean("RATING_DONE", true).commit();
			open(screenClass);
			assertNull(shownTitle());
		}
	}

	/**
	 * Builds a store page whose text before the marker reads 0.8.9 and whose version after it
	 * reads "0.8." plus code. storePage(2) gives 0.8.2.
	 */
	static String storePage(int code) {
		return "<div>Version 0.8.9</div>\n<div>Data can\u2019t be deleted</div><div>Version</div><div>0.8." + code + "</div>\n";
	}

	@Test
	public void updateCheckOffersOnlyANewerStoreVersion() throws Exception {
		online();
		for (Class<? extends PreferenceActivity> screenClass : SCREENS) {
			// The installed versionCode is 1; the text before the marker is not the version.
			page = storePage(2);
			open(screenClass);
			assertEquals(app.getString(R.string.str_update_title), shownTitle());
			// The update dialog is dismissed so shownTitle does not report it again after the next
			// open.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			page = storePage(1);
			open(screenClass);
			assertNull(shownTitle());
		}
	}
}
