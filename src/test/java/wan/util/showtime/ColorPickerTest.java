/*
 * Tests the colour picker dialog opened from each screen's text-colour row and the picker view's
 * touch mapping. Helpers send single touch events, open a row's dialog and render views to
 * bitmaps, so the tests can compare pixels and check that the OK and Cancel buttons are fully
 * drawn. The first test also checks that state survives save and restore and that OK stores the
 * colour and reaches both overlays. The second test walks a touch across the hue bar, the square
 * and the alpha bar.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

    /**
     * The stored colour is opaque, and every row starts from it.
     */
    private static final int STORED = 0xFF123456;

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Removing every network keeps the screens off the network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
    }

    /**
     * Down time and event time are the same and meta state is 0; the return value tells whether
     * the view took the event.
     */
    private static boolean touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static int panelColor(ColorPickerDialog dialog, int id) {
        return ((ShowTimeColorPickerPanelView) dialog.findViewById(id)).getColor();
    }

    /**
     * Clicking the row opens a new dialog, which the shadow reports as the latest; both the
     * current colour and the old-colour panel must start at STORED.
     */
    private static ColorPickerDialog openRow(PreferenceActivity screen, String key) {
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        ColorPickerDialog dialog = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(STORED, dialog.getColor());
        assertEquals(STORED, panelColor(dialog, R.id.old_color_panel));
        return dialog;
    }

    private static Bitmap draw(View view) {
        // The bitmap is ARGB_8888, so getPixel keeps the alpha used to find opaque pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Each button has the height it asks for, and the dialog's drawing shows it. */
    private static void assertButtonsShown(ColorPickerDialog dialog) {
        // Idling the main looper runs pending layout and posts before anything is measured.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap window = draw(dialog.getWindow().getDecorView());
        for (int id : new int[] { R.id.buttonOK, R.id.buttonCancel }) {
            View button = dialog.findViewById(id);
            int height = button.getHeight();
            // A measure spec of 0 is UNSPECIFIED, so the button reports its natural height; if
            // that equals its laid-out height, the button was not squeezed.
            button.measure(View.MeasureSpec.makeMeasureSpec(button.getWidth(), View.MeasureSpec.EXACTLY), 0);
            assertEquals(button.getMeasuredHeight(), height);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            // The button's bottom edge must lie inside the drawn window.
            assertTrue(at[1] + height <= window.getHeight());
            // Every pixel that the button paints opaquely is the same in the dialog's drawing.
            Bitmap own = draw(button);
            int opaque = 0;
            for (int x = 0; x < own.getWidth(); x++) {
                for (int y = 0; y < height; y++) {
                    // Partly transparent pixels blend with what lies behind them, so only fully
                    // opaque ones must match exactly.
                    if (own.getPixel(x, y) >>> 24 < 0xFF) continue;
                    assertEquals(own.getPixel(x, y), window.getPixel(at[0] + x, at[1] + y));
                    opaque++;
                }
            }
            // More than half of the button's pixels must be opaque, so the pixel comparison cannot
            // pass on an almost empty button.
            assertTrue(opaque > own.getWidth() * height / 2);
        }
    }

    /**
     * Native graphics mode renders real pixels, which the bitmap comparison needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textColorRowOpensPickerAndOkStoresWhatIsPicked() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("key_showtime_text_color", STORED).putInt("key_showtime_text_color2", STORED).commit();
        // Both overlays are created before any change, so the last asserts show that they pick up
        // the stored colour while already running.
        ShowTimeService overlay = Robolectric.buildService(ShowTimeService.class).create().get();
        ShowTimeService2 overlay2 = Robolectric.buildService(ShowTimeService2.class).create().get();
        Object[][] screens = { { ShowTimeConfigActivity.class, "" }, { ShowTimeConfigActivity2.class, "2" } };
        for (Object[] screen : screens) {
            PreferenceActivity activity = (PreferenceActivity) Robolectric
                    .buildActivity((Class<? extends PreferenceActivity>) screen[0]).setup().get();
            String key = "key_showtime_text_color" + screen[1];
            ColorPickerDialog dialog = openRow(activity, key);
            assertButtonsShown(dialog);
            View picker = dialog.findViewById(R.id.color_picker_view);
            // Laying the picker out at 400 px wide gives getDrawingOffset real geometry to work
            // from.
            picker.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), 0);
            picker.layout(0, 0, 400, picker.getMeasuredHeight());
            // The square's top-left corner is no saturation at full value: white.
            float offset = ((ShowTimeColorPickerView) picker).getDrawingOffset();
            touch(picker, MotionEvent.ACTION_DOWN, offset, offset);
            assertEquals(Color.WHITE, dialog.getColor());
            assertEquals(Color.WHITE, panelColor(dialog, R.id.new_color_panel));

            // A rotation keeps both colours; Cancel then leaves the stored one.
            Bundle state = dialog.onSaveInstanceState();
            ColorPickerDialog rotated = openRow(activity, key);
            rotated.onRestoreInstanceState(state);
            assertEquals(Color.WHITE, rotated.getColor());
            assertEquals(STORED, panelColor(rotated, R.id.old_color_panel));
            rotated.findViewById(R.id.buttonCancel).performClick();
            assertFalse(rotated.isShowing());
            assertEquals(STORED, prefs.getInt(key, 0));

            // OK on the first dialog still works after the second one has closed, and it stores
            // white under this screen's key.
            dialog.findViewById(R.id.buttonOK).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(Color.WHITE, prefs.getInt(key, 0));
        }
        // Both overlays take the new text colour at once.
        assertEquals(0xFFFFFF, overlay.textView.getCurrentTextColor() & 0xFFFFFF);
        assertEquals(0xFFFFFF, overlay2.textView.getCurrentTextColor() & 0xFFFFFF);
    }

    @Test
    public void touchSetsHueSaturationValueAndAlphaByPosition() {
        // The view is built with no attributes and laid out by hand below.
        ShowTimeColorPickerView picker = new ShowTimeColorPickerView(context, null);
        // A one-element array lets the lambda record the last colour the listener heard.
        int[] heard = new int[1];
        picker.setOnColorChangedListener(color -> heard[0] = color);
        picker.setAlphaSliderVisible(true);
        picker.setColor(Color.RED, false);
        picker.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), 0);
        picker.layout(0, 0, 400, picker.getMeasuredHeight());
        // Offset and spacing are equal and the bars three times as wide, so the square's side is:
        float o = picker.getDrawingOffset(), side = 400 - 6 * o;

        // Halfway down the hue bar is hue 180.
        touch(picker, MotionEvent.ACTION_DOWN, o + side + 2.5f * o, o + side / 2);
        assertEquals(Color.CYAN, picker.getColor());
        // The square's middle is half saturation and half value; the listener hears each move.
        touch(picker, MotionEvent.ACTION_DOWN, o + side / 2, o + side / 2);
        // The hue stays at 180 from the previous touch, and the square's centre gives S = 0.5 and
        // V = 0.5.
        assertEquals(Color.HSVToColor(new float[] { 180, .5f, .5f }), heard[0]);
        // A drag that leaves the square stays at its nearest edge: bottom-left is black.
        touch(picker, MotionEvent.ACTION_MOVE, -100, 10000);
        assertEquals(Color.BLACK, picker.getColor());
        // The middle of the alpha bar below is half transparent.
        touch(picker, MotionEvent.ACTION_DOWN, 200, o + side + 2.5f * o);
        // Half of 255 comes out as alpha 0x80, and the RGB part stays black from the previous
        // step.
        assertEquals(0x80000000, picker.getColor());
        // A press outside the square and the bars changes nothing.
        assertFalse(touch(picker, MotionEvent.ACTION_DOWN, 399, 399));
        assertEquals(0x80000000, heard[0]);
    }
}
