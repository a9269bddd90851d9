/*
 * Measures the clock offset against an NTP server: getRealTimeOffset opens a UDP client, stores it
 * as the pending client and runs the blocking query on a new thread. The offset or the exception
 * is posted to the main looper, where finish() closes that client and lets the listener be told
 * only if it is still the pending one. cancel() closes the pending socket, so the blocked query
 * throws and takes the failure path. The synchronized methods guard the shared client field
 * between the caller, cancel() and the posted callbacks.
 */
package jp.jalrorio.poca.clocksync.provider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.net.InetAddress;
import java.net.SocketException;
import java.time.Duration;

import jp.jalrorio.poca.clocksync.utils.LogFileManager;
import jp.jalrorio.poca.clocksync.utils.Logger;

/**
 * Queries the NTP server on a worker thread and reports the offset on the main looper.
 */
public class NtpTimeProvider {
    private static final String TAG = "NtpTimeProvider";
    /**
     * A server that never answers makes the query throw after about five seconds, which is
     * reported through onFailure.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    private final Context context;
    private final TimeProviderListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String ntpServerName;
    /**
     * Client of the pending query; null when none is pending.
     */
    private NTPUDPClient client;

    public NtpTimeProvider(Context context, TimeProviderListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setNtpServerName(String ntpServerName) {
        this.ntpServerName = ntpServerName;
    }

    /**
     * @return whether the query was started
     */
    public synchronized boolean getRealTimeOffset() {
        // Only one query at a time; a call while one is pending starts nothing.
        if (client != null) {
            return false;
        }
        final NTPUDPClient ntpClient = new NTPUDPClient();
        // Set before open(), because open() applies the default timeout to the socket it creates.
        ntpClient.setDefaultTimeout(TIMEOUT);
        try {
            // Opened here, so that cancel() can always close it.
            ntpClient.open();
        } catch (SocketException e) {
            Logger.w(TAG, e.toString());
            return false;
        }
        client = ntpClient;
        // Copied into a local so that a setNtpServerName call during the query does not change the
        // host this query uses.
        final String server = ntpServerName;
        Logger.i(TAG, "query " + server);
        LogFileManager.getInstance(context).i(TAG, "query " + server);
        new Thread(() -> {
            try {
                TimeInfo info = ntpClient.getTime(InetAddress.getByName(server));
                // computeDetails derives the offset from the packet's timestamps before getOffset
                // reads it.
                info.computeDetails();
                final long offset = info.getOffset();
                // Posting through the main-looper handler makes every listener call run on the
                // main thread.
                handler.post(() -> {
                    if (finish(ntpClient)) {
                        listener.onSuccess(offset);
                    }
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (finish(ntpClient)) {
                        listener.onFailure(e);
                    }
                });
            }
        }).start();
        return true;
    }

    /**
     * Closes the pending query's socket, so that it reports onFailure.
     */
    public synchronized void cancel() {
        if (client != null) {
            client.close();
        }
    }

    /**
     * Closes the given client in every case, then returns true only if it is still the pending one
     * and clears the field, so each query notifies the listener at most once.
     */
    private synchronized boolean finish(NTPUDPClient ntpClient) {
        ntpClient.close();
        if (client != ntpClient) {
            return false;
        }
        client = null;
        return true;
    }
}
