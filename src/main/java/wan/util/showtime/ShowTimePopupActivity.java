/*
 * Calls finish inside onCreate, so the activity leaves without setting any content view.
 */
package wan.util.showtime;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by the overlay services when Wi-Fi or location changes: it brings the app to the front
 * for a moment, so that the Wi-Fi name may be read, shows nothing and finishes at once.
 */
public class ShowTimePopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
