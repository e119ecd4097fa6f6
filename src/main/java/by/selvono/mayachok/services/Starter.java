/*
 * Starts Beacon or Tracker, as MODE picks, unless monitoring is switched off or that class is
 * already starting or running, then re-arms the schedule alarms every time.
 */
package by.selvono.mayachok.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import by.selvono.mayachok.Preferences;
import by.selvono.mayachok.activities.Schedule;

/**
 * Started by a schedule alarm: starts the current mode's monitoring service and arms the next alarms.
 */
public class Starter extends IntentService {

    public Starter() {
        super(Starter.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences preferences = Services.get(this).preferences;
        Preferences.Mode mode = Preferences.Mode.values()[preferences.getInt("MODE", Preferences.DEFAULT_MODE.ordinal())];
        Class<?> c = mode == Preferences.Mode.BEACON ? Beacon.class : Tracker.class;

        if (!preferences.getBoolean("TURN_OFF_MONITORING", false) && !Locations.starting.contains(c) && !Locations.started.contains(c)) {
            // Marked starting before startService so a second alarm arriving before onStartCommand
            // runs sees it and does not start it twice.
            Locations.starting.add(c);
            startService(new Intent(this, c));
        }

        Schedule.init(this);
    }
}
