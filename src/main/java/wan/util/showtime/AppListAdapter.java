/*
 * Supplies list rows for installed applications, each showing an icon, a label, a package name and
 * a check box. The constructor keeps the list it is given. getView reuses or inflates a row, fills
 * it from the ApplicationInfo at that position, and ticks the box when the default shared
 * preferences hold true under that app's package name.
 */
package wan.util.showtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppListAdapter extends ArrayAdapter {
	private Context context;
	private List items;
	private PackageManager packageManager;

	SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
      
	public AppListAdapter(Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		items = objects;
		packageManager = context.getPackageManager();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefsEditor = prefs.edit();
	}
	@Override
	public ApplicationInfo getItem(int position) {
		// With no list, getItem yields null and getCount yields 0, so an attached list view has no
		// rows to ask getView for.
		if (items != null) {
			return (ApplicationInfo) items.get(position);
		} else {
			return null;
		}
	}
	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}
	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids are stable only while the list order does not
		// change.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// convertView is a recycled row from this adapter; a new row is inflated only when none is
		// offered.
		if(view == null) {
			LayoutInflater viewInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = viewInflater.inflate(R.layout.showtime_app_item, null);
		}
		ApplicationInfo data = (ApplicationInfo) items.get(position);
		if(data != null) {
			ImageView appIcon = view.findViewById(R.id.app_icon);
			TextView appName = view.findViewById(R.id.app_name);
			TextView appPackage = view.findViewById(R.id.app_package);
			CheckBox appCheck = view.findViewById(R.id.app_check);
			appIcon.setImageDrawable(data.loadIcon(packageManager));
			// Giving the icon its own listener makes it take taps itself, so taps on it do not
			// reach the row.
			appIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clicking the icon does nothing
				}
			});
			appName.setText(data.loadLabel(packageManager));
			appPackage.setText(data.packageName);
			// A package with no stored entry shows unchecked.
			appCheck.setChecked(prefs.getBoolean(data.packageName, false));
		}
		return view;
	}	
}
