/*
 * Fetches the time from one NTP server on a background thread and posts the outcome to a Handler,
 * so the caller's thread receives it. The client is opened, asked once and always closed, and
 * every failure, from the name lookup to a silent server, ends in the same failure message.
 */
package wan.util.showtime;

import android.os.Handler;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.net.InetAddress;
import java.util.Date;

/**
 * Asks one NTP server for the time over SNTP on its own thread and reports to the handler:
 * what == 0 with the server's time as a Date in obj, or what == 1 on any failure.
 */
public class NtpSyncTask extends Thread {
    private final Handler handler;
    private final int timeoutMs;
    private final String server;

    public NtpSyncTask(Handler handler, int timeoutMs, String server) {
        this.handler = handler;
        this.timeoutMs = timeoutMs;
        this.server = server;
    }

    @Override
    public void run() {
        NTPUDPClient client = new NTPUDPClient();
        // Set before open, so the socket is opened with this receive timeout and an unanswered
        // request fails after timeoutMs instead of blocking the thread.
        client.setDefaultTimeout(timeoutMs);
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(server));
            info.computeDetails();
            // The server's time at the moment the answer arrived.
            Date serverTime = new Date(info.getReturnTime() + info.getOffset());
            handler.sendMessage(handler.obtainMessage(0, serverTime));
        } catch (Exception e) {
            handler.sendEmptyMessage(1);
        } finally {
            client.close();
        }
    }
}
