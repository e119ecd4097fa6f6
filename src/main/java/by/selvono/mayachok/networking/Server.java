/*
 * Sends the device's requests to the events server and applies the replies to the local database
 * and preferences. Every public call queues a task on one static single-thread executor, so
 * requests run in order, one at a time. request builds the URL from the EVENTS_SERVER preference
 * and reads the JSON reply with Gson. run turns a task's returned text, or the exception it
 * throws, into the error passed to the callback on the main thread. Events that are received or
 * saved are written through the DaoSession from Services, with their Coords written first by
 * store.
 */
package by.selvono.mayachok.networking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import by.selvono.mayachok.Preferences;
import by.selvono.mayachok.objects.Coords;
import by.selvono.mayachok.objects.DaoSession;
import by.selvono.mayachok.objects.Event;
import by.selvono.mayachok.objects.Settings;
import by.selvono.mayachok.objects.ShortResponse;
import by.selvono.mayachok.objects.Sync;
import by.selvono.mayachok.services.Services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * JSON over HTTP client of the events server, whose address is the EVENTS_SERVER preference.
 * Requests run one at a time on a background thread; callbacks come on the main thread with
 * null on success, else the error text.
 */
public class Server {
    private static final String TAG = Server.class.getSimpleName();

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * The executor is static and shared by every instance, so a slow request delays each one
     * queued after it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static Server instance;

    private final Context context;
    /**
     * Callbacks and applyConfig are posted here so that they run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onComplete(String error);
    }

    private Server(Context context) {
        this.context = context;
    }

    /**
     * One instance per Application object, like Services.
     */
    public static synchronized Server get(Context context) {
        // Keeping the application context means the singleton never holds an activity that was
        // passed in.
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new Server(application);
        }
        return instance;
    }

    public void savePushToken(String token, Callback callback) {
        JsonObject body = new JsonObject();
        // The device key is the IMEI preference, which is empty if it has never been stored.
        body.addProperty("imei", imei());
        body.addProperty("token", token);
        run(() -> error(request("push-token", body, ShortResponse.class)), callback);
    }

    /**
     * The received events replace the stored ones, each stored with its Coords.
     */
    public void getEvents(Callback callback, String guid, Context context) {
        run(() -> {
            // For example, imei 123 and guid null give "sync?imei=123". Both values are
            // URL-encoded.
            String path = "sync?imei=" + encode(imei()) + (guid != null ? "&guid=" + encode(guid) : "");
            Sync sync = request(path, null, Sync.class);
            DaoSession session = Services.get(context).session;
            // The delete and re-insert happen in one transaction. An exception part way through
            // leaves the old rows in place and reaches the callback as its error text.
            session.runInTx(() -> {
                session.getEventDao().deleteAll();
                session.getCoordsDao().deleteAll();
                if (sync.data != null) {
                    for (Settings settings : sync.data) {
                        if (settings.events != null) {
                            for (Event event : settings.events) {
                                store(session, event);
                            }
                        }
                    }
                }
            });
            return null;
        }, callback);
    }

    /**
     * A non-empty settings object is applied with Preferences.applyConfig on the main thread.
     */
    public void getSettings(Context context) {
        // Unlike the other calls, this one takes no callback, so failures are only logged.
        EXECUTOR.execute(() -> {
            try {
                JsonObject settings = request("settings?imei=" + encode(imei()), null, JsonObject.class);
                // An empty object changes nothing and does not restart monitoring.
                if (settings.size() > 0) {
                    // applyConfig restarts monitoring, so it runs on the main thread rather than
                    // on the executor.
                    handler.post(() -> Preferences.applyConfig(context.getApplicationContext(), settings));
                }
            } catch (Exception e) {
                Log.e(TAG, "getSettings: ", e);
            }
        });
    }

    /**
     * On success the event is stored under the id the server gives back.
     */
    public void saveEvent(Event event, Callback callback, Context context) {
        run(() -> {
            ShortResponse response = request("events", event, ShortResponse.class);
            String error = error(response);
            if (error == null) {
                // The id comes back as text in data. A value that is not a number throws, which
                // run reports as the error, and nothing is stored.
                event.setId(Long.valueOf(response.data));
                store(Services.get(context).session, event);
            }
            return error;
        }, callback);
    }

    /**
     * On success the stored event is marked deleted.
     */
    public void deleteEvent(Event event, Callback callback, Context context) {
        // The body is built on the calling thread, using the id the event has at that moment.
        JsonObject body = new JsonObject();
        body.addProperty("id", event.getId());
        run(() -> {
            String error = error(request("events/delete", body, ShortResponse.class));
            if (error == null) {
                // The row is kept and only marked deleted, not removed.
                event.setDeleted(true);
                Services.get(context).session.getEventDao().update(event);
            }
            return error;
        }, callback);
    }

    private static void store(DaoSession session, Event event) {
        Coords coords = event.location;
        if (coords != null) {
            // Coords is written first. If it had no id, insertOrReplace gives it its new row id
            // before it is set back on the event and the event row is written.
            session.getCoordsDao().insertOrReplace(coords);
            event.setLocation(coords);
        }
        session.getEventDao().insertOrReplace(event);
    }

    private void run(Callable<String> task, Callback callback) {
        EXECUTOR.execute(() -> {
            String error;
            try {
                error = task.call();
            } catch (Exception e) {
                Log.e(TAG, "run: ", e);
                // Some exceptions have no message, so their toString, which includes the class
                // name, is sent instead.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // The error is copied into a local that is never reassigned so the posted lambda can
            // capture it.
            String result = error;
            handler.post(() -> callback.onComplete(result));
        });
    }

    private static String error(ShortResponse response) {
        // status "ok" gives null, which means success. Any other status gives the message, and a
        // null message becomes the text "null", so it cannot be read as success.
        return "ok".equals(response.status) ? null : String.valueOf(response.message);
    }

    private String imei() {
        return Services.get(context).preferences.getString("IMEI", "");
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // For example, a space becomes "+".
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * GET when body is null, else POST of the body as JSON; the reply is read as the given type.
     */
    private <T> T request(String path, Object body, Class<T> type) throws IOException {
        // The fallback is the same as the EVENTS_SERVER default in Preferences.DEFAULTS. The path
        // is appended directly, so the base must end with a slash.
        String base = Services.get(context).preferences.getString("EVENTS_SERVER", "http://events.tracker.example/");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                // Output must be enabled before getOutputStream is called, or that call fails.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (Writer writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
                    // Closing the writer before reading ends the request body.
                    GSON.toJson(body, writer);
                }
            }
            // getInputStream throws IOException for an error status such as 404 or 500, so those
            // reach run as exceptions.
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, type);
            }
        } finally {
            // The connection is disconnected even when writing or parsing fails.
            connection.disconnect();
        }
    }
}
