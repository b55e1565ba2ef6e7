/*
 * Builds a dialog around a ShowTimeTimePicker taken from its layout and loads the starting values
 * into the three wheels. Both buttons route to the single onClick. OK reports the wheel values to
 * the listener before closing, and Cancel only closes. The listener is never called on Cancel.
 */
package wan.util.showtime;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * Dialog that picks hours, minutes and seconds and hands them to its listener on OK. It takes its
 * look from the theme of the context at construction. is24Hour changes nothing: a length of time
 * has no AM and PM.
 */
public class ShowTimeTimePickerDialog extends Dialog implements View.OnClickListener {

    public interface OnTimeSetListener {
        void onTimeSet(ShowTimeTimePicker view, int hours, int minutes, int seconds);
    }

    private final OnTimeSetListener listener;

    private final ShowTimeTimePicker picker;

    public ShowTimeTimePickerDialog(Context context, OnTimeSetListener listener, int hours, int minutes,
            int seconds, boolean is24Hour) {
        super(context);
        this.listener = listener;
        setTitle(R.string.str_editor_timer_time);
        // The content view must be set first, because findViewById below finds nothing until the
        // layout is inflated.
        setContentView(R.layout.showtime_time_picker);
        // The layout has to hold a ShowTimeTimePicker with this id, or the cast fails.
        picker = (ShowTimeTimePicker) findViewById(R.id.time_picker);
        // Values above a wheel's maximum, such as 75 minutes, are not split across wheels here;
        // the NumberPicker handles them by its own rules.
        picker.hours.setValue(hours);
        picker.minutes.setValue(minutes);
        picker.seconds.setValue(seconds);
        findViewById(R.id.buttonOK).setOnClickListener(this);
        findViewById(R.id.buttonCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any click that is not OK counts as Cancel; both close the dialog.
        if (v.getId() == R.id.buttonOK) {
            listener.onTimeSet(picker, picker.hours.getValue(), picker.minutes.getValue(),
                    picker.seconds.getValue());
        }
        dismiss();
    }
}
