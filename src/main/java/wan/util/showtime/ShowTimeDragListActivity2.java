/*
 * Only sets suffix to "2" in the constructor, which runs before onCreate, so every key the screen
 * reads or writes carries it.
 */
package wan.util.showtime;

/**
 * The reorder list of the second overlay: the same list over the keys with the suffix "2".
 */
public class ShowTimeDragListActivity2 extends ShowTimeDragListActivity {
	public ShowTimeDragListActivity2() {
		suffix = "2";
	}
}
