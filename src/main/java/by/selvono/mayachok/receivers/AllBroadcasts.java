package by.selvono.mayachok.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;

import by.selvono.mayachok.App;
import by.selvono.mayachok.Preferences;
import by.selvono.mayachok.activities.Schedule;
import by.selvono.mayachok.objects.Log;
import by.selvono.mayachok.services.Beacon;
import by.selvono.mayachok.services.Locations;
import by.selvono.mayachok.services.Tracker;

public class AllBroadcasts extends BroadcastReceiver {

    private static final String TAG = AllBroadcasts.class.getSimpleName();

    /**
     * Guards only this receiver instance; a new instance starts at false and runs the startup
     * block again.
     */
    private boolean startupDone = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Below Android 6.0 these are granted at install. Otherwise, if any one is missing,
        // nothing is started or stopped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Nothing to do until all required permissions are granted
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
                    ) {
                return;
            }
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // MODE is stored as an enum ordinal, so reordering Preferences.Mode changes what stored
        // values mean.
        Preferences.Mode mode = Preferences.Mode.values()[preferences.getInt("MODE", Preferences.DEFAULT_MODE.ordinal())];

        if (!startupDone && preferences.getBoolean("AUTOSTART", true)) {

            startupDone = true;

            // Starts only if monitoring is not turned off and either no schedule is used or
            // Schedule.isEnabled reports true.
            if (!preferences.getBoolean("TURN_OFF_MONITORING", false) && (!preferences.getBoolean("SCHEDULE_ENABLED", false) || Schedule.isEnabled(context))) {

                if (mode == Preferences.Mode.BEACON) {

                    // Checking starting too prevents a second start while the service is still
                    // coming up.
                    if (!Locations.starting.contains(Beacon.class) && !Locations.started.contains(Beacon.class)) {
                        Locations.starting.add(Beacon.class);
                        context.startService(new Intent(context, Beacon.class));
                        App.Companion.log(context, new Log(TAG + " onReceive() called with: context = [" + context + "], intent = [" + intent + "]"));
                    }

                } else {

                    if (!Locations.starting.contains(Tracker.class) && !Locations.started.contains(Tracker.class)) {
                        Locations.starting.add(Tracker.class);
                        context.startService(new Intent(context, Tracker.class));
                        App.Companion.log(context, new Log(TAG + " onReceive() called with: context = [" + context + "], intent = [" + intent + "]"));
                    }

                }

            }

            // Runs even when no service was started.
            Schedule.init(context);
        }

        // Runs on every broadcast, not only the first: outside the schedule, a running service is
        // stopped.
        if (preferences.getBoolean("SCHEDULE_ENABLED", false)) {

            if (!Schedule.isEnabled(context)) {

                if (mode == Preferences.Mode.BEACON) {

                    if (Locations.started.contains(Beacon.class)) {
                        context.stopService(new Intent(context, Beacon.class));
                    }

                } else {

                    if (Locations.started.contains(Tracker.class)) {
                        context.stopService(new Intent(context, Tracker.class));
                    }

                }

            }

        }

    }

}
