/*
 * Tests the Schedule, Statistics, Settings and About screens. Each test builds a fresh app with
 * TestSupport.phone() and reads views through texts() and field(). The schedule test follows alarm
 * counts and service starts and stops as days are toggled. The settings test follows saved values
 * into service switching and into a new Main.
 */
package by.selvono.mayachok;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import by.selvono.mayachok.activities.About;
import by.selvono.mayachok.activities.Main;
import by.selvono.mayachok.activities.Schedule;
import by.selvono.mayachok.activities.Settings;
import by.selvono.mayachok.activities.Statistics;
import by.selvono.mayachok.objects.DaoMaster;
import by.selvono.mayachok.objects.Location;
import by.selvono.mayachok.objects.ScheduleItem;
import by.selvono.mayachok.services.Beacon;
import by.selvono.mayachok.services.Locations;
import by.selvono.mayachok.services.Services;
import by.selvono.mayachok.services.Tracker;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Returns the text of each given view as a String, in the order of the ids.
     */
    private static List<String> texts(Activity a, int... ids) {
        return Arrays.stream(ids).mapToObj(id -> ((TextView) a.findViewById(id)).getText().toString()).toList();
    }

    @Test
    public void scheduleDrivesAlarmsAndMonitoring() throws Exception {
        Application app = TestSupport.phone();
        Services sv = Services.get(app);
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss.SSS");
        List<ScheduleItem> week = sv.session.getScheduleItemDao().loadAll();
        int today = 0;
        for (ScheduleItem it : week) {
            it.start = f.parse("00:00:00.000");
            it.end = f.parse("23:59:59.999");
            it.enabled = true;
            sv.session.getScheduleItemDao().update(it);
            today = it.n == Calendar.getInstance().get(Calendar.DAY_OF_WEEK) ? week.indexOf(it) : today;
        }
        Schedule a = Robolectric.buildActivity(Schedule.class).setup().get();
        CompoundButton master = a.findViewById(R.id.schedule_enabled);
        ShadowAlarmManager am = shadowOf(sv.alarmManager);
        master.setChecked(true);
        assertTrue(Schedule.isEnabled(app));
        assertNotNull(TestSupport.nextStarted(Beacon.class));
        // 14 alarms, a start and a stop for each of the 7 days, each due within 604800000 ms,
        // which is 7 days.
        assertEquals(14, am.getScheduledAlarms().size());
        for (var al : am.getScheduledAlarms()) {
            long in = al.getTriggerAtMs() - System.currentTimeMillis();
            assertTrue(in > 0 && in <= 604800000L);
        }
        ListView list = a.findViewById(R.id.schedule);
        // Disables today's item through the checkbox of its adapter row. It is then re-read
        // through a new DaoMaster session, so the value comes from the database rather than from
        // the session's cached entities.
        list.getAdapter().getView(today, null, list).findViewById(R.id.enabled).performClick();
        assertFalse(new DaoMaster(sv.session.getDatabase()).newSession().getScheduleItemDao().loadAll().get(today).enabled);
        // With today disabled, the schedule no longer covers now, so Beacon is stopped and today's
        // two alarms are removed, leaving 12.
        assertFalse(Schedule.isEnabled(app));
        assertEquals(Beacon.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(12, am.getScheduledAlarms().size());
        Locations.starting.clear();
        // Turning the schedule off cancels every alarm and starts Beacon again, because monitoring
        // no longer depends on the schedule.
        master.setChecked(false);
        assertTrue(am.getScheduledAlarms().isEmpty());
        assertNotNull(TestSupport.nextStarted(Beacon.class));
    }

    @Test
    public void statisticsShowsStateAndBroadcasts() {
        Application app = TestSupport.phone();
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Services sv = Services.get(app);
        // MODE 1 is shown as Tracker. The inserted row is the one unsent location, and its fields
        // give the position, speed, accuracy and satellite lines.
        sv.preferences.edit().putInt("MODE", 1).putInt("RECEIVED_LOCATIONS_COUNTER", 5).putInt("SENT_LOCATIONS_COUNTER", 3).apply();
        sv.session.getLocationDao().insert(new Location(null, 0, 53.9, 27.56, 0, 2.5f, 4f, 0, 6, 9, 0, false));
        Statistics a = Robolectric.buildActivity(Statistics.class).setup().get();
        assertEquals(Arrays.asList("Mode: Tracker", "GPS: on", "Network location: off", "Position: 53.900000, 27.560000",
                "Speed: 2.5 m/s", "Accuracy: 4.0 m", "Satellites: 6 in fix of 9", "Received locations: 5",
                "Sent locations: 3", "Not sent locations: 1"), texts(a, R.id.mode, R.id.geo, R.id.mobile_data,
                R.id.position, R.id.speed, R.id.accuracy, R.id.satellites, R.id.received_locations,
                R.id.sent_locations, R.id.not_sent_locations));
        a.findViewById(R.id.reset_statistics).performClick();
        // The defaults 5 and 3 are nonzero, so the sum is 0 only if both counters are stored as 0.
        // Removing them would give 8.
        assertEquals(0, sv.preferences.getInt("RECEIVED_LOCATIONS_COUNTER", 5) + sv.preferences.getInt("SENT_LOCATIONS_COUNTER", 3));
        assertEquals(Arrays.asList("Received locations: 0", "Sent locations: 0"), texts(a, R.id.received_locations, R.id.sent_locations));
        assertEquals("Counters reset", ShadowToast.getTextOfLatestToast());
        // Local broadcasts update the screen while it is open. An ACCELERATION of 9.81 fills all
        // three values of the acceleration string, and LAST replaces the position.
        sv.broadcastManager.sendBroadcast(new Intent(Tracker.class.getName()).putExtra("ACCELERATION", 9.81f));
        sv.broadcastManager.sendBroadcast(new Intent(Locations.class.getName())
                .putExtra("LAST", new Location(null, 0, 1.5, 2.5, 0, 0, 0, 0, 0, 0, 0, false)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(a.getString(R.string.acceleration, 9.81f, 9.81f, 9.81f), "Position: 1.500000, 2.500000"),
                texts(a, R.id.acceleration, R.id.position));
    }

    /**
     * Finds the child whose text equals the key. A CompoundButton carries its own label and is
     * returned itself; otherwise the following child is the input. Returns null if no child
     * matches.
     */
    private static View field(ViewGroup l, String key) {
        for (int i = 0; i < l.getChildCount(); i++) {
            if (key.equals(((TextView) l.getChildAt(i)).getText().toString())) {
                return l.getChildAt(l.getChildAt(i) instanceof CompoundButton ? i : i + 1);
            }
        }
        return null;
    }

    @Test
    public void settingsAreSavedByTypeAndReachMain() {
        Application app = TestSupport.phone();
        var p = Services.get(app).preferences;
        Settings a = Robolectric.buildActivity(Settings.class).setup().get();
        ViewGroup list = a.findViewById(R.id.settings_list);
        for (String k : Preferences.DEFAULTS.keySet()) {
            // Every key in Preferences.DEFAULTS must have a field on the screen.
            assertNotNull(k, field(list, k));
        }
        ((TextView) field(list, "MAX_INTERVAL_IN_SECONDS")).setText("");
        ((CompoundButton) field(list, "ALERT_BUTTON")).setChecked(false);
        ((CompoundButton) field(list, "BUTTON_1")).setChecked(true);
        ((TextView) field(list, "BUTTON_1_TEXT")).setText("Help");
        ((TextView) field(list, "SERVER_PORT")).setText("3000");
        ((TextView) field(list, "MODE")).setText("1");
        // Values are saved by type. An emptied MAX_INTERVAL_IN_SECONDS removes the key and
        // SERVER_PORT is stored as an int. Changing MODE to 1 stops Beacon.
        a.findViewById(R.id.save).performClick();
        assertFalse(p.getBoolean("ALERT_BUTTON", true));
        assertEquals("Help", p.getString("BUTTON_1_TEXT", null));
        assertEquals(3000, p.getInt("SERVER_PORT", 0));
        assertFalse(p.contains("MAX_INTERVAL_IN_SECONDS"));
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertNotNull(TestSupport.nextStopped(Beacon.class));
        // Calling destroyListener stands in for Beacon's destruction, after which the Tracker for
        // the new mode starts.
        Locations.destroyListener.onDestroy();
        assertNotNull(TestSupport.nextStarted(Tracker.class));
        ((TextView) field(list, "MODE")).setText("2");
        a.findViewById(R.id.save).performClick();
        assertEquals(1, p.getInt("MODE", 0));
        // A new Main reflects the saved settings: the SOS view is hidden and button 1 is visible
        // with the title Help.
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        FloatingActionButton b1 = m.findViewById(R.id.button_1);
        assertEquals(View.GONE, m.findViewById(R.id.alert_button_view).getVisibility());
        assertEquals(View.VISIBLE, b1.getVisibility());
        assertEquals("Help", b1.getTitle());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        About a = Robolectric.buildActivity(About.class).setup().get();
        // The About text must begin with the app name and version line.
        assertTrue(texts(a, R.id.about_text).get(0).startsWith("Phone beacon, version 1.0\n"));
    }
}
