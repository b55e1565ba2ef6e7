/*
 * Runs the app's first start as one Robolectric test that asserts nothing and only prints the
 * overlay text, so it passes whenever no step throws and fails only on an exception.
 */
package wan.util.showtime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start of the app here, with Robolectric as its host: it does Android's part and no more.
 * It launches the launcher activity, grants the overlay permission, taps "Show time" in the
 * screen, starts the service the screen asked for, and prints what the overlay window shows.
 * Run it with: mvn -B -q test -Dtest=ShowTimeStart
 */
@RunWith(RobolectricTestRunner.class)
public class ShowTimeStart {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		// No outside host is reached: the network is off, so the screen skips its update check.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Granted before the screen is built, so anything that checks the permission during setup
		// or on the tap already sees it allowed.
		ShadowSettings.setCanDrawOverlays(true);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Passing the package's own launch intent gives the activity what a launcher would send.
		// setup() drives it through create, start, resume and visible, so its preference list
		// exists before the click below.
		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class, launch).setup().get();

		// The user taps the "Show time" row.
		Preference showTime = screen.findPreference("key_showtime_on");
		// The row is clicked by its position in the list's adapter, found by identity with the
		// preference. If the key is absent, no row matches and nothing is clicked.
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == showTime)
				shadowOf(list).performItemClick(i);

		// Android starts the service that the screen asked for.
		Intent started = shadowOf(app).getNextStartedService();
		// The service is not started for real here, so it is created and handed the recorded
		// intent by hand, with flags 0 and start id 1.
		Robolectric.buildService(ShowTimeService.class, started).create().startCommand(0, 1);
		// Runs work posted to the main thread, so the overlay is added and updated before the
		// windows are read.
		shadowOf(Looper.getMainLooper()).idle();

		// The shadow of the window manager records every view added as a window.
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// Only a visible ShowTimeTextView is printed. If none is found, the test prints nothing
		// and still passes.
		for (View view : windows.getViews())
			if (view instanceof ShowTimeTextView && view.getVisibility() == View.VISIBLE)
				System.out.println("The overlay shows: " + ((ShowTimeTextView) view).getText());
	}
}
