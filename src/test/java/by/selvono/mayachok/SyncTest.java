/*
 * Drives the upload side of the app against local servers: a TrackingServer for location packets
 * and an Apache FtpServer for logs. setUp points the preferences at the tracking server, fixes the
 * IMEI and records every broadcast the locations transmitter sends. transmit() runs one
 * transmitter pass on the test thread and then idles the main looper so those broadcasts arrive.
 * The tests then check the packets received, the rows left, the counters in the preferences, the
 * status broadcasts, the alarm, the services started or stopped, and the Statistics screen.
 */
package by.selvono.mayachok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import by.selvono.mayachok.activities.Statistics;
import by.selvono.mayachok.objects.Location;
import by.selvono.mayachok.objects.LocationDao;
import by.selvono.mayachok.objects.Log;
import by.selvono.mayachok.objects.LogDao;
import by.selvono.mayachok.services.Beacon;
import by.selvono.mayachok.services.Locations;
import by.selvono.mayachok.services.LocationsTransmitter;
import by.selvono.mayachok.services.LogsTransmitter;
import by.selvono.mayachok.services.Services;
import by.selvono.mayachok.services.Tracker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Set as the device id in setUp; the server receives it as the login, so ps.get(0).imei must
     * match it, and it also names the uploaded log file.
     */
    private static final String IMEI = "356938035643809";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Copies of each LocationsTransmitter broadcast, in arrival order; status() searches them.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Built with port 0; the port actually used is read with port() only after start() in setUp.
     */
    private final TrackingServer server = new TrackingServer(0);
    private Application app;
    private SharedPreferences p;
    private LocationDao dao;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.phone();
        p = Services.get(app).preferences;
        dao = Services.get(app).session.getLocationDao();
        server.start();
        p.edit().putString("SERVER_ADRESS", "localhost").putInt("SERVER_PORT", server.port()).apply();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(new Intent(i));
            }
        }, new IntentFilter(LocationsTransmitter.class.getName()));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Time 0 is the epoch, which is why packets built from these rows begin with 010170;000000.
     */
    private void store(double latitude, double longitude, int button) {
        dao.insert(new Location(null, 0, latitude, longitude, 200, 10, 5, 90, 6, 9, button, false));
    }

    private void transmit(Intent i) {
        // onHandleIntent is called directly, so the whole pass runs on the test thread and is
        // finished when this returns.
        Robolectric.buildIntentService(LocationsTransmitter.class, i).create().get().onHandleIntent(i);
        // LocalBroadcastManager hands broadcasts to the main looper, so the receiver in setUp sees
        // them only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the last recorded broadcast whose STATUS equals s, or null when none does; a later
     * match replaces an earlier one.
     */
    private Intent status(String s) {
        Intent found = null;
        for (Intent i : got) {
            found = s.equals(i.getStringExtra(LocationsTransmitter.STATUS)) ? i : found;
        }
        return found;
    }

    // the syncer alarm re-arms itself and its transmitter sends every stored location
    @Test
    public void syncerAlarmSendsStoredLocationsAndRearms() throws Exception {
        store(53.9, 27.5667, 0);
        store(-34.6037, -58.3816, 4);
        p.edit().putInt("SYNC_INTERVAL_IN_SECONDS", 60).apply();
        // Fires the syncer PendingIntent as the alarm would; it has to ask for the transmitter and
        // arm the next alarm one interval ahead.
        Services.get(app).syncer.send();
        shadowOf(Looper.getMainLooper()).idle();
        ScheduledAlarm a = shadowOf(Services.get(app).alarmManager).getNextScheduledAlarm();
        assertEquals(Services.get(app).syncer, a.operation);
        // 60 seconds from SYNC_INTERVAL_IN_SECONDS is 60000 ms; the 2000 ms slack covers the time
        // the test itself takes.
        assertEquals(System.currentTimeMillis() + 60000, a.getTriggerAtMs(), 2000);
        transmit(TestSupport.nextStarted(LocationsTransmitter.class));
        List<TrackingServer.Packet> ps = server.packets();
        assertEquals(2, ps.size());
        assertEquals(IMEI, ps.get(0).imei);
        // Longitude 27.5667 gives 27 degrees and 0.5667 * 60 = 34.002 minutes, hence 02734.0020;
        // satellites 9 and sats_in_fix 6 come from store().
        assertEquals("#D#010170;000000;5354.0000;N;02734.0020;E;36;90;200;9;NA;NA;NA;;NA;"
                + "button:1:0,accuracy:2:5.0,sats_in_fix:1:6", ps.get(0).raw);
        assertEquals(-34.6037, ps.get(1).latitude, 1e-4);
        assertEquals(-58.3816, ps.get(1).longitude, 1e-4);
        assertEquals(0, dao.count());
        assertEquals(2, p.getInt("SENT_LOCATIONS_COUNTER", 0));
        assertEquals(2, status(LocationsTransmitter.SUCCESS).getIntExtra(LocationsTransmitter.DATA, 0));
        assertNotNull(status(LocationsTransmitter.IM_HERE));
    }

    // sync mode and minimum count hold sending back; a refused login, a stopped server and no phone-state
    // permission fail, rows kept
    @Test
    public void syncRulesAndFailuresKeepTheRows() throws Exception {
        store(53.9, 27.5667, 0);
        // A connected mobile network, so a pass under SYNC_MODE WI_FI has to skip sending.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        p.edit().putInt("SYNC_MODE", Preferences.SyncMode.WI_FI.ordinal()).apply();
        transmit(new Intent());
        p.edit().putInt("SYNC_MODE", Preferences.SyncMode.MOBILE.ordinal()).putInt("SYNC_MINIMUM_LOCATIONS", 2).apply();
        // Mobile is allowed now, but the one stored row is below SYNC_MINIMUM_LOCATIONS 2, so this
        // pass is held back too; got staying empty shows neither pass broadcast anything.
        transmit(new Intent());
        assertTrue(got.isEmpty());
        p.edit().putInt("SYNC_MINIMUM_LOCATIONS", 1).apply();
        // An empty device id makes the server refuse the login and answer #AL#0, which comes back
        // as the FAILURE data.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("");
        transmit(new Intent());
        assertEquals("responseMsg = #AL#0", status(LocationsTransmitter.FAILURE).getStringExtra(LocationsTransmitter.DATA));
        got.clear();
        server.stop();
        transmit(new Intent());
        assertTrue(status(LocationsTransmitter.FAILURE).getStringExtra(LocationsTransmitter.DATA).startsWith("exception"));
        // With READ_PHONE_STATE denied, the FAILURE data has to name that permission.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        got.clear();
        transmit(new Intent());
        assertTrue(status(LocationsTransmitter.FAILURE).getStringExtra(LocationsTransmitter.DATA).contains("READ_PHONE_STATE"));
        assertTrue(server.packets().isEmpty());
        assertEquals(1, dao.count());
        assertEquals(0, p.getInt("SENT_LOCATIONS_COUNTER", 0));
    }

    // the "#CONFIG#" answer is stored with its types and monitoring restarts
    @Test
    public void serverConfigIsStoredWithItsTypesAndRestartsMonitoring() throws Exception {
        ServiceController<Beacon> beacon = Robolectric.buildService(Beacon.class).create().startCommand(0, 1);
        store(53.9, 27.5667, 0);
        // SYNC_MINIMUM_LOCATIONS comes back as an int, BUTTON_1 as a boolean and BUTTON_1_TEXT as
        // a string, while the unknown NOPE is not stored.
        server.setConfig("{\"SYNC_MINIMUM_LOCATIONS\":3,\"BUTTON_1\":true,\"BUTTON_1_TEXT\":\"Help\",\"NOPE\":1}");
        transmit(new Intent());
        assertEquals(3, p.getInt("SYNC_MINIMUM_LOCATIONS", 1));
        assertTrue(p.getBoolean("BUTTON_1", false));
        assertEquals("Help", p.getString("BUTTON_1_TEXT", null));
        assertFalse(p.contains("NOPE"));
        // Restarting means stopping first; the new start is asked for only after destroy(), as the
        // next two lines check.
        assertEquals(Beacon.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        beacon.destroy();
        assertNotNull(TestSupport.nextStarted(Beacon.class));
        // a changed MODE stops the old mode's service; the new one's starts once that is destroyed
        p.edit().putInt("MODE", 1).putInt("SYNC_MINIMUM_LOCATIONS", 1).apply();
        Locations.starting.clear();
        ServiceController<Tracker> tracker = Robolectric.buildService(Tracker.class).create().startCommand(0, 1);
        store(53.9, 27.5667, 0);
        server.setConfig("{\"MODE\":0}");
        transmit(new Intent());
        assertEquals(0, p.getInt("MODE", 1));
        assertNotNull(TestSupport.nextStopped(Tracker.class));
        tracker.destroy();
        assertNotNull(TestSupport.nextStarted(Beacon.class));
    }

    // Statistics' "send now" shows the progress until the transmitter's success
    @Test
    public void sendNowShowsProgressUntilSuccess() throws Exception {
        store(53.9, 27.5667, 0);
        ActivityController<Statistics> c = Robolectric.buildActivity(Statistics.class).setup();
        c.get().findViewById(R.id.send_locations).performClick();
        // The progress dialog opened by the click; it has to close once the SUCCESS broadcast
        // arrives.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        transmit(TestSupport.nextStarted(LocationsTransmitter.class));
        assertFalse(d.isShowing());
        // After one sent location the screen shows 1 sent and 0 not sent, and a toast reports 1.
        assertEquals(app.getString(R.string.sent_locations, 1), ((TextView) c.get().findViewById(R.id.sent_locations)).getText().toString());
        assertEquals(app.getString(R.string.not_sent_locations, 0), ((TextView) c.get().findViewById(R.id.not_sent_locations)).getText().toString());
        assertEquals(app.getString(R.string.sent_successfully, 1), ShadowToast.getTextOfLatestToast());
    }

    // log rows only with LOGGING; the transmitter starts their FTP upload, which appends to the device's file
    @Test
    public void logsAreStoredWhenLoggingAndAppendedOverFtp() throws Exception {
        LogDao logs = Services.get(app).session.getLogDao();
        App.Companion.log(app, new Log("off"));
        assertEquals(0, logs.count());
        // The user's home is the temporary root and the uploaded file is expected in its logs
        // folder, so that folder has to exist first.
        File dir = new File(tmp.getRoot(), "logs");
        dir.mkdir();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // Port 0 takes a free port, which is read back from the listener when the preferences are
        // written.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("logs_user");
        user.setPassword("secret");
        user.setHomeDirectory(tmp.getRoot().getPath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer ftp = factory.createServer();
        ftp.start();
        try {
            p.edit().putBoolean("LOGGING", true).putString("FTP_SERVER", "localhost").putString("FTP_PASSWORD", "wrong")
                    .putInt("FTP_PORT", factory.getListener("default").getPort()).apply();
            App.Companion.log(app, new Log("first"));
            transmit(new Intent());
            // The locations pass is what asks for the log upload; its intent is reused for every
            // upload below.
            Intent i = TestSupport.nextStarted(LogsTransmitter.class);
            List<String> lines = new ArrayList<>();
            // Each row's toString is expected as one line of the file, in load order.
            logs.loadAll().forEach(l -> lines.add(l.toString()));
            File file = new File(dir, Build.MODEL + " (" + IMEI + ").txt");
            upload(i);
            // a refused login uploads nothing and keeps the rows
            assertEquals(lines.size(), logs.count());
            p.edit().putString("FTP_PASSWORD", "secret").apply();
            upload(i);
            assertEquals(lines, Files.readAllLines(file.toPath()));
            Log second = new Log("second");
            App.Companion.log(app, second);
            lines.add(second.toString());
            // The file now holds the earlier lines plus the new one, so the upload appends and
            // does not send already uploaded rows again; the rows are then deleted.
            upload(i);
            assertEquals(lines, Files.readAllLines(file.toPath()));
            assertEquals(0, logs.count());
        } finally {
            ftp.stop();
        }
    }

    private void upload(Intent i) throws InterruptedException {
        // startCommand hands the intent to the IntentService's worker thread, so the work is not
        // finished when this returns.
        LogsTransmitter s = Robolectric.buildIntentService(LogsTransmitter.class, i).create().startCommand(0, 1).get();
        // Waits, idling the main looper, until the service stops itself, which ends its handling
        // of the intent.
        TestSupport.idleUntil(() -> shadowOf(s).isStoppedBySelf());
    }
}
