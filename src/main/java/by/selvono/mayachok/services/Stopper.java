package by.selvono.mayachok.services;

import android.app.IntentService;
import android.content.Intent;

import by.selvono.mayachok.Preferences;
import by.selvono.mayachok.activities.Schedule;

/**
 * Started by a schedule alarm: stops the current mode's monitoring service and arms the next alarms.
 */
public class Stopper extends IntentService {

    public Stopper() {
        super(Stopper.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Preferences.Mode mode = Preferences.Mode.values()[Services.get(this).preferences.getInt("MODE", Preferences.DEFAULT_MODE.ordinal())];
        stopService(new Intent(this, mode == Preferences.Mode.BEACON ? Beacon.class : Tracker.class));

        Schedule.init(this);
    }
}
