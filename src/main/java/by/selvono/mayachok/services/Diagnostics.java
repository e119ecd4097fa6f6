package by.selvono.mayachok.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import by.selvono.mayachok.App;
import by.selvono.mayachok.Preferences;
import by.selvono.mayachok.objects.Log;

/**
 * Started by the diagnostic alarm: restarts the monitoring service when it has stopped saving locations.
 */
public class Diagnostics extends IntentService {

    public Diagnostics() {
        super(Diagnostics.class.getSimpleName());
    }

    /**
     * The longest time between two saved locations of a working service in the given mode, in
     * milliseconds; GlobalReceiver arms the diagnostic alarm with the same interval.
     */
    static long interval(Context context, Preferences.Mode mode) {
        if (mode == Preferences.Mode.BEACON) {
            return (Services.get(context).preferences.getInt("BEACON_INTERVAL_IN_SECONDS", 300)
                    + Services.get(context).preferences.getInt("BEACON_TIMEOUT_IN_SECONDS", 60)) * 1100L;
        }
        return Services.get(context).preferences.getInt("MAX_INTERVAL_IN_SECONDS", 180) * 1200L;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Preferences.Mode mode = Preferences.Mode.values()[Services.get(this).preferences.getInt("MODE", Preferences.DEFAULT_MODE.ordinal())];
        Class<?> c = mode == Preferences.Mode.BEACON ? Beacon.class : Tracker.class;

        if (Locations.started.contains(c) && System.currentTimeMillis() - Locations.lastSaved > interval(this, mode)) {
            App.Companion.log(this, new Log("Diagnostics restarts " + c.getSimpleName() + ", last location saved at " + Locations.lastSaved));
            App.Companion.restart(this, mode);
        }

        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
