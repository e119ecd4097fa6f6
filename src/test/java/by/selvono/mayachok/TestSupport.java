package by.selvono.mayachok;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import by.selvono.mayachok.services.Locations;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the state a phone gives the app (permissions, GPS on), a clean start of the static
 * monitoring state, and waiting for work on background threads.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Permissions granted, GPS on, no service marked starting or started (static state outlives a test).
     */
    public static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.SEND_SMS, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Locations.starting.clear();
        Locations.started.clear();
        Locations.destroyListener = null;
        return app;
    }

    /**
     * Runs the main looper until the condition holds (background threads post their results to it), at most 10 s.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The next service the app asked to start, skipping others; null when none.
     */
    public static Intent nextStarted(Class<?> service) {
        return next(service, shadowOf(RuntimeEnvironment.getApplication())::getNextStartedService);
    }

    /**
     * The next service the app asked to stop, skipping others; null when none.
     */
    public static Intent nextStopped(Class<?> service) {
        return next(service, shadowOf(RuntimeEnvironment.getApplication())::getNextStoppedService);
    }

    private static Intent next(Class<?> service, Supplier<Intent> next) {
        Intent intent;
        while ((intent = next.get()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
