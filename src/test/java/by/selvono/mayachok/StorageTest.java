/*
 * Checks how locations and events are stored and how a location is written as a Wialon packet.
 * Stored values are read back through a new session over the same database, so they come from the
 * rows and not from the first session's cached objects. Locations also make a round trip through a
 * Parcel.
 */
package by.selvono.mayachok;

import static org.junit.Assert.*;

import android.os.Parcel;

import by.selvono.mayachok.objects.Coords;
import by.selvono.mayachok.objects.DaoMaster;
import by.selvono.mayachok.objects.DaoSession;
import by.selvono.mayachok.objects.Event;
import by.selvono.mayachok.objects.Location;
import by.selvono.mayachok.objects.LocationDao;
import by.selvono.mayachok.services.Services;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Lists every field in constructor order, so one assertEquals compares two locations field by
     * field.
     */
    private static List<Object> all(Location l) {
        return Arrays.asList(l.getId(), l.getTime(), l.getLatitude(), l.getLongitude(), l.getAltitude(), l.getSpeed(),
                l.getAccuracy(), l.getBearing(), l.getSatellitesInFix(), l.getSatellites(), l.getButton(), l.getSent());
    }

    private static Location location(double lat, double lon) {
        return new Location(null, 1577934245000L, lat, lon, 200.6, 10f, 5f, 90.4f, 7, 9, 2, false);
    }

    @Test
    public void eventKeepsItsLocationInANewSession() {
        DaoSession s = Services.get(TestSupport.phone()).session;
        Coords c = new Coords(null, "Lenina 1", 53.9, 27.56);
        s.getCoordsDao().insertOrReplace(c);
        Event e = new Event(7L, null, null, null, null, 0, null, false, null);
        e.setLocation(c);
        s.getEventDao().insertOrReplace(e);
        Coords loaded = new DaoMaster(s.getDatabase()).newSession().getEventDao().load(7L).getLocation();
        assertEquals("Lenina 1", loaded.getAddress());
        assertEquals(53.9, loaded.getLat(), 0);
        assertEquals(27.56, loaded.getLon(), 0);
    }

    @Test
    public void locationsRoundTripThroughTheDaoAndAParcel() {
        DaoSession s = Services.get(TestSupport.phone()).session;
        Location a = location(53.9, -27.25), b = location(1, 2);
        b.setSent(true);
        s.getLocationDao().insert(a);
        s.getLocationDao().insert(b);
        LocationDao dao = new DaoMaster(s.getDatabase()).newSession().getLocationDao();
        assertEquals(all(a), all(dao.load(a.getId())));
        // unique() passes only with a single match: b was marked sent, so a is the only unsent
        // row.
        assertEquals(a.getId(), dao.queryBuilder().where(LocationDao.Properties.Sent.eq(false)).unique().getId());
        // location(0, 0) was never inserted, so its id stays null and the parcel has to carry a
        // missing id as well.
        for (Location l : new Location[] {a, location(0, 0)}) {
            Parcel p = Parcel.obtain();
            l.writeToParcel(p, 0);
            // Reading would start where writing stopped, so the position goes back to the start
            // first.
            p.setDataPosition(0);
            assertEquals(all(l), all(Location.CREATOR.createFromParcel(p)));
            p.recycle();
        }
    }

    @Test
    public void locationIsAWialonDataPacket() {
        // Worked numbers: latitude 53.9 is 53 degrees 54 minutes, and longitude -27.25 is 27
        // degrees 15 minutes W. Speed 10 times 3.6 gives 36, bearing 90.4 gives 90 and altitude
        // 200.6 gives 201.
        assertEquals("#D#020120;030405;5354.0000;N;02715.0000;W;36;90;201;9;NA;NA;NA;;NA;"
                + "button:1:2,accuracy:2:5.0,sats_in_fix:1:7\r\n", location(53.9, -27.25).toString());
        assertEquals("#D#020120;030405;0530.0000;S;02715.0000;E;", location(-5.5, 27.25).toString().substring(0, 42));
        assertEquals("#D#020120;030405;NA;NA;NA;NA;36;", location(0, 0).toString().substring(0, 32));
    }
}
