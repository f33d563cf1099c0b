/*
 * Keeps the newest device location in static fields, guarded by the class lock.
 * startLocationTracking clears the old state, seeds lastFix with the newest last-known fix from
 * the enabled providers, and then registers one listener on each of them. getCellLocation turns
 * lastFix into text and removes the listener, so a new start is needed for fresh updates. Without
 * either location permission, nothing is tracked and the text is "".
 */
package app.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * Tracks the device's location while a payment is prepared. getCellLocation hands over the last
 * fix as "latitude,longitude" ("" without one) and ends the tracking.
 */
public class LocationHelper {

    /**
     * Providers are asked for updates at most every ten seconds, with no minimum distance.
     */
    private static final long UPDATE_INTERVAL_MS = 10000;

    private static LocationManager locationManager;
    private static LocationListener listener;
    private static Location lastFix;

    public static synchronized void startLocationTracking(Context context) {
        // Any listener from an earlier start is removed first, so only one set of updates runs at
        // a time.
        stopTracking();
        lastFix = null;
        Context app = context.getApplicationContext();
        // Either fine or coarse permission is enough. Only when both are missing does tracking
        // stop here, with lastFix left null.
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return;
        for (String provider : manager.getProviders(true)) {
            Location known = manager.getLastKnownLocation(provider);
            // The fix with the latest timestamp across all enabled providers is kept.
            if (known != null && (lastFix == null || known.getTime() > lastFix.getTime())) {
                lastFix = known;
            }
        }
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Updates arrive on the main looper and take the class lock, so they cannot
                // interleave with a synchronized read or stop.
                synchronized (LocationHelper.class) {
                    lastFix = location;
                }
            }
        };
        locationManager = manager;
        // The same listener is registered on every enabled provider, so any of them can replace
        // lastFix.
        for (String provider : manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0, listener, Looper.getMainLooper());
        }
    }

    public static synchronized CellLocation getCellLocation(Context context) {
        // The coordinates are joined with a comma; for example, -33.9 and 18.4 give "-33.9,18.4".
        String text = lastFix == null ? "" : lastFix.getLatitude() + "," + lastFix.getLongitude();
        // Tracking ends but lastFix is kept, so a later call returns the same text until a new
        // start.
        stopTracking();
        return new CellLocation(text);
    }

    private static synchronized void stopTracking() {
        if (locationManager != null && listener != null) {
            locationManager.removeUpdates(listener);
        }
        // The fields are cleared, so calling this again does nothing.
        locationManager = null;
        listener = null;
    }

    /**
     * A location as sent with a payment.
     */
    public static class CellLocation {
        private final String text;

        CellLocation(String text) {
            this.text = text;
        }

        public String asString() {
            return text;
        }

        /**
         * Tracking is stopped again here; after the first stop this has no further effect.
         */
        public String stopLocationUpdates() {
            stopTracking();
            return text;
        }
    }
}
