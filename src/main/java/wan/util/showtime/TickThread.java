/*
 * Runs a sleep-and-tick loop on a daemon thread that pushes ticks to a TickListener. Three
 * volatile fields let other threads change the interval, pause the ticks or stop the loop without
 * locks.
 */
package wan.util.showtime;

/**
 * Background thread that calls its TickListener every tickInterval milliseconds while ticking.
 * pauseTicking and resumeTicking switch the calls off and on; shutdown ends the thread.
 */
public class TickThread extends Thread {
    private final TickListener listener;
    volatile int tickInterval;
    private volatile boolean ticking = true;
    private volatile boolean alive = true;

    public TickThread(TickListener listener, int tickInterval) {
        this.listener = listener;
        this.tickInterval = tickInterval;
        // As a daemon, the thread does not keep the process alive by itself.
        setDaemon(true);
    }

    @Override
    public void run() {
        while (alive) {
            try {
                // tickInterval is read again on every pass, so a new value takes effect after the
                // current sleep.
                Thread.sleep(tickInterval);
            } catch (InterruptedException e) {
                // An interrupt from shutdown ends the sleep early, and the loop condition then
                // sees alive as false and exits.
                continue;
            }
            // Checking alive again stops a last tick from firing when shutdown comes during the
            // sleep.
            if (ticking && alive)
                listener.onTick();
        }
    }

    public void pauseTicking() {
        ticking = false;
    }

    public void resumeTicking() {
        ticking = true;
    }

    public void shutdown() {
        alive = false;
        interrupt();
    }
}
