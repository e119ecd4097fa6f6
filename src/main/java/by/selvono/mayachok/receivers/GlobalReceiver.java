package by.selvono.mayachok.receivers;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import by.selvono.mayachok.Preferences;
import by.selvono.mayachok.services.Diagnostics;
import by.selvono.mayachok.services.LocationsTransmitter;
import by.selvono.mayachok.services.Services;

public class GlobalReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Intents without an action are ignored.
        if (intent.getAction() != null) {

            switch (intent.getAction()) {

                // The alarm is one-shot and is re-armed on every delivery.
                case "by.selvono.mayachok.receivers.SyncerAction":

                    // The wake lock taken here is held until the service releases it through
                    // completeWakefulIntent.
                    startWakefulService(context, new Intent(context, LocationsTransmitter.class));

                    int seconds = Services.get(context).preferences.getInt("SYNC_INTERVAL_IN_SECONDS", 300);
                    // int multiplication: the default 300 gives 300,000 ms; values above 2,147,483
                    // seconds overflow before widening to long.
                    long syncerIntervalInMilliseconds = seconds * 1000;

                    long syncerTriggerAt = System.currentTimeMillis() + syncerIntervalInMilliseconds;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Since KitKat, set() may be deferred, so setExact keeps the interval; RTC
                        // does not wake a sleeping device.
                        Services.get(context).alarmManager.setExact(AlarmManager.RTC, syncerTriggerAt, Services.get(context).syncer);
                    } else {
                        Services.get(context).alarmManager.set(AlarmManager.RTC, syncerTriggerAt, Services.get(context).syncer);
                    }

                    break;
                case "by.selvono.mayachok.receivers.Diagnostics":

                    startWakefulService(context, new Intent(context, Diagnostics.class));

                    Preferences.Mode currentMode = Preferences.Mode.values()[Services.get(context).preferences.getInt("MODE", Preferences.DEFAULT_MODE.ordinal())];

                    long diagnosticsInterval;

                    if (currentMode == Preferences.Mode.BEACON) {

                        int beaconIntervalInSeconds = Services.get(context).preferences.getInt("BEACON_INTERVAL_IN_SECONDS", 300);
                        int beaconTimeoutInSeconds = Services.get(context).preferences.getInt("BEACON_TIMEOUT_IN_SECONDS", 60);

                        // Interval plus timeout with a 10% margin: the defaults give (300 + 60) *
                        // 1100 = 396,000 ms.
                        diagnosticsInterval = (beaconIntervalInSeconds + beaconTimeoutInSeconds) * 1100;

                    } else {

                        int trackerMaxPeriodInSeconds = Services.get(context).preferences.getInt("MAX_INTERVAL_IN_SECONDS", 180);
                        // A 20% margin over the maximum tracker period: 180 * 1200 = 216,000 ms.
                        diagnosticsInterval = trackerMaxPeriodInSeconds * 1200;

                    }

                    long diagnosticTriggerAt = System.currentTimeMillis() + diagnosticsInterval;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Services.get(context).alarmManager.setExact(AlarmManager.RTC, diagnosticTriggerAt, Services.get(context).diagnostic);
                    } else {
                        Services.get(context).alarmManager.set(AlarmManager.RTC, diagnosticTriggerAt, Services.get(context).diagnostic);
                    }

                    break;
                default:
                    // Any other action is re-sent to receivers inside this app process.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    break;
            }

        }

    }

}
