/*
 * Sets up a row of three digit wheels for a length of time, each labelled with two digits so that
 * 5 reads "05"; the dialog reads and writes the hours, minutes and seconds fields directly.
 */
package wan.util.showtime;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Three pickers side by side for a length of time: hours (0 to 23), minutes and seconds (0 to 59).
 */
public class ShowTimeTimePicker extends LinearLayout {

    final NumberPicker hours, minutes, seconds;

    public ShowTimeTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        hours = addPicker(23);
        minutes = addPicker(59);
        seconds = addPicker(59);
    }

    /**
     * Only the maximum is set, so each wheel keeps the NumberPicker minimum of 0; the wheel is
     * appended to this row in call order, which puts hours, minutes and seconds from left to
     * right.
     */
    private NumberPicker addPicker(int maxValue) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMaxValue(maxValue);
        picker.setFormatter(value -> String.format("%02d", value));
        addView(picker);
        return picker;
    }
}
