package by.selvono.mayachok.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import by.selvono.mayachok.Preferences;
import by.selvono.mayachok.activities.Schedule;
import by.selvono.mayachok.services.Beacon;
import by.selvono.mayachok.services.Locations;
import by.selvono.mayachok.services.Tracker;

public class AutoStart extends BroadcastReceiver {
    private static final String TAG = AutoStart.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive(boot) called with: context = [" + context + "], intent = [" + intent + "]");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Same start rules as AllBroadcasts, but without the permission check or the
        // once-per-instance guard.
        if (preferences.getBoolean("AUTOSTART", true)) {
            // An out-of-range stored ordinal throws here.
            Preferences.Mode mode = Preferences.Mode.values()[preferences.getInt("MODE", Preferences.DEFAULT_MODE.ordinal())];
            if (!preferences.getBoolean("SCHEDULE_ENABLED", false) || Schedule.isEnabled(context)) {
                if (!preferences.getBoolean("TURN_OFF_MONITORING", false)) {
                    if (mode == Preferences.Mode.BEACON) {
                        // The class is added to starting before startService, so another receiver
                        // does not start it again.
                        if (!Locations.starting.contains(Beacon.class) && !Locations.started.contains(Beacon.class)) {
                            Locations.starting.add(Beacon.class);
                            context.startService(new Intent(context, Beacon.class));
                        }
                    } else {
                        if (!Locations.starting.contains(Tracker.class) && !Locations.started.contains(Tracker.class)) {
                            Locations.starting.add(Tracker.class);
                            context.startService(new Intent(context, Tracker.class));
                        }
                    }
                }
            }
            // Runs whenever AUTOSTART is on, whether or not a service was started.
            Schedule.init(context);
        }
    }
}
