/*
 * Keeps order[], which maps each slot to an item number, both in memory and in preferences, and
 * rebuilds the adapter from it through showOrder after every change. The row checks are the list's
 * own multiple-choice state: isOn fills them from the items' keys, and onListItemClick writes them
 * back. A drag carries its source slot as text, and move shifts the array and stores all sixteen
 * slots.
 */
package wan.util.showtime;

import android.app.ListActivity;
import android.content.ClipData;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The reorder list of the first overlay: its sixteen items in slot order, each with a check that
 * turns it on or off. A long press starts dragging a row and the drop on another row moves it
 * there; the order is stored as key_order_item<i>, the item shown in slot i. The second overlay's
 * list is the same over the keys with the suffix "2".
 */
public class ShowTimeDragListActivity extends ListActivity implements AdapterView.OnItemLongClickListener, View.OnDragListener {
	// The key each item's check writes, by item number. The date and temperature are lists.
	static final String[] ITEM_KEYS = { "key_showtime_date_on", "key_showtime_line_break1_on", "key_showtime_time_on",
			"key_showtime_line_break2_on", "key_showtime_show_battery", "key_showtime_temperature_on", "key_showtime_plug_on",
			"key_showtime_line_break3_on", "key_showtime_network_on", "key_showtime_line_break4_on", "key_showtime_memo_on",
			"key_showtime_line_break5_on", "key_timer_on", "key_showtime_memory_on", "key_showtime_volume_on", "key_showtime_fps_on" };
	/**
	 * Item numbers, meaning indexes into ITEM_KEYS, of the three items that need special handling
	 * in isOn and onListItemClick.
	 */
	static final int DATE = 0, TIME = 2, TEMPERATURE = 5;

	/**
	 * Appended to every key this screen reads or writes. The subclass sets it in its constructor,
	 * before onCreate reads any preference.
	 */
	String suffix = "";
	SharedPreferences prefs;
	String[] names;
	/**
	 * order[slot] = item. A slot that was never stored defaults to its own number, which gives the
	 * identity order.
	 */
	int[] order = new int[ITEM_KEYS.length];
	ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		names = getResources().getStringArray(R.array.str_array_reorder_items);
		// The default i makes a fresh install list the items in their natural order.
		for (int i = 0; i < order.length; i++)
			order[i] = prefs.getInt("key_order_item" + suffix + i, i);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice);
		setListAdapter(adapter);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		getListView().setOnItemLongClickListener(this);
		getListView().setOnDragListener(this);
		showOrder();
	}

	/** Fills the rows in slot order and checks those whose item is on. */
	void showOrder() {
		// The adapter is cleared and refilled every time, so the row texts and checks match order
		// after a move.
		adapter.clear();
		for (int i = 0; i < order.length; i++) {
			adapter.add(names[order[i]]);
			// Checks belong to positions, not items, so they are recomputed here for each item's
			// new slot.
			getListView().setItemChecked(i, isOn(order[i]));
		}
	}

	/** Reads an item's switch with the services' default: only the time is on by default. */
	boolean isOn(int item) {
		// These two items store an option index as a string, with "0" meaning off.
		if (item == DATE || item == TEMPERATURE)
			return !prefs.getString(ITEM_KEYS[item] + suffix, "0").equals("0");
		// The default is true only for TIME, which matches the time item's default in the
		// service's loadTime.
		return prefs.getBoolean(ITEM_KEYS[item] + suffix, item == TIME);
	}

	/** The list has already flipped the row's check; its new state is written to the item's key. */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// position is a slot; order maps it to the item whose key is written.
		int item = order[position];
		boolean on = list.isItemChecked(position);
		SharedPreferences.Editor editor = prefs.edit();
		if (item == DATE || item == TEMPERATURE) {
			// Off is "0"; on restores the last choice the screen kept, or the first one.
			String prev = prefs.getString((item == DATE ? "key_showtime_date_prev" : "key_showtime_temperature_prev") + suffix, "1");
			// Example: turning the date on with key_showtime_date_prev at "3" writes "3"; with no
			// stored prev, or a prev of "0", it writes "1".
			editor.putString(ITEM_KEYS[item] + suffix, on ? (prev.equals("0") ? "1" : prev) : "0");
		} else
			editor.putBoolean(ITEM_KEYS[item] + suffix, on);
		// commit writes synchronously and notifies preference listeners, such as the overlay
		// service, which then updates right away.
		editor.commit();
	}

	/** Starts dragging the row; its slot travels in the clip data to the drop. */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The slot number as text is the whole payload; onDrag parses it back with
		// Integer.parseInt.
		ClipData data = ClipData.newPlainText("slot", String.valueOf(position));
		// startDragAndDrop took over from startDrag in API 24; both take the same arguments here.
		if (Build.VERSION.SDK_INT >= 24)
			view.startDragAndDrop(data, new View.DragShadowBuilder(view), null, 0);
		else
			view.startDrag(data, new View.DragShadowBuilder(view), null, 0);
		// Returning true consumes the long press, so no click follows it and the row's check is
		// not flipped.
		return true;
	}

	/**
	 * A drop on a row moves the dragged slot there; a drop below the last row moves it to the end.
	 */
	@Override
	public boolean onDrag(View view, DragEvent event) {
		if (event.getAction() == DragEvent.ACTION_DROP) {
			// The drop point is in the list's own coordinates, because this listener is set on the
			// ListView.
			int to = getListView().pointToPosition((int) event.getX(), (int) event.getY());
			move(Integer.parseInt(event.getClipData().getItemAt(0).getText().toString()),
					to == AdapterView.INVALID_POSITION ? order.length - 1 : to);
		} else if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
			// Near the top or bottom edge the list scrolls, so rows out of sight can be reached.
			int edge = view.getHeight() / 8;
			// Example: an 800 px list has a 100 px zone at each end, and each drag event inside a
			// zone scrolls 100 px over 100 ms.
			if (event.getY() < edge)
				getListView().smoothScrollBy(-edge, 100);
			else if (event.getY() > view.getHeight() - edge)
				getListView().smoothScrollBy(edge, 100);
		}
		// Returning true for every event, including ACTION_DRAG_STARTED, keeps the listener
		// receiving the rest of the drag.
		return true;
	}

	/** Moves the item in slot from to slot to, shifting the ones between, and stores the order. */
	void move(int from, int to) {
		// Example: move(1, 4) on 0,1,2,3,4 shifts slots 1 to 3 down by one and gives 0,2,3,4,1,
		// while move(4, 1) shifts them up and gives 0,4,1,2,3. With from equal to to, nothing
		// moves, but the order is still stored.
		int item = order[from];
		int step = from < to ? 1 : -1;
		for (int i = from; i != to; i += step)
			order[i] = order[i + step];
		order[to] = item;
		SharedPreferences.Editor editor = prefs.edit();
		// All sixteen slots are written in one commit, so the stored order stays a full
		// permutation.
		for (int i = 0; i < order.length; i++)
			editor.putInt("key_order_item" + suffix + i, order[i]);
		editor.commit();
		// showOrder redraws the rows and recomputes the checks for their new slots.
		showOrder();
	}
}
