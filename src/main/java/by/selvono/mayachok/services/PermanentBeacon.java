package by.selvono.mayachok.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import by.selvono.mayachok.receivers.GlobalReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class PermanentBeacon extends Locations {
    private final List<Location> locations = new ArrayList<>();
    private final Handler handler = new Handler();

    private PendingIntent action;
    private PendingIntent sleep;

    private boolean locationReceived;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "by.selvono.mayachok.receivers.BeaconAction":
                        googleApiClient.connect();
                        break;
                    case "by.selvono.mayachok.receivers.BeaconSleep":
                        sleep();
                        break;
                }
            }
        }
    };

    public PermanentBeacon() {
        super();

        locationListener = location -> {
            if (proper(location)) {
                locationReceived = true;
                Services.get(PermanentBeacon.this).alarmManager.cancel(sleep);
                disconnect();

                unsuitable = locations.size();
                save(location, this);

                locations.clear();

                sleep();
            } else {
                locations.add(location);
            }
        };
    }

    private void sleep() {
        disconnect();

        if (!locationReceived) {
            Location location = null;

            if (locations.size() > 0) {
                location = locations.remove(0);
                for (Location l : locations) {
                    if (l.getAccuracy() < location.getAccuracy()) {
                        location = l;
                    }
                }

                locationReceived = true;
                criterion = "the best among not suitable";
            } else if (this instanceof Beacon) {
                location = new Location("timeout");
                location.setTime(new Date().getTime());
                criterion = "there are no any suitable locations";
            }

            if (location != null) {
                unsuitable = locations.size();
                save(location, this);

                locations.clear();
            }
        }

        if (this instanceof Beacon) {
            long nextAction = System.currentTimeMillis() + Services.get(this).preferences.getInt("BEACON_INTERVAL_IN_SECONDS", 5 * 60) * 1000;
            if (Build.VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
                Services.get(this).alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextAction, action);
            } else {
                Services.get(this).alarmManager.set(AlarmManager.RTC_WAKEUP, nextAction, action);
            }

            locationReceived = false;
        } else if (this instanceof OnceBeacon || this instanceof Button1Alert || this instanceof Button2Alert) {
            Intent intent = new Intent(OnceBeacon.class.getName());
            intent.putExtra(OnceBeacon.SUCCESS, locationReceived);
            Services.get(this).broadcastManager.sendBroadcast(intent);

            if (Build.VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
                Services.get(this).alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), Services.get(this).syncer);
            } else {
                Services.get(this).alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), Services.get(this).syncer);
            }

            if (this instanceof RedAlert) {
                if (Services.get(this).preferences.getBoolean("ALERT_CALL", false)) {
                    final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        telephonyManager.listen(new PhoneStateListener() {
                            private boolean alertCall;

                            @Override
                            public void onCallStateChanged(int state, String phoneNumber) {
                                if (audioManager != null) {
                                    if (state == TelephonyManager.CALL_STATE_IDLE) {
                                        handler.postDelayed(() -> audioManager.setSpeakerphoneOn(false), 1000);
                                        // The alert call has ended: later calls are not the listener's.
                                        if (alertCall) {
                                            telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                                        }
                                    }
                                    else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                                        if (Services.get(PermanentBeacon.this).preferences.getString("ALERT_CALL_NUMBER", "411").replaceAll("[\\s-]", "").equals(phoneNumber)) {
                                            alertCall = true;
                                            handler.postDelayed(() -> audioManager.setSpeakerphoneOn(true), 1000);
                                        }
                                    }
                                }
                            }
                        }, PhoneStateListener.LISTEN_CALL_STATE);
                    }

                    final Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.setData(Uri.parse("tel:" + Services.get(PermanentBeacon.this).preferences.getString("ALERT_CALL_NUMBER", "411")));
                    handler.postDelayed(() -> {
                        startActivity(callIntent);
                        stopSelf();
                    }, 20000);
                } else {
                    stopSelf();
                }
            } else {
                stopSelf();
            }
        }
    }

    @Override
    void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("by.selvono.mayachok.receivers.BeaconAction");
        filter.addAction("by.selvono.mayachok.receivers.BeaconSleep");
        // The class's own category keeps the alarms and broadcasts of one running beacon from another's.
        filter.addCategory(getClass().getName());
        Services.get(this).broadcastManager.registerReceiver(receiver, filter);

        Intent actionIntent = new Intent(this, GlobalReceiver.class);
        actionIntent.addCategory(getClass().getName());
        actionIntent.setAction("by.selvono.mayachok.receivers.BeaconAction");
        action = PendingIntent.getBroadcast(this, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        actionIntent = new Intent(actionIntent);
        actionIntent.setAction("by.selvono.mayachok.receivers.BeaconSleep");
        sleep = PendingIntent.getBroadcast(this, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Services.get(this).broadcastManager.unregisterReceiver(receiver);

        if (this instanceof Beacon) {
            Services.get(this).alarmManager.cancel(action);
            Services.get(this).alarmManager.cancel(sleep);
        }

        wakeLock.release();
    }

    @Override
    boolean proper(Location location) {
        if (!super.proper(location)) {
            criterion = "gps provider is disabled";
            return false;
        }

        if (location.getAccuracy() > getBeaconError()) {    //BEACON_MAX_ERROR_IN_METERS
            criterion = "BEACON_MAX_ERROR_IN_METERS " + location.getAccuracy() + " > " + getBeaconError();
            return false;
        }

        // Speed is checked only for OnceBeacon and its subclasses.
        if (this instanceof OnceBeacon) {
            int speed = Math.abs(Math.round(location.getSpeed() * 3.6f));
            if (speed > Services.get(this).preferences.getInt("BEACON_ONCE_SPEED_IN_KILOMETERS", 250)) {
                criterion = "MAX_SPEED_IN_KILOMETERS " + speed + " > " + Services.get(this).preferences.getInt("BEACON_ONCE_SPEED_IN_KILOMETERS", 250);
                return false;
            }
        }

        if (location.getAccuracy() <= getBeaconAccuracy()) {    //BEACON_ACCURACY_IN_METERS
            criterion = "BEACON_ACCURACY_IN_METERS " + location.getAccuracy() + " <= " + getBeaconAccuracy();
            return true;
        }

        criterion = "enough criterion is not pass";
        return false;
    }

    @Override
    protected void onConnected() {
        long sleepAt = System.currentTimeMillis() + getBeaconTimeout() * 1000;//BEACON_TIMEOUT_IN_SECONDS
        if (Build.VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            Services.get(this).alarmManager.setExact(AlarmManager.RTC_WAKEUP, sleepAt, sleep);
        } else {
            Services.get(this).alarmManager.set(AlarmManager.RTC_WAKEUP, sleepAt, sleep);
        }
    }

    protected abstract int getBeaconError();

    protected abstract int getBeaconAccuracy();

    protected abstract int getBeaconTimeout();
}
