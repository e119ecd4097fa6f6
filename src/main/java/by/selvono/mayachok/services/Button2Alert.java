/*
 * Supplies the once-beacon error, accuracy and timeout limits (defaults 40 m, 25 m and 30 s) to
 * the inherited PermanentBeacon behaviour, reading shared preferences again on every call.
 */
package by.selvono.mayachok.services;

/**
 * Extra button 2: sends one location with the once-beacon settings.
 */
public class Button2Alert extends PermanentBeacon {

    @Override
    protected int getBeaconError() {
        return Services.get(this).preferences.getInt("BEACON_ONCE_MAX_ERROR_IN_METERS", 40);
    }

    @Override
    protected int getBeaconAccuracy() {
        return Services.get(this).preferences.getInt("BEACON_ONCE_ACCURACY_IN_METERS", 25);
    }

    @Override
    protected int getBeaconTimeout() {
        return Services.get(this).preferences.getInt("BEACON_ONCE_TIMEOUT_IN_SECONDS", 30);
    }
}
