/*
 * Runs a location service: the first start command takes a partial wake lock, and the monitoring
 * services Tracker and Beacon also arm the sync and diagnostic alarms. A GNSS callback keeps
 * satellite counts. A fused-location client is connected, and only once it connects are
 * high-accuracy updates requested for the subclass's locationListener. That listener is expected
 * to call proper and then save, which stores the fix, bumps a counter, refreshes lastSaved, logs
 * and broadcasts it. The static starting and started sets are shared with Starter and Diagnostics
 * to track each service class's life, and onDestroy undoes the registrations.
 */
package by.selvono.mayachok.services;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import by.selvono.mayachok.App;
import by.selvono.mayachok.Preferences;
import by.selvono.mayachok.objects.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the location services: connects to the fused location API, keeps the device awake and
 * stores the fixes its subclass finds proper.
 */
public abstract class Locations extends Service {
    private static final String TAG = Locations.class.getSimpleName();

    /**
     * Keyed by service class, so each type appears at most once; starting holds classes whose
     * startService was sent but whose onStartCommand has not run yet, started holds running ones,
     * and Starter checks both before starting another.
     */
    public static final Set<Class<?>> starting = new HashSet<>(), started = new HashSet<>();
    /**
     * One static listener for every Locations subclass, called at the end of each onDestroy.
     */
    public static DestroyListener destroyListener;

    /**
     * Time of the last saved location of a monitoring service, or of its start; Diagnostics reads it.
     */
    static long lastSaved;

    protected GoogleApiClient googleApiClient;
    protected LocationListener locationListener;
    /**
     * Count of fixes rejected since the last saved one; Tracker resets it to 0 on each save, and
     * save writes it into the log.
     */
    protected int unsuitable;
    /**
     * Text of the latest proper decision, logged with the saved location.
     */
    protected String criterion;
    protected PowerManager.WakeLock wakeLock;

    /**
     * Location update intervals in milliseconds, set by a subclass before onStart.
     */
    protected long interval = 1000, fastestInterval = 1000;

    /**
     * Copied into every saved location; they stay 0 below API 24, where no GNSS callback is
     * registered.
     */
    private int satellites, satellitesInFix;
    private GnssStatus.Callback gnssCallback;

    public interface DestroyListener {
        void onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs for every startService call on a live service; the started check
        // lets only the first one run onStart, so no second wake lock, client or alarm set is
        // created.
        if (!started.contains(getClass())) {
            starting.remove(getClass());
            started.add(getClass());
            onStart();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Subclasses set interval and fastestInterval before calling this, because onConnected reads
     * them when building the request.
     */
    void onStart() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mayachok:" + getClass().getSimpleName());
        wakeLock.acquire();

        // lastSaved is reset to the start time so Diagnostics measures silence from this start,
        // not from a save made before it.
        if (monitoring()) {
            lastSaved = System.currentTimeMillis();
            Preferences.Mode mode = this instanceof Beacon ? Preferences.Mode.BEACON : Preferences.Mode.TRACKER;
            // With the default 300 s the sync alarm fires 300000 ms after start; the diagnostic
            // alarm for Tracker's default 180 s comes 216000 ms after start.
            long syncerTriggerAt = lastSaved + Services.get(this).preferences.getInt("SYNC_INTERVAL_IN_SECONDS", 300) * 1000L;
            Services.get(this).alarmManager.setExact(AlarmManager.RTC, syncerTriggerAt, Services.get(this).syncer);
            Services.get(this).alarmManager.setExact(AlarmManager.RTC, lastSaved + Diagnostics.interval(this, mode), Services.get(this).diagnostic);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gnssCallback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    // Counts only the satellites used in the current fix, next to the total
                    // visible.
                    int inFix = 0;
                    for (int i = 0; i < status.getSatelliteCount(); i++) {
                        if (status.usedInFix(i)) {
                            inFix++;
                        }
                    }
                    satellites = status.getSatelliteCount();
                    satellitesInFix = inFix;
                }
            };
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).registerGnssStatusCallback(gnssCallback);
        }

        // connect is asynchronous, so updates are requested in onConnected, when the client is
        // usable.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        LocationRequest request = LocationRequest.create();
                        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        request.setInterval(interval);
                        request.setFastestInterval(fastestInterval);
                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, locationListener);

                        // Hook for subclasses, run after updates have been requested.
                        Locations.this.onConnected();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        // Only logged; nothing here re-requests updates.
                        android.util.Log.w(TAG, "onConnectionSuspended: " + cause);
                    }
                })
                .build();
        googleApiClient.connect();
    }

    protected void onConnected() {
    }

    void disconnect() {
        // A client that never connected has no updates to remove.
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
            googleApiClient.disconnect();
        }
    }

    /**
     * The base test ignores the fix itself and only needs the GPS provider on; subclasses add
     * their own limits after calling it.
     */
    boolean proper(Location location) {
        if (!((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            criterion = "gps provider is disabled";
            return false;
        }
        return true;
    }

    void save(Location location, Context context) {
        // Codes: 1 RedAlert, 2 Button1Alert, 3 Button2Alert, 4 OnceBeacon, else 0 for Tracker and
        // Beacon; the first matching instanceof wins, so a class extending another in this chain
        // takes the earlier code.
        int button = 0;
        if (this instanceof RedAlert) {
            button = 1;
        } else if (this instanceof Button1Alert) {
            button = 2;
        } else if (this instanceof Button2Alert) {
            button = 3;
        } else if (this instanceof OnceBeacon) {
            button = 4;
        }

        by.selvono.mayachok.objects.Location objectsLocation = new by.selvono.mayachok.objects.Location();
        objectsLocation.setTime(location.getTime());
        objectsLocation.setLatitude(location.getLatitude());
        objectsLocation.setLongitude(location.getLongitude());
        objectsLocation.setAltitude(location.getAltitude());
        objectsLocation.setSpeed(location.getSpeed());
        objectsLocation.setAccuracy(location.getAccuracy());
        objectsLocation.setBearing(location.getBearing());
        objectsLocation.setSatellitesInFix(satellitesInFix);
        objectsLocation.setSatellites(satellites);
        objectsLocation.setButton(button);
        // Each row is stored as not yet sent.
        objectsLocation.setSent(false);
        Services.get(context).session.getLocationDao().insert(objectsLocation);

        // Read-then-write of the counter in preferences, one per saved fix.
        Services.get(context).preferences.edit().putInt("RECEIVED_LOCATIONS_COUNTER", Services.get(context).preferences.getInt("RECEIVED_LOCATIONS_COUNTER", 0) + 1).apply();
        // Saves from one-shot alert services leave lastSaved alone, so they cannot hide a stalled
        // monitor from Diagnostics.
        if (monitoring()) {
            lastSaved = System.currentTimeMillis();
        }

        App.Companion.log(context, new Log(getClass().getSimpleName() + " saved a location, criterion: " + criterion + ", unsuitable: " + unsuitable));

        // Local broadcast whose action is this class's name, carrying the stored object under
        // LAST.
        Services.get(context).broadcastManager.sendBroadcast(new Intent(Locations.class.getName()).putExtra("LAST", objectsLocation));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        disconnect();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).unregisterGnssStatusCallback(gnssCallback);
        }

        // Clearing both sets lets Starter start this class again.
        started.remove(getClass());
        starting.remove(getClass());

        if (destroyListener != null) {
            destroyListener.onDestroy();
        }
    }

    /**
     * Tracker and Beacon are the monitoring services; the others send one location.
     */
    private boolean monitoring() {
        return this instanceof Tracker || this instanceof Beacon;
    }
}
