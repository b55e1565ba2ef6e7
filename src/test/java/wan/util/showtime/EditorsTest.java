/*
 * Tests the editors reached from both settings screens: the memo, a custom date format, the text
 * before and after the date, and the timer. Memo and date format start an activity for a result.
 * edit checks the intent and the prefilled text, types new text, presses OK and passes the result
 * back to the screen. The dialogs are found as the latest dialog and driven through their buttons.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

    /**
     * Each row pairs a screen class with the suffix added to its preference keys.
     */
    private static final Object[][] SCREENS = { { ShowTimeConfigActivity.class, "" }, { ShowTimeConfigActivity2.class, "2" } };

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing the networks keeps the screens offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The Object is a screen class from SCREENS, so the cast always holds.
     */
    @SuppressWarnings("unchecked")
    private static PreferenceActivity open(Object screen) {
        return Robolectric.buildActivity((Class<? extends PreferenceActivity>) screen).setup().get();
    }

    private static void click(PreferenceActivity screen, String key) {
        // performClick with the preference screen acts like a tap on the row.
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
    }

    /** Runs the editor the screen started on the text it was given, types text, confirms, and hands the result back. */
    private static void edit(PreferenceActivity screen, Class<? extends Activity> editor, String extra, String given, String typed) {
        // The editor has to be the next activity the screen started for a result.
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(editor.getName(), started.intent.getComponent().getClassName());
        assertEquals(given, started.intent.getStringExtra(extra));
        Activity opened = Robolectric.buildActivity(editor, started.intent).setup().get();
        // The editor starts with the text passed in the extra already in its box.
        assertEquals(given, ((EditText) opened.findViewById(R.id.memo_edit)).getText().toString());
        ((EditText) opened.findViewById(R.id.memo_edit)).setText(typed);
        opened.findViewById(R.id.buttonOK).performClick();
        // OK finishes the editor; its result code and intent are handed back to the screen as the
        // system would.
        assertTrue(opened.isFinishing());
        shadowOf(screen).receiveResult(started.intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
    }

    @Test
    public void memoRowEditsTheMemo() {
        for (Object[] s : SCREENS) {
            // The memo is stored before the screen opens, so the editor receives "old memo".
            prefs.edit().putString("key_showtime_memo" + s[1], "old memo").commit();
            PreferenceActivity screen = open(s[0]);
            click(screen, "key_showtime_memo" + s[1]);
            edit(screen, ShowTimeMemoActivity.class, "MEMO_EDIT", "old memo", "new memo");
            assertEquals("new memo", prefs.getString("key_showtime_memo" + s[1], null));
            // After the result, the row's summary shows the new memo too.
            assertEquals("new memo", screen.findPreference("key_showtime_memo" + s[1]).getSummary());
        }
    }

    @Test
    public void customDateChoiceEditsTheDateFormat() {
        for (Object[] s : SCREENS) {
            prefs.edit().putString("key_date_format" + s[1], "yyyy").commit();
            PreferenceActivity screen = open(s[0]);
            ListPreference date = (ListPreference) screen.findPreference("key_showtime_date_on" + s[1]);
            // The last entry value of the date list is the custom choice that opens the format
            // editor.
            String custom = date.getEntryValues()[date.getEntryValues().length - 1].toString();
            // Calling the change listener with the custom value mimics picking it, and the screen
            // then starts the editor.
            date.getOnPreferenceChangeListener().onPreferenceChange(date, custom);
            edit(screen, ShowTimeDateFormatActivity.class, "DATE_FORMAT_EDIT", "yyyy", "dd.MM.yyyy");
            assertEquals("dd.MM.yyyy", prefs.getString("key_date_format" + s[1], null));
        }
    }

    @Test
    public void prePostDialogStoresBothTexts() {
        for (Object[] s : SCREENS) {
            PreferenceActivity screen = open(s[0]);
            click(screen, "key_prepost_date" + s[1]);
            PrePostTextDialog dialog = (PrePostTextDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.pre_text)).setText("<");
            ((EditText) dialog.findViewById(R.id.post_text)).setText(">");
            dialog.findViewById(R.id.buttonOK).performClick();
            // Each text is stored under its own key with the screen suffix, and OK closes the
            // dialog.
            assertEquals("<", prefs.getString("key_pre_date" + s[1], null));
            assertEquals(">", prefs.getString("key_post_date" + s[1], null));
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void timerPickerStoresSecondsAndShowsThem() {
        for (Object[] s : SCREENS) {
            PreferenceActivity screen = open(s[0]);
            click(screen, "key_timer_time" + s[1]);
            ShowTimeTimePickerDialog dialog = (ShowTimeTimePickerDialog) ShadowDialog.getLatestDialog();
            ShowTimeTimePicker picker = (ShowTimeTimePicker) dialog.findViewById(R.id.time_picker);
            assertEquals(10, picker.minutes.getValue()); // the stored default, 600 s
            picker.hours.setValue(1);
            picker.minutes.setValue(2);
            picker.seconds.setValue(5);
            dialog.findViewById(R.id.buttonOK).performClick();
            // 1 h, 2 min and 5 s are stored as seconds: 1 × 3600 + 2 × 60 + 5 = 3725.
            assertEquals(3725, prefs.getInt("key_timer_time_sec" + s[1], 0));
            // The summary shows the stored seconds as two-digit hours, minutes and seconds.
            assertEquals("01:02:05", screen.findPreference("key_timer_time" + s[1]).getSummary());
        }
    }
}
