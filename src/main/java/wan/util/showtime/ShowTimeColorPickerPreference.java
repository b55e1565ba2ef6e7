/*
 * Keeps the chosen colour in a field that mirrors the persisted int. onSetInitialValue loads it,
 * onBindView paints it into the swatch, and onClick hands it to a ColorPickerDialog whose onClick
 * override decides, button by button, whether to persist, restore or only close.
 * callChangeListener lets a listener veto a new colour before anything is stored.
 */
package wan.util.showtime;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

/**
 * Preference row that stores an int ARGB colour under its key, shows it in a swatch and, on a
 * click, opens the colour picker with it. OK or the new-colour panel stores the picked colour,
 * the old-colour panel puts the stored colour back into the picker, Cancel closes.
 */
public class ShowTimeColorPickerPreference extends Preference {

    private int color;

    public ShowTimeColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.showtime_color_swatch);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // android:defaultValue keeps "#AARRGGBB" as text, which TypedArray.getInt cannot read.
        return (int) (long) Long.decode(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // The field's current value, 0 on the first load, is the fallback when nothing has
            // been persisted.
            color = getPersistedInt(color);
        } else {
            // With no stored value, the decoded XML default is kept and written, so later loads
            // take the restore branch.
            color = (Integer) defaultValue;
            persistInt(color);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ((ShowTimeColorPickerPanelView) view.findViewById(R.id.color_swatch)).setColor(color);
    }

    @Override
    protected void onClick() {
        ColorPickerDialog dialog = new ColorPickerDialog(getContext(), color) {
            @Override
            public void onClick(View v) {
                // The old-colour panel holds the colour the dialog opened with. Pushing it into
                // the picker with callback true lets any colour listener hear of it, and the early
                // return keeps the dialog open.
                if (v.getId() == R.id.old_color_panel) {
                    ((ShowTimeColorPickerView) findViewById(R.id.color_picker_view))
                            .setColor(((ShowTimeColorPickerPanelView) v).getColor(), true);
                    return;
                }
                // Every view other than Cancel, such as OK or the new-colour panel, counts as a
                // confirm. A listener that returns false stops the store, but the dialog still
                // closes.
                if (v.getId() != R.id.buttonCancel && callChangeListener(getColor())) {
                    color = getColor();
                    persistInt(color);
                    // notifyChanged rebinds the row, so the swatch picks up the stored colour.
                    notifyChanged();
                }
                dismiss();
            }
        };
        // Alpha is offered on every row, so a colour with none, such as the background's default,
        // can be made visible.
        dialog.setAlphaSliderVisible(true);
        dialog.show();
    }
}
