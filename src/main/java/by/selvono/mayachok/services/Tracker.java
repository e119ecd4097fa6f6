/*
 * Requests fused updates at the MAX_INTERVAL and MIN_INTERVAL settings, saves each fix whose
 * reported accuracy is within MAX_ERROR_IN_METERS, and counts rejected fixes in between. It also
 * broadcasts accelerometer magnitude while running, and on destroy unregisters the sensor before
 * the base cleanup and finally releases the wake lock taken by Locations.onStart.
 */
package by.selvono.mayachok.services;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

/**
 * Continuous monitoring: saves every proper fix and broadcasts the acceleration.
 */
public class Tracker extends Locations {
    private SensorManager sensorManager;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Magnitude of the acceleration vector, e.g. (0, 0, 9.81) gives 9.81, including
            // gravity.
            float x = event.values[0], y = event.values[1], z = event.values[2];
            Intent intent = new Intent(Tracker.class.getName());
            intent.putExtra("ACCELERATION", (float) Math.sqrt(x * x + y * y + z * z));
            Services.get(Tracker.this).broadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Not used
        }
    };

    public Tracker() {
        super();

        // A save resets the reject count, so unsuitable holds only the current run of rejections.
        locationListener = location -> {
            if (proper(location)) {
                save(location, Tracker.this);
                unsuitable = 0;
            } else {
                unsuitable++;
            }
        };
    }

    @Override
    void onStart() {
        // Set before super.onStart because the connection callback reads these fields; defaults
        // give 180000 ms and 10000 ms.
        interval = Services.get(this).preferences.getInt("MAX_INTERVAL_IN_SECONDS", 180) * 1000L;
        fastestInterval = Services.get(this).preferences.getInt("MIN_INTERVAL_IN_SECONDS", 10) * 1000L;

        super.onStart();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    boolean proper(Location location) {
        if (!super.proper(location)) {
            return false;
        }

        int maxError = Services.get(this).preferences.getInt("MAX_ERROR_IN_METERS", 50);
        // Equal accuracy passes: with the default 50, a fix of 50 m is saved and one of 50.5 m is
        // not.
        if (location.getAccuracy() > maxError) {
            criterion = "MAX_ERROR_IN_METERS " + location.getAccuracy() + " > " + maxError;
            return false;
        }

        criterion = "MAX_ERROR_IN_METERS " + location.getAccuracy() + " <= " + maxError;
        return true;
    }

    @Override
    public void onDestroy() {
        // Unregistered first, before base cleanup; the wake lock from Locations.onStart is
        // released last.
        sensorManager.unregisterListener(sensorListener);

        super.onDestroy();

        wakeLock.release();
    }
}
