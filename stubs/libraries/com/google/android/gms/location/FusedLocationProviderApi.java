// Stand-in for Google Play services' fused location provider (the Play services app is absent here):
// hands the requests on to Android's LocationManager and its GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the real fused provider, which weighs the request's priority, this stub always asks
 * Android's GPS provider and uses only the fastest interval.
 */
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        android.location.LocationListener androidListener = listeners.computeIfAbsent(listener, l -> l::onLocationChanged);
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getFastestInterval(), 0f,
                androidListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener androidListener = listeners.remove(listener);
        if (androidListener != null) {
            locationManager(client).removeUpdates(androidListener);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
