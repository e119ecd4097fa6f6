// Stand-in for Google Play services' LocationRequest (the Play services app is absent here): the
// fixes come from Android's GPS provider, at most one per fastest interval.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long fastestInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    // GPS, the only source used here, is the high accuracy one.
    public LocationRequest setPriority(int priority) {
        return this;
    }

    // Android's LocationManager takes one interval only, the shortest time between fixes: the fastest interval.
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
