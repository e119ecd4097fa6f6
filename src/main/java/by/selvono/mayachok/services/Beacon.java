/*
 * Supplies PermanentBeacon with its error, accuracy and timeout limits read from the BEACON_*
 * preferences, with 40 m, 25 m and 60 s as the defaults when a key is absent.
 */
package by.selvono.mayachok.services;

/**
 * Periodic monitoring: one location every BEACON_INTERVAL_IN_SECONDS.
 */
public class Beacon extends PermanentBeacon {

    @Override
    protected int getBeaconError() {
        return Services.get(this).preferences.getInt("BEACON_MAX_ERROR_IN_METERS", 40);
    }

    @Override
    protected int getBeaconAccuracy() {
        return Services.get(this).preferences.getInt("BEACON_ACCURACY_IN_METERS", 25);
    }

    @Override
    protected int getBeaconTimeout() {
        return Services.get(this).preferences.getInt("BEACON_TIMEOUT_IN_SECONDS", 60);
    }
}
