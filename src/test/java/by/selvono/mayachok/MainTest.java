/*
 * Tests the Main activity under Robolectric. Each test writes preferences, builds Main through
 * main(agreed), then checks dialogs, started or stopped services, preference changes and view
 * state. The click, text, opened, run and touch helpers wrap Robolectric shadows, so the tests
 * read as user actions. Locations.starting is static and survives from one Main instance to the
 * next, so tests clear it before checking that nothing started. main() must write
 * AGREEMENT_ACCEPTED before the activity is built, because the first-run flow depends on that
 * flag.
 */
package by.selvono.mayachok;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import by.selvono.mayachok.activities.*;
import by.selvono.mayachok.dialogs.Agreement;
import by.selvono.mayachok.services.*;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.mikepenz.materialdrawer.Drawer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.EventsServer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Application app;
    private SharedPreferences p;

    @Before
    public void setUp() {
        app = TestSupport.phone();
        // This is the preferences object the app's Services holds, so edits made here are what
        // Main reads during setup.
        p = Services.get(app).preferences;
        // Replaces the events server with a local address for every test. Only
        // initShowsImeiStartsBeaconAndFetchesFromServer overrides it, with the port of a running
        // EventsServer.
        p.edit().putString("EVENTS_SERVER", "http://localhost:1/").apply();
    }

    /**
     * The flag is written before setup(), which runs the create, start and resume steps. If it
     * were set afterwards, Main would already have decided whether to show the agreement dialog.
     */
    private Main main(boolean agreed) {
        p.edit().putBoolean("AGREEMENT_ACCEPTED", agreed).apply();
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /**
     * Idles the main looper after the click, so work the dialog posts (dismissal, a permission
     * request, a finish) has run before the caller asserts.
     */
    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the standard message view of an AlertDialog, which is where Main's rationale and alert
     * texts are shown.
     */
    private static String text(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Drains every queued started-activity intent and returns the class name of the last one, or
     * null if none was queued. Because it empties the queue, a second call returns null unless
     * something new was opened.
     */
    private static String opened(Main m) {
        String last = null;
        for (Intent i; (i = shadowOf(m).getNextStartedActivity()) != null; ) {
            last = i.getComponent() == null ? null : i.getComponent().getClassName();
        }
        return last;
    }

    /**
     * Builds the service from the intent Main actually sent, taken from TestSupport.nextStarted,
     * so any extras Main passed reach onStartCommand (flags 0, startId 1).
     */
    private static <T extends Service> ServiceController<T> run(Class<T> c) {
        return Robolectric.buildService(c, TestSupport.nextStarted(c)).create().startCommand(0, 1);
    }

    /**
     * The event has time 0 and coordinates (0,0). Only the action matters to the views under test.
     */
    private static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void firstRunAsksPermissionsThenAgreement() {
        // With SEND_SMS denied and a rationale required, Main shows the send_sms rationale first.
        // It requests the permission only after the positive button, and the agreement fragment is
        // not yet added.
        String sms = Manifest.permission.SEND_SMS;
        shadowOf(app).denyPermissions(sms);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(sms, true);
        Main m = main(false);
        assertEquals(m.getString(R.string.send_sms), text(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(m).getLastRequestedPermission());
        click(ShadowDialog.getLatestDialog(), android.R.id.button1);
        assertEquals(sms, shadowOf(m).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(m.getSupportFragmentManager().findFragmentByTag(Agreement.class.getName()));

        // Once the permission is granted, the latest dialog of a new Main is the agreement.
        // Declining finishes the activity, leaves the flag false and starts no location service.
        shadowOf(app).grantPermissions(sms);
        m = main(false);
        Dialog declined = ShadowDialog.getLatestDialog();
        click(declined, android.R.id.button2);
        assertTrue(m.isFinishing());
        assertFalse(p.getBoolean("AGREEMENT_ACCEPTED", true));
        assertTrue(Locations.starting.isEmpty());
        // A further launch builds a new agreement dialog rather than reusing the declined one.
        // Accepting it stores the flag and starts Beacon.
        main(false);
        assertNotSame(declined, ShadowDialog.getLatestDialog());
        click(ShadowDialog.getLatestDialog(), android.R.id.button1);
        assertTrue(p.getBoolean("AGREEMENT_ACCEPTED", false));
        assertNotNull(TestSupport.nextStarted(Beacon.class));
    }

    @Test
    public void initShowsImeiStartsBeaconAndFetchesFromServer() throws Exception {
        EventsServer s = new EventsServer(0);
        s.start();
        try {
            String url = "http://localhost:" + s.port() + "/", imei = "356938035643809";
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
            // Posts one event for this IMEI straight to the stub server, so that the fetch Main
            // runs at init has exactly one event to download.
            HttpURLConnection c = (HttpURLConnection) new URL(url + "events").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(("{\"summary\":\"Visit\",\"imei\":\"" + imei + "\"}").getBytes());
            c.getResponseCode();
            // The server-side settings for this IMEI turn ALERT_BUTTON off. The wait below
            // confirms that Main copied them into the local preferences.
            JsonObject config = new JsonObject();
            config.addProperty("ALERT_BUTTON", false);
            s.setSettings(imei, config);
            // An unregistered PUSH_TOKEN of t1 is stored, so init is expected to send t1 to the
            // server.
            p.edit().putString("EVENTS_SERVER", url).putString("IMEI", imei).putString("PUSH_TOKEN", "t1").apply();

            Main m = main(true);
            assertEquals(imei, p.getString("IMEI", null));
            assertEquals(m.getString(R.string.imei, imei), ((TextView) m.findViewById(R.id.imei)).getText().toString());
            assertNotNull(TestSupport.nextStarted(Beacon.class));
            var events = Services.get(app).session.getEventDao();
            // The fetch, the settings update and the token registration finish asynchronously. So
            // the test idles until all three conditions hold instead of asserting once.
            TestSupport.idleUntil(() -> events.count() == 1 && !p.getBoolean("ALERT_BUTTON", true)
                    && p.getBoolean("PUSH_TOKEN_REGISTERED", false));
            assertEquals("t1", s.token(imei));
            assertEquals("Visit", events.loadAll().get(0).getSummary());
            // a new token, handed by firebase-iid's starter of the messaging service as the host does, goes with the next init
            com.google.firebase.iid.zzaw.zza().zza(app, new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t2"));
            // Runs the messaging service with the intent that the previous call started. The waits
            // then show that it stores t2 and clears PUSH_TOKEN_REGISTERED, so the next Main
            // registers t2.
            run(Messaging.class);
            TestSupport.idleUntil(() -> "t2".equals(p.getString("PUSH_TOKEN", null)));
            assertFalse(p.getBoolean("PUSH_TOKEN_REGISTERED", true));
            main(true);
            TestSupport.idleUntil(() -> p.getBoolean("PUSH_TOKEN_REGISTERED", false));
            assertEquals("t2", s.token(imei));
        } finally {
            s.stop();
        }
    }

    @Test
    public void initStartsModeServiceOnlyWhenAllowed() {
        // MODE holds the ordinal of Preferences.Mode, and TRACKER makes init start the Tracker
        // service.
        p.edit().putInt("MODE", Preferences.Mode.TRACKER.ordinal()).apply();
        main(true);
        assertNotNull(TestSupport.nextStarted(Tracker.class));
        Locations.starting.clear();

        // With monitoring turned off, init starts nothing.
        p.edit().putBoolean("TURN_OFF_MONITORING", true).apply();
        main(true);
        assertTrue(Locations.starting.isEmpty());

        // With the schedule enabled but every day disabled, the current time falls outside the
        // schedule and nothing starts.
        p.edit().putBoolean("TURN_OFF_MONITORING", false).putBoolean("SCHEDULE_ENABLED", true).apply();
        var week = Services.get(app).session.getScheduleItemDao();
        for (var i : week.loadAll()) {
            i.enabled = false;
            week.update(i);
        }
        main(true);
        assertTrue(Locations.starting.isEmpty());

        // With the schedule off, the installed Google Play services version decides the outcome.
        // With versionName 12.8.74 Main shows a dialog and starts nothing; reinstalled as 14.3.67,
        // Tracker starts.
        p.edit().putBoolean("SCHEDULE_ENABLED", false).apply();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionName = "12.8.74";
        shadowOf(app.getPackageManager()).installPackage(gms);
        main(true);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(Locations.starting.isEmpty());
        gms.versionName = "14.3.67";
        shadowOf(app.getPackageManager()).installPackage(gms);
        main(true);
        assertNotNull(TestSupport.nextStarted(Tracker.class));
        Locations.starting.clear();

        // With the GPS provider disabled, Main shows the gps_alert dialog instead of starting any
        // service.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Main m = main(true);
        assertEquals(m.getString(R.string.gps_alert), text(ShadowDialog.getLatestDialog()));
        assertTrue(Locations.starting.isEmpty());
        assertNull(TestSupport.nextStarted(Tracker.class));
    }

    @Test
    public void monitoringButtonsTurnOffOnAndSwitchMode() {
        // Both preferences are set so that the on/off and mode buttons are present on the screen.
        p.edit().putBoolean("TURN_OFF_MONITORING_BUTTON", true).putBoolean("SWITCH_MODE_BUTTON", true).apply();
        Main m = main(true);
        FloatingActionButton onOff = m.findViewById(R.id.monitoring_on_off);
        // A running Beacon gives the off click something to stop. Its controller is destroyed by
        // hand, because Robolectric only records the stop request.
        ServiceController<Beacon> b = run(Beacon.class);
        onOff.performClick();
        assertTrue(p.getBoolean("TURN_OFF_MONITORING", false));
        assertEquals(Beacon.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        b.destroy();
        // The title is checked after the service is destroyed. The next click turns monitoring
        // back on.
        assertEquals(m.getString(R.string.on_monitoring), onOff.getTitle());
        onOff.performClick();
        assertFalse(p.getBoolean("TURN_OFF_MONITORING", true));

        // Switching the mode stores TRACKER at once, but Tracker starts only after the running
        // Beacon is destroyed. The old service must end before the new mode's service is launched.
        b = run(Beacon.class);
        m.findViewById(R.id.mode).performClick();
        assertEquals(Preferences.Mode.TRACKER.ordinal(), p.getInt("MODE", 0));
        assertNull(TestSupport.nextStarted(Tracker.class));
        b.destroy();
        assertNotNull(TestSupport.nextStarted(Tracker.class));
    }

    @Test
    public void imHereStartsOnceBeaconAndToastsReply() {
        Main m = main(true);
        // The button starts OnceBeacon. Its broadcast's SUCCESS extra selects the toast: true
        // gives im_here_received, false gives im_here_unsuccessful.
        for (boolean ok : new boolean[] {true, false}) {
            Locations.starting.clear();
            m.findViewById(R.id.beacon_once).performClick();
            assertNotNull(TestSupport.nextStarted(OnceBeacon.class));
            Services.get(app).broadcastManager.sendBroadcast(new Intent(OnceBeacon.class.getName()).putExtra("SUCCESS", ok));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowToast.showedToast(m.getString(ok ? R.string.im_here_received : R.string.im_here_unsuccessful)));
        }
    }

    @Test
    public void sosStartsRedAlertAfterThreeSecondHold() {
        View sos = main(true).findViewById(R.id.alert_button_view);
        // Releasing after 2.9 s, by either ACTION_UP or ACTION_CANCEL, cancels the hold. Even a
        // further 5 s of idling then starts no RedAlert.
        for (int end : new int[] {MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL}) {
            touch(sos, MotionEvent.ACTION_DOWN);
            TestSupport.idle(Duration.ofMillis(2900));
            touch(sos, end);
            TestSupport.idle(Duration.ofSeconds(5));
            assertNull(TestSupport.nextStarted(RedAlert.class));
        }
        // A hold of the full 3 s starts RedAlert without any release.
        touch(sos, MotionEvent.ACTION_DOWN);
        TestSupport.idle(Duration.ofSeconds(3));
        assertNotNull(TestSupport.nextStarted(RedAlert.class));

        // With ALERT_BUTTON false, a new Main hides the SOS view entirely.
        p.edit().putBoolean("ALERT_BUTTON", false).apply();
        assertEquals(View.GONE, main(true).findViewById(R.id.alert_button_view).getVisibility());
    }

    @Test
    public void extraButtonsShowTextsAndStartAlerts() {
        // The BUTTON_n flags show the extra buttons, and the BUTTON_n_TEXT values become their
        // titles.
        p.edit().putBoolean("BUTTON_1", true).putString("BUTTON_1_TEXT", "Help")
                .putBoolean("BUTTON_2", true).putString("BUTTON_2_TEXT", "Late").apply();
        Main m = main(true);
        FloatingActionButton one = m.findViewById(R.id.button_1), two = m.findViewById(R.id.button_2);
        assertEquals("Help", one.getTitle());
        assertEquals("Late", two.getTitle());
        one.performClick();
        two.performClick();
        assertNotNull(TestSupport.nextStarted(Button1Alert.class));
        assertNotNull(TestSupport.nextStarted(Button2Alert.class));

        // Clearing BUTTON_2 hides only that button on the next launch.
        p.edit().putBoolean("BUTTON_2", false).apply();
        assertEquals(View.GONE, main(true).findViewById(R.id.button_2).getVisibility());
    }

    @Test
    public void drawerOpensScreensSomeBehindPassword() throws Exception {
        Main m = main(true);
        // The drawer field is private, so it is read through reflection in order to select
        // positions directly.
        var field = Main.class.getDeclaredField("drawer");
        field.setAccessible(true);
        Drawer drawer = (Drawer) field.get(m);
        // Drains anything opened during setup, so that the first opened() in the loop sees only
        // the drawer's activity.
        opened(m);
        // Indexed by drawer position. Position 2 is never selected here, so its entry is null.
        Class<?>[] screens = {Statistics.class, Events.class, null, Settings.class, Schedule.class, About.class};
        // Positions 0, 1 and 5 open their screen immediately.
        for (int i : new int[] {0, 1, 5}) {
            drawer.setSelectionAtPosition(i, true);
            assertEquals(screens[i].getName(), opened(m));
        }
        // Positions 3 and 4 ask for a password first. A wrong password opens nothing and clears
        // the field. After reselecting, the same dialog object is reused, and the password the
        // test types opens the screen.
        for (int i : new int[] {3, 4}) {
            drawer.setSelectionAtPosition(i, true);
            Dialog d = ShadowDialog.getLatestDialog();
            EditText password = d.findViewById(R.id.password_field);
            password.setText("wrong");
            click(d, android.R.id.button1);
            assertNull(opened(m));
            assertEquals("", password.getText().toString());
            drawer.setSelectionAtPosition(i, true);
            password.setText("crystal");
            click(d, android.R.id.button1);
            assertEquals(screens[i].getName(), opened(m));
        }
    }
}
