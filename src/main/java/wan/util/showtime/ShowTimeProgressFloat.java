/*
 * Only the label differs: an even count prints as a whole signed number and an odd count with one
 * decimal, and the unit comes from the key. Example: -5 prints -2.5 and 4 prints +2. String.format
 * uses the default locale, so the decimal may show as a comma.
 */
package wan.util.showtime;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ShowTimeProgress for a value kept as an int count of half steps and shown as that amount, in
 * hours for the hour adjustment and in seconds otherwise: 3 shows as +1.5 s, -2 as -1 h.
 */
public class ShowTimeProgressFloat extends ShowTimeProgress {

    public ShowTimeProgressFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    String formatValue(int halfSteps) {
        String amount = halfSteps % 2 == 0 ? String.format("%+d", halfSteps / 2)
                : String.format("%+.1f", halfSteps / 2f);
        return amount + (getKey().contains("hour") ? " h" : " s");
    }
}
