/*
 * Maps a stored int in [min, max] onto a SeekBar running from 0 to max - min by subtracting min.
 * onBindView puts the stored value into the bar, a user drag writes min + progress back once
 * callChangeListener agrees, and setProgressValue lets other code store a value and rebind the
 * row.
 */
package wan.util.showtime;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Preference row with a slider that stores an int under its key, from the android:min to the
 * android:max of its XML entry; the value is shown beside the title.
 */
public class ShowTimeProgress extends Preference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Lets the constructor read android:min and android:max straight from the XML attribute set.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final int min, max;

    private int value;

    private TextView valueText;

    public ShowTimeProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        min = attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
        // The defaults 0 and 100 apply when the XML entry gives no bounds.
        max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        setLayoutResource(R.layout.showtime_progress);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default read as an int, or 0 when it is not an int.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the field's current value, 0 at first, is the fallback; otherwise the
        // default is stored and shown through setProgressValue.
        if (restorePersistedValue) value = getPersistedInt(value);
        else setProgressValue((Integer) defaultValue);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        valueText = (TextView) view.findViewById(R.id.progress_value);
        valueText.setText(formatValue(value));
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.progress_bar);
        // Example: min -10, max 10 and value 3 give a bar of 20 steps set at 13.
        seekBar.setMax(max - min);
        seekBar.setProgress(value - min);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Stores the value and redraws the row. The overlay listens to the stored preferences, so it
     * takes the value at once.
     */
    public void setProgressValue(int newValue) {
        value = newValue;
        persistInt(newValue);
        notifyChanged();
    }

    /** The text shown beside the title for a stored value. */
    String formatValue(int stored) {
        return String.valueOf(stored);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags store a value. setProgress in onBindView also calls this method with
        // fromUser false, and that call must not write.
        if (!fromUser || !callChangeListener(min + progress)) return;
        value = min + progress;
        persistInt(value);
        // Only the label is updated, without notifyChanged, so the row is not rebound while the
        // thumb is moving.
        valueText.setText(formatValue(value));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
