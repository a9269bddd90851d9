/*
 * Gets a clock offset from GPS: getRealTimeOffset registers this object for GPS updates on the
 * main looper, and the first fix that arrives while a request is pending becomes fix time minus
 * system time, passed to the listener's onSuccess. The pending flag ties the methods together: it
 * blocks a second registration, lets cancel report a CancellationException, and makes any fix
 * after stop() be ignored. stop() clears the flag and unregisters before any result is reported,
 * so each request reports once.
 */
package jp.jalrorio.poca.clocksync.provider;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.CancellationException;

import jp.jalrorio.poca.clocksync.RequestLocationPermissionActivity;
import jp.jalrorio.poca.clocksync.utils.LogFileManager;
import jp.jalrorio.poca.clocksync.utils.Logger;

/**
 * Takes the offset from the UTC time of the first GPS fix.
 */
public class GpsTimeProvider implements LocationListener {
    private static final String TAG = "GpsTimeProvider";

    private final Context context;
    private final TimeProviderListener listener;
    /**
     * True only between a successful registration and stop().
     */
    private boolean pending = false;

    public GpsTimeProvider(Context context, TimeProviderListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * @return whether the request was made; false without fine-location permission or GPS
     */
    public boolean getRealTimeOffset() {
        // A request that is already pending returns false instead of registering a second time.
        if (pending || !RequestLocationPermissionActivity.hasLocationPermission(context)) {
            return false;
        }
        try {
            // Zero minimum time and zero minimum distance ask for every fix; the first one ends
            // the request.
            getLocationManager().requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            Logger.w(TAG, e.toString());
            LogFileManager.getInstance(context).w(TAG, e.toString());
            return false;
        }
        pending = true;
        return true;
    }

    /**
     * Stops a pending request, which then reports onFailure.
     */
    public void cancel() {
        if (pending) {
            stop();
            listener.onFailure(new CancellationException());
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        if (!pending) {
            return;
        }
        stop();
        // Example: a fix stamped 300500 ms later than the system clock reads here gives offset
        // +300500, meaning the accurate time is ahead.
        long offset = location.getTime() - System.currentTimeMillis();
        Logger.i(TAG, "fix time = " + location.getTime() + " offset = " + offset);
        LogFileManager.getInstance(context).i(TAG, "fix time = " + location.getTime() + " offset = " + offset);
        listener.onSuccess(offset);
    }

    private void stop() {
        pending = false;
        getLocationManager().removeUpdates(this);
    }

    private LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
