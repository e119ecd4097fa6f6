/*
 * Runs the real launcher flow once under Robolectric: it starts a tracking server and an events
 * server on free ports, points the preferences at them, grants the permissions and switches on the
 * GPS provider. Then it builds Main, accepts the agreement dialog, runs about a second of frames
 * while drawing the window, prints the shown texts and writes the last frame as a PNG. Both
 * servers are stopped in finally even when a step throws.
 */
package by.selvono.mayachok;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import by.selvono.mayachok.activities.Main;
import by.selvono.mayachok.services.Services;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.EventsServer;
import stubs.TrackingServer;

/**
 * The start command (`mvn -B test -Dtest=Launch`, left out of `mvn test`): App from the manifest, the stand-in servers on
 * this machine, the permissions granted, then the launcher activity Main with its agreement accepted as a user taps it.
 * Prints the main screen's visible texts and writes it to target/launch/Main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void launch() throws Exception {
        TrackingServer tracking = new TrackingServer(0);
        tracking.start();
        EventsServer events = new EventsServer(0);
        events.start();
        Application app = RuntimeEnvironment.getApplication();
        // The keys are used as spelled elsewhere in the app; both servers run on localhost at
        // their chosen ports.
        Services.get(app).preferences.edit()
                .putString("SERVER_ADRESS", "localhost").putInt("SERVER_PORT", tracking.port())
                .putString("EVENTS_SERVER", "http://localhost:" + events.port() + "/").apply();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.SEND_SMS, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // With GPS on, Locations.proper can accept fixes instead of logging a disabled provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The controller is closed by try-with-resources once the picture is written.
        try (ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup()) {
            Dialog agreement = ShadowDialog.getLatestDialog();
            // button1 is the positive button of the dialog, clicked as a user would.
            agreement.findViewById(android.R.id.button1).performClick();
            View decor = c.get().getWindow().getDecorView();
            // Sized from the decor after setup; the qualifiers give a 360 by 640 dp screen, 720 by
            // 1280 pixels at xhdpi.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // Sixty 16 ms steps advance the main looper about 960 ms; the 5 ms real sleep gives
            // background threads time to answer.
            for (int i = 0; i < 60; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                Thread.sleep(5);
                // Cleared before each draw so the bitmap holds only the latest frame.
                bitmap.eraseColor(0);
                decor.draw(new Canvas(bitmap));
            }
            printTexts(decor);
            // Relative path, resolved against the working directory of the test run.
            File out = new File("target/launch/Main.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("launch: Main -> " + out.getAbsolutePath());
        } finally {
            tracking.stop();
            events.stop();
        }
    }

    private static void printTexts(View view) {
        // A hidden view skips its whole subtree, so only visible texts are printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
