/*
 * Exercises the event list and the event editor against a local EventsServer and a shadowed
 * Geocoder that always answers with one configurable address. Each test gets a fresh app, a server
 * on a free port and prefs pointing at it, plus an address at 53.9, 27.5. seed saves events
 * through Server and waits for its callback, while the view helpers gather texts, tap maps, check
 * arrow tint and drive the date and time dialogs. Tests cover paging by day, adding, validation
 * refusals, editing and deleting, read-only answered events, time ordering and place lookup.
 */
package by.selvono.mayachok;

import static by.selvono.mayachok.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Address;
import android.location.Geocoder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import by.selvono.mayachok.activities.Event;
import by.selvono.mayachok.activities.Events;
import by.selvono.mayachok.networking.Server;
import by.selvono.mayachok.objects.Coords;
import by.selvono.mayachok.objects.EventDao;
import by.selvono.mayachok.services.Services;

import com.google.gson.JsonObject;

import java.net.ServerSocket;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.EventsServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EventsTest.Geo.class)
public class EventsTest {
    private static Application app;
    private EventsServer server;
    private EventDao dao;

    /**
     * Reverse lookup returns the found address or nothing when it is null; forward lookup expects
     * it to be set, since List.of rejects a null element.
     */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * Static so tests can change what the shadow returns mid-test; reset in start.
         */
        static Address found;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            return found == null ? List.of() : List.of(found);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return List.of(found);
        }
    }

    @Before
    public void start() throws Exception {
        app = TestSupport.phone();
        // Port 0 lets the server pick a free port, read back by port().
        server = new EventsServer(0);
        server.start();
        url(server.port());
        dao = Services.get(app).session.getEventDao();
        Geo.found = new Address(Locale.US);
        Geo.found.setAddressLine(0, "Lenina 1");
        Geo.found.setLatitude(53.9);
        Geo.found.setLongitude(27.5);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static void url(int port) {
        // imei1 matches the imei on seeded events and the key used with server.events.
        Services.get(app).preferences.edit().putString("IMEI", "imei1")
                .putString("EVENTS_SERVER", "http://localhost:" + port + "/").apply();
    }

    private static void idle() {
        TestSupport.idle(Duration.ofMillis(100));
    }

    /**
     * day is an offset from today and time the start, e.g. day 1 and 09:00:00 give tomorrow's date
     * plus T09:00:00, ending at 23:00 the same day; returns the id the save put on the event.
     */
    private long seed(String summary, int day, String time, int status) throws Exception {
        by.selvono.mayachok.objects.Event e = new by.selvono.mayachok.objects.Event();
        e.setSummary(summary);
        e.setImei("imei1");
        e.setStatus(status);
        String d = LocalDate.now().plusDays(day) + "T";
        e.setBeginOfPeriod(d + time);
        e.setEndOfPeriod(d + "23:00:00");
        e.setLocation(new Coords(null, "Old 5", 1, 2));
        // Starts non-null so the wait holds until the callback reports a null error; an error
        // string never satisfies it.
        String[] r = {""};
        Server.get(app).saveEvent(e, err -> r[0] = err, app);
        idleUntil(() -> r[0] == null);
        return e.getId();
    }

    private static String texts(View v) {
        // Texts are joined with a pipe in depth-first order, so a regex can check which row comes
        // first.
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    private static void tap(View v) {
        // A lone ACTION_UP at (0, 0) with zero times, enough to make the maps react to a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static boolean lit(Events a, int id, boolean on) {
        // The arrow is on when tinted colorPrimaryDark and off when tinted transparentGray, both
        // with SRC_IN.
        int color = a.getColor(on ? R.color.colorPrimaryDark : R.color.transparentGray);
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
                .equals(((ImageView) a.findViewById(id)).getColorFilter());
    }

    private static Events events() {
        // setup runs the activity up to resumed; the idle lets its asynchronous loading finish.
        Events a = Robolectric.buildActivity(Events.class).setup().get();
        idle();
        return a;
    }

    private static ViewPager pager(Events a) {
        return a.findViewById(R.id.events);
    }

    private static Event open(Intent i) {
        Event e = Robolectric.buildActivity(Event.class, i).setup().get();
        idle();
        return e;
    }

    private static Event open(long id) {
        return open(new Intent(app, Event.class).putExtra(Event.EVENT, id));
    }

    private static void type(Event e, int field, String text) {
        ((TextView) e.findViewById(field)).setText(text);
    }

    private static void finish(Event e, int button) throws InterruptedException {
        e.findViewById(button).performClick();
        // Waits until the activity calls finish after the button's request completes.
        idleUntil(e::isFinishing);
    }

    private static void pick(Event e, int field, int hour) {
        // The first click opens an AlertDialog that is confirmed unchanged; only then is the time
        // dialog shown and set to hour:00.
        e.findViewById(field).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        t.updateTime(hour, 0);
        t.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void serverEventsShowByDay() throws Exception {
        // Late is seeded before Early on purpose, so the list must sort by start time.
        seed("Late", 1, "15:00:00", 0);
        seed("Early", 1, "09:00:00", 1);
        seed("Next", 2, "10:00:00", 0);
        // Local rows are cleared so the three rows counted next can only come from the server
        // fetch.
        dao.deleteAll();
        Server.get(app).getEvents(err -> { }, null, app);
        idleUntil(() -> dao.count() == 3);

        Events a = events();
        ViewPager pager = pager(a);
        // Two distinct days give two pages.
        assertEquals(2, pager.getAdapter().getCount());
        String first = texts(pager.getChildAt(0));
        assertTrue(first, first.matches("(?s).*Early.*Late.*"));
        assertTrue(texts(pager.getChildAt(1)).contains("Next"));
        // a row recycled from an answered event shows no status icon for an open one
        ListView list = pager.getChildAt(0).findViewById(R.id.events);
        // Row 0 is Early with status 1 and row 1 is Late with status 0.
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertNull(((ImageView) row.findViewById(R.id.status)).getDrawable());
        // On the first page only the right arrow is lit; after paging right only the left one is.
        assertTrue(pager.getCurrentItem() == 0 && lit(a, R.id.left, false) && lit(a, R.id.right, true));
        a.findViewById(R.id.right).performClick();
        assertTrue(pager.getCurrentItem() == 1 && lit(a, R.id.left, true) && lit(a, R.id.right, false));
    }

    @Test
    public void newEventFromMapTapIsSaved() throws Exception {
        Events a = events();
        // The add button opens the editor for a result, whose intent is replayed here.
        a.findViewById(R.id.add).performClick();
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        Event e = open(i);
        // The map tap takes its place from the shadowed geocoder, so the saved location carries
        // 53.9.
        tap(e.findViewById(R.id.map));
        type(e, R.id.summary, "Meet");
        type(e, R.id.description, "Talk");
        finish(e, R.id.save);
        assertEquals(Event.ADD_EVENT_RESULT_CODE, shadowOf(e).getResultCode());
        JsonObject s = server.events("imei1").get(0);
        assertTrue(s.get("summary").getAsString().equals("Meet") && s.get("location").toString().contains("53.9"));
        // The address line comes from the reverse lookup and is stored locally, not only on the
        // server.
        assertEquals("Lenina 1", dao.load(s.get("id").getAsLong()).getLocation().getAddress());
        // Handing the result back to the list must reload it with the new event's day.
        shadowOf(a).receiveResult(i, Event.ADD_EVENT_RESULT_CODE, null);
        assertEquals(1, pager(a).getAdapter().getCount());
    }

    @Test
    public void saveRefusalsKeepTheScreen() throws Exception {
        // Binding and closing a socket yields a port where every connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        url(closed.getLocalPort());
        Event e = open(0);
        View save = e.findViewById(R.id.save);
        int[] errors = {R.string.summary_error, R.string.address_error, R.string.description_error};
        // Each click shows the error for the first empty field in the order summary, address,
        // description, and the next field is filled before the next click.
        for (int n = 0; n < 3; n++) {
            save.performClick();
            assertEquals(e.getString(errors[n]), ShadowToast.getTextOfLatestToast());
            assertTrue(save.isEnabled());
            type(e, new int[]{R.id.summary, R.id.address, R.id.description}[n], "x");
        }
        save.performClick();
        // With all fields set the request starts and save is disabled until it fails.
        assertFalse(save.isEnabled());
        idleUntil(save::isEnabled);
        // After the failure the toast is no longer the description error and the editor stays
        // open.
        assertFalse(e.getString(errors[2]).equals(ShadowToast.getTextOfLatestToast()) || e.isFinishing());
    }

    @Test
    public void listedEventIsEditedThenDeleted() throws Exception {
        long id = seed("Old", 1, "10:00:00", 0);
        Events a = events();
        ListView list = pager(a).getChildAt(0).findViewById(R.id.events);
        // Opening the listed row must load its stored address.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Event e = open(shadowOf(a).getNextStartedActivityForResult().intent);
        assertEquals("Old 5", e.address.getText().toString());
        type(e, R.id.summary, "New");
        type(e, R.id.description, "d");
        finish(e, R.id.save);
        List<JsonObject> kept = server.events("imei1");
        // The edit must update the same server event, not add a second one.
        assertTrue(kept.size() == 1 && kept.get(0).get("summary").getAsString().equals("New"));

        e = open(id);
        finish(e, R.id.delete);
        assertEquals(Event.DELETE_EVENT_RESULT_CODE, shadowOf(e).getResultCode());
        // Deleting marks the row deleted both locally and on the server instead of removing it.
        assertTrue(dao.load(id).getDeleted() && server.events("imei1").get(0).get("deleted").getAsBoolean());
        // Deleted events no longer produce a page.
        assertEquals(0, pager(events()).getAdapter().getCount());
    }

    @Test
    public void answeredEventOpensReadOnly() throws Exception {
        // Status 2 opens with fields disabled and both action buttons hidden.
        Event e = open(seed("Done", 1, "10:00:00", 2));
        assertFalse(e.findViewById(R.id.summary).isEnabled() || e.address.isEnabled()
                || e.findViewById(R.id.save).isShown() || e.findViewById(R.id.delete).isShown());
        tap(e.findViewById(R.id.map));
        // A map tap must not change the place of a read-only event.
        assertEquals("Old 5", e.address.getText().toString());
    }

    @Test
    public void pickersKeepEndAfterStart() throws Exception {
        Event e = open(seed("Plan", 1, "10:00:00", 0));
        // An end of 9:00 before the 10:00 start is refused with a warning and the 23:00 end kept.
        pick(e, R.id.end, 9);
        assertEquals(e.getString(R.string.picker_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(e.event.getEndOfPeriod().endsWith("T23:00:00"));
        pick(e, R.id.start, 12);
        // Moving the start to 12:00 sets the end to 14:00, two hours after the new start.
        assertTrue(e.event.getEndOfPeriod().endsWith("T14:00:00"));
        pick(e, R.id.end, 16);
        assertTrue(e.event.getEndOfPeriod().endsWith("T16:00:00"));
    }

    @Test
    public void suggestionAndFullscreenMapSetPlace() throws Exception {
        Event e = open(0);
        PlaceAutocompleteAdapter ad = (PlaceAutocompleteAdapter) e.address.getAdapter();
        // The filter runs the forward lookup, so the suggestion is the shadowed address.
        ad.getFilter().filter("Lenina");
        idleUntil(() -> ad.getCount() > 0);
        e.address.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idleUntil(() -> e.event.location.getLat() == 53.9);

        // Opens the full-screen map, which has its own tap handling.
        e.findViewById(R.id.fullscreen).performClick();
        idle();
        // A new address line lets the assertion tell the full-screen tap's lookup apart from the
        // earlier one.
        Geo.found.setAddressLine(0, "Pushkina 2");
        tap(e.findViewById(R.id.fullscreen_map));
        assertEquals("Pushkina 2", e.address.getText().toString());
        // a spot with no address, on either map, leaves the place as it was
        Geo.found = null;
        tap(e.findViewById(R.id.fullscreen_map));
        tap(e.findViewById(R.id.map));
        assertEquals("Pushkina 2", e.event.location.getAddress());
    }
}
