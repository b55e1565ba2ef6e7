/*
 * Builds the list from the package manager's installed applications, queried with flags 0, and
 * renders the rows through AppListAdapter. Each tap writes straight to the default shared
 * preferences, so there is no separate save step.
 */
package wan.util.showtime;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

/**
 * Lists the installed apps for the app-list mode of both overlays. A tap on a row flips the
 * boolean preference keyed by that app's package name, which the services read while the app is
 * in front.
 */
public class ShowTimeAppListActivity extends ListActivity {
	AppListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new AppListAdapter(this, R.layout.showtime_app_item, getPackageManager().getInstalledApplications(0));
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ApplicationInfo app = adapter.getItem(position);
		// A package that was never tapped reads as false, so the first tap turns it on, and a
		// second tap turns it off again.
		boolean on = !prefs.getBoolean(app.packageName, false);
		prefs.edit().putBoolean(app.packageName, on).commit();
		((CheckBox) view.findViewById(R.id.app_check)).setChecked(on);
	}
}
