/*
 * Checks the app list from both settings screens on Robolectric, with two fake packages installed.
 * pick opens a screen, turns on app-list mode through its change listener and follows the started
 * intent into ShowTimeAppListActivity. It then toggles the alpha row and checks the per-package
 * preference and the checkbox. Finally it starts the matching overlay service and uses
 * bringToFront to feed usage stats. After each feed, overlayVisibility refreshes the service and
 * reads the overlay's visibility.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;

/**
 * The app list opened from each settings screen: a tap flips the app's own switch, and with
 * app-list mode on the overlay shows only while a checked app is in front.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {
	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	/**
	 * The first usage stamp starts a minute in the past, and each bringToFront moves it one second
	 * later, so the app added last always has the newest stamp.
	 */
	long inFront = System.currentTimeMillis() - 60000;

	@Test
	public void appListFromEachScreenPicksWhereOverlayShows() {
		// No active network is reported, so nothing here depends on connectivity.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Overlay drawing is granted, so the services can add their text views.
		ShadowSettings.setCanDrawOverlays(true);
		for (String name : new String[] { "alpha", "beta" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = "com.example." + name;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = info.packageName;
			info.applicationInfo.nonLocalizedLabel = name;
			shadowOf(context.getPackageManager()).installPackage(info);
		}
		// The screen suffix is "" for the first screen and "2" for the second, and it is appended
		// to every preference key.
		pick(ShowTimeConfigActivity.class, ShowTimeService.class, "");
		pick(ShowTimeConfigActivity2.class, ShowTimeService2.class, "2");
	}

	void pick(Class<? extends PreferenceActivity> screenClass, Class<? extends Service> serviceClass, String s) {
		// The usage-access flag is written before the screen is built, so the screen finds it
		// already set.
		prefs.edit().putBoolean("key_showtime_usage_access" + s, true).commit();
		PreferenceActivity screen = Robolectric.buildActivity(screenClass).setup().get();
		Preference appListOn = screen.findPreference("key_showtime_app_list_on" + s);
		// Calling the listener directly mimics a tap; a true return means the screen accepts the
		// change.
		assertTrue(appListOn.getOnPreferenceChangeListener().onPreferenceChange(appListOn, true));
		ShadowActivity.IntentForResult started;
		// The screen may start other activities first, so they are skipped until the app list's
		// intent appears.
		do
			started = shadowOf(screen).getNextStartedActivityForResult();
		while (!ShowTimeAppListActivity.class.getName().equals(started.intent.getComponent().getClassName()));
		// The app list is started with request code 2.
		assertEquals(2, started.requestCode);
		ListView list = Robolectric.buildActivity(ShowTimeAppListActivity.class, started.intent).setup().get().getListView();

		// alpha stays -1 if the package is missing, and getChildAt(-1) then gives null, so the
		// next lines fail.
		int alpha = -1;
		for (int i = 0; i < list.getCount(); i++)
			if (((ApplicationInfo) list.getItemAtPosition(i)).packageName.equals("com.example.alpha"))
				alpha = i;
		View row = list.getChildAt(alpha);
		assertEquals("alpha", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
		assertEquals("com.example.alpha", ((TextView) row.findViewById(R.id.app_package)).getText().toString());
		CheckBox check = row.findViewById(R.id.app_check);
		// Three taps go on, off and on, which leaves alpha checked for the overlay part below.
		shadowOf(list).performItemClick(alpha);
		assertTrue(prefs.getBoolean("com.example.alpha", false));
		assertTrue(check.isChecked());
		shadowOf(list).performItemClick(alpha);
		assertFalse(prefs.getBoolean("com.example.alpha", true));
		assertFalse(check.isChecked());
		shadowOf(list).performItemClick(alpha);

		// With the overlay itself off, it shows while the checked app is in front and hides after.
		prefs.edit().putBoolean("key_showtime_on" + s, false).putBoolean("key_showtime_app_list_on" + s, true).commit();
		// startCommand(0, 1) passes flags 0 and start id 1.
		Service service = Robolectric.buildService(serviceClass).create().startCommand(0, 1).get();
		bringToFront("com.example.alpha");
		assertEquals(View.VISIBLE, overlayVisibility(service));
		bringToFront("com.example.beta");
		assertEquals(View.INVISIBLE, overlayVisibility(service));
		// The package key has no screen suffix and is shared by both passes, so it is removed to
		// let the second pass start from unchecked.
		prefs.edit().remove("com.example.alpha").commit();
	}

	void bringToFront(String packageName) {
		// Plus 1000 ms makes this entry the most recent one.
		inFront += 1000;
		shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
				UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
						.setPackageName(packageName).setFirstTimeStamp(inFront).setLastTimeStamp(inFront)
						.setLastTimeUsed(inFront).build());
	}

	/**
	 * refreshText is called directly rather than waiting for a tick, so the visibility reflects
	 * the latest usage stats.
	 */
	int overlayVisibility(Service service) {
		if (service instanceof ShowTimeService2) {
			((ShowTimeService2) service).refreshText();
			return ((ShowTimeService2) service).textView.getVisibility();
		}
		((ShowTimeService) service).refreshText();
		return ((ShowTimeService) service).textView.getVisibility();
	}
}
