/*
 * Moves each tick from a background thread onto the main thread, where it refreshes one overlay
 * service's text.
 */
package wan.util.showtime;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives the ticks of a TickThread and runs refreshText of the overlay service that made it on
 * the main thread.
 */
public class TickListener {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable refresh;

    public TickListener(ShowTimeService service) {
        refresh = service::refreshText;
    }

    public TickListener(ShowTimeService2 service) {
        refresh = service::refreshText;
    }

    public void onTick() {
        // onTick is called on the TickThread, so the refresh is posted to the main looper instead
        // of touching views here.
        mainHandler.post(refresh);
    }
}
