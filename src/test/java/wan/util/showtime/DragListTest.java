/*
 * Tests the reorder list from both settings screens. reorder turns three switches on, opens the
 * list through the screen's click listener and checks its sixteen rows. It then drags the time row
 * onto row 8, checks the stored order and the overlay text, and unchecks the memo row. The screen
 * refreshes its checkbox only once the list's result arrives. A second test clicks date and
 * temperature rows on the second list and checks the values they store.
 */
package wan.util.showtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.widget.ListView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

/**
 * The reorder list opened from each settings screen: the order it stores is the one the overlay
 * shows, its checks write the switches the screen re-reads, and the date and temperature lists
 * come back to their last choice.
 */
@RunWith(RobolectricTestRunner.class)
public class DragListTest {
	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	@Before
	public void setUp() {
		// No active network and granted overlay drawing apply to both tests.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ShadowSettings.setCanDrawOverlays(true);
	}

	@Test
	public void reorderFromEachScreenReachesOverlayAndScreen() {
		reorder(ShowTimeConfigActivity.class, ShowTimeDragListActivity.class, ShowTimeService.class, "");
		reorder(ShowTimeConfigActivity2.class, ShowTimeDragListActivity2.class, ShowTimeService2.class, "2");
	}

	void reorder(Class<? extends PreferenceActivity> screenClass, Class<? extends ShowTimeDragListActivity> listClass,
			Class<? extends Service> serviceClass, String s) {
		// Writing these three switches true makes rows 2, 3 and 10 the checked rows asserted
		// below.
		prefs.edit().putBoolean("key_showtime_on" + s, true).putBoolean("key_showtime_memo_on" + s, true)
				.putBoolean("key_showtime_line_break2_on" + s, true).commit();
		PreferenceActivity screen = Robolectric.buildActivity(screenClass).setup().get();
		Preference reorder = screen.findPreference("key_showtime_reorder" + s);
		reorder.getOnPreferenceClickListener().onPreferenceClick(reorder);
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		// The reorder list is started with request code 1, which differs from the app list's 2.
		assertEquals(1, started.requestCode);
		assertEquals(listClass.getName(), started.intent.getComponent().getClassName());
		ListView list = Robolectric.buildActivity(listClass, started.intent).setup().get().getListView();

		// The sixteen items in the default order, checked as the switches stand.
		String[] names = context.getResources().getStringArray(R.array.str_array_reorder_items);
		assertEquals(16, list.getCount());
		for (int i = 0; i < 16; i++) {
			assertEquals(names[i], list.getItemAtPosition(i));
			// Row 2 is the time, row 3 the second line break and row 10 the memo; only those are
			// checked.
			assertEquals(i == 2 || i == 3 || i == 10, list.isItemChecked(i));
		}

		// A long press on the time drags it; the drop on the network row moves it to that slot.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
		ClipData drag = ShadowWindowManagerGlobal.getLastDragClipData();
		list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
		// A drop 1 px below row 8's top lands on slot 8.
		list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(1)
				.setY(list.getChildAt(8).getTop() + 1).setClipData(drag).build());
		int[] order = new int[16];
		for (int i = 0; i < 16; i++)
			order[i] = prefs.getInt("key_order_item" + s + i, -1);
		// Item 2 is taken out and put back at slot 8, so items 3 through 8 each move up one place
		// and are stored under key_order_item plus the suffix and the slot.
		assertArrayEquals(new int[] { 0, 1, 3, 4, 5, 6, 7, 8, 2, 9, 10, 11, 12, 13, 14, 15 }, order);
		// The adapter shows the new order at once, so slot 8 now holds the time's name.
		assertEquals(names[2], list.getItemAtPosition(8));

		// The overlay now puts the second line break before the time.
		Service service = Robolectric.buildService(serviceClass).create().startCommand(0, 1).get();
		String text = overlayText(service);
		// The newline from line break 2 must come before the colon of the time; the text is the
		// failure message.
		assertTrue(text, text.indexOf('\n') >= 0 && text.indexOf('\n') < text.indexOf(':'));

		// Unchecking the memo row turns the memo off, and the screen re-reads it on return.
		shadowOf(list).performItemClick(10);
		assertFalse(prefs.getBoolean("key_showtime_memo_on" + s, true));
		CheckBoxPreference memo = (CheckBoxPreference) screen.findPreference("key_showtime_memo_on" + s);
		// The stored switch is already off, but the screen's checkbox still shows on until the
		// list's result comes back.
		assertTrue(memo.isChecked());
		// Delivering RESULT_OK for the started intent makes the screen re-read the switch.
		shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertFalse(memo.isChecked());
	}

	/**
	 * refreshText runs first, so the returned text reflects the current preferences.
	 */
	String overlayText(Service service) {
		if (service instanceof ShowTimeService2) {
			((ShowTimeService2) service).refreshText();
			return ((ShowTimeService2) service).textView.getText().toString();
		}
		((ShowTimeService) service).refreshText();
		return ((ShowTimeService) service).textView.getText().toString();
	}

	@Test
	public void dateAndTemperatureReturnToLastChoice() {
		// "5" is the date choice to return to.
		prefs.edit().putString("key_showtime_date_prev2", "5").commit();
		ListView list = Robolectric.setupActivity(ShowTimeDragListActivity2.class).getListView();
		// Row 0 toggles the date: off stores "0", and on restores the choice kept under
		// date_prev2.
		shadowOf(list).performItemClick(0);
		assertEquals("5", prefs.getString("key_showtime_date_on2", null));
		shadowOf(list).performItemClick(0);
		assertEquals("0", prefs.getString("key_showtime_date_on2", null));
		shadowOf(list).performItemClick(0);
		assertEquals("5", prefs.getString("key_showtime_date_on2", null));
		// With no choice kept, the temperature comes back as the first unit.
		shadowOf(list).performItemClick(5);
		assertEquals("1", prefs.getString("key_showtime_temperature_on2", null));
		assertTrue(list.isItemChecked(5));
		shadowOf(list).performItemClick(5);
		assertEquals("0", prefs.getString("key_showtime_temperature_on2", null));
	}
}
