/*
 * Tests the location services: Tracker, Beacon, the one-shot beacons, Diagnostics, the schedule
 * Starter and Stopper, and the boot and screen receivers. Tests start services with start(), feed
 * GPS fixes with fix() and fire the scheduled alarms with fire() or handle(). They then inspect
 * the stored Location rows through saved() and the local broadcasts that receiver collects into
 * got. Every started controller goes into run, and tearDown destroys whatever is left there, so no
 * service outlives its test.
 */
package by.selvono.mayachok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import by.selvono.mayachok.activities.Main;
import by.selvono.mayachok.activities.Schedule;
import by.selvono.mayachok.objects.Location;
import by.selvono.mayachok.objects.ScheduleItem;
import by.selvono.mayachok.objects.ScheduleItemDao;
import by.selvono.mayachok.services.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    /**
     * Package prefix of the receiver actions that the services put on their alarm intents.
     */
    private static final String R_ = "by.selvono.mayachok.receivers.";
    private Application app;
    private SharedPreferences prefs;
    private final List<Intent> got = new ArrayList<>();
    private final List<ServiceController<?>> run = new ArrayList<>();
    /**
     * Clock for simulated fixes. Each fix() moves it 60 s ahead, so every fix is newer than the
     * one before.
     */
    private long time = System.currentTimeMillis();
    /**
     * Collects every local broadcast whose action is one of the three class names registered in
     * setUp. last() then picks the newest one per class.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = TestSupport.phone();
        prefs = Services.get(app).preferences;
        IntentFilter f = new IntentFilter(Locations.class.getName());
        f.addAction(Tracker.class.getName());
        f.addAction(OnceBeacon.class.getName());
        Services.get(app).broadcastManager.registerReceiver(receiver, f);
    }

    @After
    public void tearDown() {
        Services.get(app).broadcastManager.unregisterReceiver(receiver);
        // Destroys the controllers still in run. Tests that destroy a controller themselves remove
        // it from run first.
        for (ServiceController<?> c : run) {
            c.destroy();
        }
    }

    @Test
    public void trackerStartedAtBootSavesProperFixesAndBroadcastsAcceleration() {
        prefs.edit().putInt("MODE", Preferences.Mode.TRACKER.ordinal()).apply();
        // The boot broadcast, with MODE set to TRACKER, makes the receiver start Tracker. Its
        // intent is then taken from nextStarted.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before Tracker is created, so that Tracker finds a sensor to
        // listen to.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start(Tracker.class, TestSupport.nextStarted(Tracker.class));
        // The accuracy-60 fix is not stored and the accuracy-20 fix is. That gives one row with
        // button 0, a counter of 1, and a LAST broadcast of accuracy 20.
        fix(60);
        fix(20);
        assertEquals(1, saved().size());
        assertEquals(20, saved().get(0).getAccuracy(), 0);
        assertEquals(0, saved().get(0).getButton());
        assertEquals(1, prefs.getInt("RECEIVED_LOCATIONS_COUNTER", 0));
        assertEquals(20, ((Location) last(Locations.class).getParcelableExtra("LAST")).getAccuracy(), 0);
        // Values (3,4,0) give a magnitude of sqrt(9+16+0) = 5, which Tracker broadcasts as
        // ACCELERATION.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{3, 4, 0}).build());
        idle();
        assertEquals(5, last(Tracker.class).getFloatExtra("ACCELERATION", 0), 0.001);
        assertNotNull(alarm(R_ + "SyncerAction"));
        assertNotNull(alarm(R_ + "Diagnostics"));
    }

    @Test
    public void beaconSavesTheBestUnsuitableFixAProperOneOrATimeoutRecordEachCycle() throws Exception {
        start(Beacon.class, null);
        // Fixes of accuracy 100, 30 and 35 are all held back. When the sleep alarm fires at 60 s,
        // only the best one, 30, is saved.
        fix(100);
        fix(30);
        fix(35);
        assertTrue(saved().isEmpty());
        fire(Beacon.class, "BeaconSleep", 60);
        assertEquals(30, saved().get(0).getAccuracy(), 0);
        // After the 300 s wake-up alarm, a fix of accuracy 10 is saved immediately, without
        // waiting for the sleep alarm.
        fire(Beacon.class, "BeaconAction", 300);
        fix(10);
        assertEquals(10, saved().get(1).getAccuracy(), 0);
        // In a cycle with no fix, the sleep alarm saves a timeout row with latitude and longitude
        // 0. The wake-up alarm is then armed again under Beacon's category.
        fire(Beacon.class, "BeaconAction", 300);
        fire(Beacon.class, "BeaconSleep", 60);
        assertEquals(3, saved().size());
        assertEquals(0, saved().get(2).getLatitude(), 0);
        assertEquals(0, saved().get(2).getLongitude(), 0);
        assertNotNull(alarm(R_ + "BeaconAction", Beacon.class));
    }

    @Test
    public void sosHeldWhileBeaconRunsSavesItsOwnFixAndAnImHereTimeoutSavesNothingForBeacon() throws Exception {
        prefs.edit().putBoolean("AGREEMENT_ACCEPTED", true).apply();
        View sos = Robolectric.buildActivity(Main.class).setup().get().findViewById(R.id.alert_button_view);
        // Beacon is taken from the intent Main started, then RedAlert is taken from the one the 3
        // s hold started. Both are listening when the fix arrives.
        start(Beacon.class, TestSupport.nextStarted(Beacon.class));
        sos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        TestSupport.idle(Duration.ofSeconds(3));
        start(RedAlert.class, TestSupport.nextStarted(RedAlert.class));
        // Beacon stores the fix with button 0. RedAlert saves its own row, button 1, only when its
        // 30 s sleep alarm fires, and then broadcasts SUCCESS true.
        fix(10);
        assertEquals(0, saved().get(0).getButton());
        fire(RedAlert.class, "BeaconSleep", 30);
        assertEquals(1, saved().get(1).getButton());
        assertTrue(last(OnceBeacon.class).getBooleanExtra(OnceBeacon.SUCCESS, false));
        // A plain OnceBeacon that times out with no fix broadcasts failure and adds no row, so the
        // count stays at 2.
        start(OnceBeacon.class, null);
        fire(OnceBeacon.class, "BeaconSleep", 30);
        assertFalse(last(OnceBeacon.class).getBooleanExtra(OnceBeacon.SUCCESS, true));
        assertEquals(2, saved().size());
    }

    @Test
    public void oneShotBeaconsSaveOneFixWithTheirButtonReplyAndSyncAtOnce() throws Exception {
        ServiceController<?> s = start(OnceBeacon.class, null);
        // On timeout the one-shot beacon reports failure, saves nothing and stops itself, which
        // stop() asserts.
        fire(OnceBeacon.class, "BeaconSleep", 30);
        assertFalse(last(OnceBeacon.class).getBooleanExtra(OnceBeacon.SUCCESS, true));
        assertTrue(saved().isEmpty());
        stop(s);
        List<Class<? extends PermanentBeacon>> all = Arrays.asList(RedAlert.class, Button1Alert.class, Button2Alert.class, OnceBeacon.class);
        // b runs from 1 to 4, giving RedAlert button 1, Button1Alert 2, Button2Alert 3 and
        // OnceBeacon 4. Each row's index is b-1, because one row is added per iteration.
        for (int b = 1; b <= 4; b++) {
            // The syncer alarm is cancelled first, so the alarm found below must have been set by
            // this service, due at or before now.
            am().cancel(Services.get(app).syncer);
            s = start(all.get(b - 1), null);
            fix(0);
            assertEquals(b, saved().get(b - 1).getButton());
            assertTrue(last(OnceBeacon.class).getBooleanExtra(OnceBeacon.SUCCESS, false));
            assertTrue(alarm(R_ + "SyncerAction").getTriggerAtMs() <= System.currentTimeMillis());
            stop(s);
        }
    }

    @Test
    public void diagnosticsRestartsOnlyAServiceThatStoppedSaving() throws Exception {
        ServiceController<?> beacon = start(Beacon.class, null);
        // Right after Beacon starts, Diagnostics stops nothing.
        handle(Services.get(app).diagnostic, Diagnostics.class);
        assertNull(shadowOf(app).getNextStoppedService());
        // Zero interval and timeout, plus waiting until the clock passes t, put Beacon past its
        // expected save time. The next Diagnostics run then stops it.
        prefs.edit().putInt("BEACON_INTERVAL_IN_SECONDS", 0).putInt("BEACON_TIMEOUT_IN_SECONDS", 0).apply();
        long t = System.currentTimeMillis();
        TestSupport.idleUntil(() -> System.currentTimeMillis() > t);
        handle(Services.get(app).diagnostic, Diagnostics.class);
        assertEquals(Beacon.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Diagnostics restarts Beacon only once the stopped instance is destroyed. It is removed
        // from run so that tearDown does not destroy it again.
        assertNull(TestSupport.nextStarted(Beacon.class));
        beacon.destroy();
        run.remove(beacon);
        assertNotNull(TestSupport.nextStarted(Beacon.class));
    }

    @Test
    public void scheduleAlarmsStartAndStopTheModesServiceAndArmAgain() throws Exception {
        prefs.edit().putBoolean("SCHEDULE_ENABLED", true).apply();
        Schedule.init(app);
        // Index 2 picks one day's start and stop PendingIntents. Cancelling both means that
        // finding 2start and 2stop afterwards proves the handlers armed them again.
        PendingIntent start = Services.get(app).starters.get(2), stop = Services.get(app).stoppers.get(2);
        am().cancel(start);
        am().cancel(stop);
        handle(start, Starter.class);
        assertNotNull(TestSupport.nextStarted(Beacon.class));
        assertNotNull(alarm("2start"));
        handle(stop, Stopper.class);
        assertEquals(Beacon.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNotNull(alarm("2stop"));
    }

    @Test
    public void bootAndRuntimeBroadcastsKeepMonitoringOffWhenTurnedOffOrOutsideTheSchedule() {
        prefs.edit().putBoolean("TURN_OFF_MONITORING", true).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // With monitoring turned off, the boot broadcast starts nothing.
        assertNull(TestSupport.nextStarted(Beacon.class));
        prefs.edit().putBoolean("TURN_OFF_MONITORING", false).putBoolean("SCHEDULE_ENABLED", true).apply();
        ScheduleItemDao dao = Services.get(app).session.getScheduleItemDao();
        for (ScheduleItem i : dao.loadAll()) {
            i.enabled = false;
            dao.update(i);
        }
        // With the schedule enabled and every day disabled, boot starts nothing either.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(TestSupport.nextStarted(Beacon.class));
        // Marking Beacon as started lets the screen-on broadcast find a running service, which it
        // stops because it falls outside the schedule.
        Locations.started.add(Beacon.class);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(Beacon.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private <T extends Service> ServiceController<T> start(Class<T> c, Intent i) {
        // A null intent is replaced by an explicit one for the class. The controller is added to
        // run for tearDown, and idling lets the service's posted setup run.
        ServiceController<T> s = Robolectric.buildService(c, i == null ? new Intent(app, c) : i).create().startCommand(0, 1);
        run.add(s);
        idle();
        return s;
    }

    private void stop(ServiceController<?> s) {
        assertTrue(shadowOf((Service) s.get()).isStoppedBySelf());
        s.destroy();
        run.remove(s);
    }

    /**
     * Sends the PendingIntent, then builds the service it started from the queued intent. It waits
     * until the service stops itself, so its work has finished before the caller asserts.
     */
    private void handle(PendingIntent p, Class<? extends Service> c) throws Exception {
        p.send();
        idle();
        Service s = Robolectric.buildService(c, TestSupport.nextStarted(c)).create().startCommand(0, 1).get();
        TestSupport.idleUntil(() -> shadowOf(s).isStoppedBySelf());
    }

    /**
     * Every fix has the same coordinates. Only accuracy and time differ, and the elapsed-realtime
     * value is derived from the same millisecond clock.
     */
    private void fix(float accuracy) {
        android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(53.9);
        l.setLongitude(27.56);
        l.setAccuracy(accuracy);
        l.setTime(time += 60000);
        l.setElapsedRealtimeNanos(time * 1000000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    // the beacon's alarm, armed that many seconds ahead, fired as AlarmManager fires it
    private void fire(Class<?> beacon, String action, int seconds) {
        // The alarm must be due the given number of seconds from now, within 5000 ms, which allows
        // for time spent in the test.
        ScheduledAlarm a = alarm(R_ + action, beacon);
        assertEquals(seconds * 1000L, a.getTriggerAtMs() - System.currentTimeMillis(), 5000);
        shadowOf(am()).fireAlarm(a);
        idle();
    }

    private ScheduledAlarm alarm(String action) {
        return alarm(action, null);
    }

    /**
     * Returns the first scheduled alarm whose saved intent has this action and, when beacon is
     * given, a category equal to its class name. That separates the alarms of services that share
     * an action. Returns null if there is no match.
     */
    private ScheduledAlarm alarm(String action, Class<?> beacon) {
        for (ScheduledAlarm a : shadowOf(am()).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (action.equals(i.getAction()) && (beacon == null || i.hasCategory(beacon.getName()))) {
                return a;
            }
        }
        return null;
    }

    /**
     * Scans all collected broadcasts and keeps the last whose action is the class name, or null if
     * there is none.
     */
    private Intent last(Class<?> c) {
        Intent found = null;
        for (Intent i : got) {
            found = c.getName().equals(i.getAction()) ? i : found;
        }
        return found;
    }

    /**
     * Reads the stored rows in load order, which the tests index as the order of saving.
     */
    private List<Location> saved() {
        return Services.get(app).session.getLocationDao().loadAll();
    }

    private AlarmManager am() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Duration.ZERO runs only the work that is already due, without advancing the clock.
     */
    private void idle() {
        TestSupport.idle(Duration.ZERO);
    }
}
