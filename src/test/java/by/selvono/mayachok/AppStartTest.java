/*
 * Checks what app start leaves behind: a seven-day schedule that a second fill does not grow,
 * bundled fonts that differ from the default typeface, and a screen-on broadcast that starts the
 * Beacon service in the default mode.
 */
package by.selvono.mayachok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;

import by.selvono.mayachok.objects.ScheduleItem;
import by.selvono.mayachok.services.Beacon;
import by.selvono.mayachok.services.Locations;
import by.selvono.mayachok.services.Services;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startFillsTheWeekOnceAndLoadsTheFonts() {
        Application app = TestSupport.phone();
        List<ScheduleItem> week = Services.get(app).session.getScheduleItemDao().loadAll();
        assertEquals(7, week.size());
        assertEquals(2, week.get(0).n);
        assertEquals(1, week.get(6).n);
        assertTrue(week.get(4).enabled);
        assertTrue(!week.get(5).enabled);

        // A second fill must keep exactly seven rows, not add another week.
        ScheduleItem.fill(app);
        assertEquals(7, Services.get(app).session.getScheduleItemDao().count());

        Typeface sans = TypefaceKt.font(app, Font.SANS_REGULAR);
        Typeface serif = TypefaceKt.font(app, Font.SERIF_REGULAR);
        assertNotNull(sans);
        assertNotNull(serif);
        // The loaded sans font must not fall back to the platform default.
        assertNotEquals(Typeface.DEFAULT, sans);
    }

    @Test
    public void runtimeBroadcastStartsMonitoringByMode() {
        Application app = TestSupport.phone();
        // A short idle lets the broadcast reach its receiver and the start request be recorded
        // both in Locations.starting and as the next started service.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestSupport.idle(java.time.Duration.ofMillis(10));
        assertTrue(Locations.starting.contains(Beacon.class));
        assertNotNull(TestSupport.nextStarted(Beacon.class));
    }
}
