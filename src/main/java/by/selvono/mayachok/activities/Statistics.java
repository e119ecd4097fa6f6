/*
 * Shows a status screen of the newest stored location, location counters, provider and service
 * states, and live accelerometer readings, and lets the user push unsent locations to the server
 * or reset the counters. onCreate fills every view once from preferences and the location table.
 * Between onStart and onStop three local broadcast receivers keep the views current: one for new
 * locations, one for transmitter progress and results, one for acceleration values. A send starts
 * the LocationsTransmitter service and shows a progress dialog. The dialog is closed by the shared
 * dismiss runnable, either on a final status or after a silence timeout posted on the handler.
 */
package by.selvono.mayachok.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import by.selvono.mayachok.Preferences;
import by.selvono.mayachok.R;
import by.selvono.mayachok.objects.Location;
import by.selvono.mayachok.objects.LocationDao;
import by.selvono.mayachok.services.Beacon;
import by.selvono.mayachok.services.Locations;
import by.selvono.mayachok.services.LocationsTransmitter;
import by.selvono.mayachok.services.Services;
import by.selvono.mayachok.services.Tracker;

public class Statistics extends Base {

    /**
     * Step counter for the progress dialog: set to 1 when a send starts and raised by one on each
     * PROGRESS broadcast; the dialog's max is the unsent count.
     */
    private int progress;
    /**
     * Running minimum of received acceleration values; starting at Float.MAX_VALUE lets the first
     * reading replace it.
     */
    private float min = Float.MAX_VALUE;
    private float max = Float.MIN_VALUE;
    private Handler handler;
    private ProgressDialog progressDialog;
    private LocalBroadcastManager broadcastManager;
    private TextView position, speed, accuracy, satellites, receivedLocations, sentLocations, notSentLocations, acceleration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics);
        setupToolbar();
        // Created on the main thread in onCreate, so the posted dismiss runnable runs on the UI
        // thread.
        handler = new Handler();
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the dialog closes only through the dismiss runnable.
        progressDialog.setCancelable(false);
        progressDialog.setTitle(getString(R.string.sync_title));
        progressDialog.setMessage(getString(R.string.sync_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        position = findViewById(R.id.position);
        speed = findViewById(R.id.speed);
        accuracy = findViewById(R.id.accuracy);
        satellites = findViewById(R.id.satellites);
        receivedLocations = findViewById(R.id.received_locations);
        sentLocations = findViewById(R.id.sent_locations);
        notSentLocations = findViewById(R.id.not_sent_locations);
        acceleration = findViewById(R.id.acceleration);
        // Zero placeholders until the first accelerometer broadcast arrives.
        acceleration.setText(getString(R.string.acceleration, 0d, 0d, 0d));
        acceleration.setTypeface(Typeface.MONOSPACE);
        ((TextView) findViewById(R.id.imei)).setText(getString(R.string.imei, preferences.getString("IMEI", "not received")));
        // The stored MODE integer indexes this array; when no mode is stored, the ordinal of
        // Preferences.DEFAULT_MODE is used.
        String[] modes = getResources().getStringArray(R.array.modes);
        ((TextView) findViewById(R.id.mode)).setText(getString(R.string.mode, modes[preferences.getInt("MODE", Preferences.DEFAULT_MODE.ordinal())]));
        // getSystemService may return null; both flags then stay false and the screen shows the
        // providers as off.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false, networkEnabled = false;
        if (locationManager != null) {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        ((TextView) findViewById(R.id.geo)).setText(getString(R.string.geo, getString(gpsEnabled ? R.string.geo_on : R.string.geo_off)));
        ((TextView) findViewById(R.id.mobile_data)).setText(getString(R.string.mobile_data, getString(networkEnabled ? R.string.mobile_data_on : R.string.mobile_data_off)));
        ((TextView) findViewById(R.id.app)).setText(getString(R.string.app, getString(Locations.started.contains(Beacon.class) || Locations.started.contains(Tracker.class) ? R.string.app_on : R.string.app_off)));
        // Newest location is the row with the highest Id; unique() gives null on an empty table,
        // which selects the not-detected texts.
        Location last = Services.get(this).session.getLocationDao().queryBuilder()
                .orderDesc(LocationDao.Properties.Id)
                .limit(1)
                .unique();
        if (last != null) {
            position.setText(getString(R.string.coords, last.getLatitude(), last.getLongitude()));
            speed.setText(getString(R.string.speed, last.getSpeed()));
            accuracy.setText(getString(R.string.accuracy, last.getAccuracy()));
            satellites.setText(getString(R.string.satellites, last.getSatellitesInFix(), last.getSatellites()));
        } else {
            position.setText(getString(R.string.not_detected));
            speed.setText(getString(R.string.speed_not_detected));
            accuracy.setText(getString(R.string.accuracy_not_detected));
            satellites.setText(getString(R.string.satellites_not_detected));
        }
        ((TextView) findViewById(R.id.push)).setText(getString(R.string.push, getString(preferences.getBoolean("PUSH_TOKEN_REGISTERED", false) ? R.string.push_registered : R.string.push_not_registered)));
        receivedLocations.setText(getString(R.string.received_locations, preferences.getInt("RECEIVED_LOCATIONS_COUNTER", 0)));
        sentLocations.setText(getString(R.string.sent_locations, preferences.getInt("SENT_LOCATIONS_COUNTER", 0)));
        // The unsent count is the number of rows whose Sent flag is false.
        notSentLocations.setText(getString(R.string.not_sent_locations, Services.get(this).session.getLocationDao().queryBuilder()
                .where(LocationDao.Properties.Sent.eq(false))
                .count()));
        findViewById(R.id.send_locations).setOnClickListener(view -> {
            // Counted again at click time because rows may have been added or sent since onCreate.
            int count = (int) Services.get(this).session.getLocationDao().queryBuilder()
                    .where(LocationDao.Properties.Sent.eq(false))
                    .count();
            // With no unsent rows the click does nothing: no dialog and no service start.
            if (count > 0) {
                progress = 1;
                progressDialog.setProgress(progress);
                // Example: 5 unsent rows give max 5 with the bar starting at 1.
                progressDialog.setMax(count);
                progressDialog.show();
                // The transmitter reports back through broadcasts handled by transmitReceiver.
                startService(new Intent(this, LocationsTransmitter.class));
                // Close the dialog if the transmitter stays silent for the socket timeout
                handler.postDelayed(dismiss, preferences.getInt("SERVER_SOCKET_TIMEOUT", 10) * 1000);
            }
        });
        findViewById(R.id.reset_statistics).setOnClickListener(view -> {
            // Only the two preference counters are zeroed; the unsent count comes from the
            // database and is left unchanged.
            preferences.edit().putInt("RECEIVED_LOCATIONS_COUNTER", 0).apply();
            preferences.edit().putInt("SENT_LOCATIONS_COUNTER", 0).apply();
            receivedLocations.setText(getString(R.string.received_locations, 0));
            sentLocations.setText(getString(R.string.sent_locations, 0));
            Toast.makeText(this, getString(R.string.reset_done), Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each filter action is the sending class's fully qualified name. Because registration
        // lasts only while started, broadcasts sent while the screen is stopped never reach these
        // receivers.
        broadcastManager.registerReceiver(transmitReceiver, new IntentFilter(LocationsTransmitter.class.getName()));
        broadcastManager.registerReceiver(locationsReceiver, new IntentFilter(Locations.class.getName()));
        broadcastManager.registerReceiver(accelerometerReceiver, new IntentFilter(Tracker.class.getName()));
    }

    @Override
    protected void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(transmitReceiver);
        broadcastManager.unregisterReceiver(locationsReceiver);
        broadcastManager.unregisterReceiver(accelerometerReceiver);
    }

    /**
     * Refreshes the location views from the LAST parcelable in the broadcast, and rereads the
     * received counter and the unsent count.
     */
    private final BroadcastReceiver locationsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extra = intent.getExtras();
            if (extra != null) {
                Location last = extra.getParcelable("LAST");
                // A broadcast without a LAST location changes nothing on screen.
                if (last != null) {
                    receivedLocations.setText(getString(R.string.received_locations, preferences.getInt("RECEIVED_LOCATIONS_COUNTER", 0)));
                    position.setText(getString(R.string.coords, last.getLatitude(), last.getLongitude()));
                    speed.setText(getString(R.string.speed, last.getSpeed()));
                    accuracy.setText(getString(R.string.accuracy, last.getAccuracy()));
                    satellites.setText(getString(R.string.satellites, last.getSatellitesInFix(), last.getSatellites()));
                    notSentLocations.setText(getString(R.string.not_sent_locations, Services.get(Statistics.this).session.getLocationDao().queryBuilder()
                            .where(LocationDao.Properties.Sent.eq(false))
                            .count()));
                }
            }
        }
    };

    /**
     * The isShowing check makes a second run harmless, for example when both the timeout and a
     * final status post it.
     */
    private final Runnable dismiss = () -> {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    };

    private final BroadcastReceiver transmitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String status = extras.getString("STATUS");
                // A PROGRESS flag takes precedence over any STATUS in the same broadcast. Each one
                // cancels the pending timeout and posts it again. The limit therefore measures
                // silence between messages, not the total send time. With the default of 10
                // seconds, a send lasting a minute stays open as long as steps keep arriving.
                if (extras.getBoolean("PROGRESS", false)) {
                    handler.removeCallbacks(dismiss);
                    // The preference holds seconds, so it is multiplied by 1000 for postDelayed's
                    // milliseconds.
                    handler.postDelayed(dismiss, preferences.getInt("SERVER_SOCKET_TIMEOUT", 10) * 1000);
                    progressDialog.setProgress(++progress);
                } else if (status != null) {
                    switch (status) {
                        // DESTROY and FAILURE both close the dialog; only FAILURE also shows the
                        // failure toast.
                        case "DESTROY":
                        case "FAILURE":
                            if (status.equals("FAILURE")) {
                                runOnUiThread(() -> Toast.makeText(Statistics.this, getString(R.string.sent_failed), Toast.LENGTH_SHORT).show());
                            }
                            handler.post(dismiss);
                            break;
                        // Success closes the dialog, shows the sent counter rereads from
                        // preferences and a fresh unsent count, and reports the DATA integer from
                        // the broadcast in a toast.
                        case "SUCCESS":
                            handler.post(dismiss);
                            sentLocations.setText(getString(R.string.sent_locations, preferences.getInt("SENT_LOCATIONS_COUNTER", 0)));
                            notSentLocations.setText(getString(R.string.not_sent_locations, Services.get(Statistics.this).session.getLocationDao().queryBuilder()
                                    .where(LocationDao.Properties.Sent.eq(false))
                                    .count()));
                            Toast.makeText(Statistics.this, getString(R.string.sent_successfully, extras.getInt("DATA")), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        }
    };

    /**
     * Tracks the current, highest and lowest acceleration seen while the screen is started; min
     * and max are kept across stop and start.
     */
    private final BroadcastReceiver accelerometerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without extras counts as a reading of 0 and can still lower min.
            float value = 0;
            if (intent.getExtras() != null) {
                value = intent.getExtras().getFloat("ACCELERATION");
            }
            if (value < min) {
                min = value;
            }
            // Any reading larger than the current max replaces it.
            if (value > max) {
                max = value;
            }
            // The format arguments are passed in the order current, max, min.
            acceleration.setText(getString(R.string.acceleration, value, max, min));
        }
    };

}
