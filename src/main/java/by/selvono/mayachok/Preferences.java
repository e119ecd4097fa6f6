package by.selvono.mayachok;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;

import by.selvono.mayachok.services.Beacon;
import by.selvono.mayachok.services.Services;
import by.selvono.mayachok.services.Tracker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Preferences {

    /**
     * Stored under MODE as the ordinal, so the order must stay.
     */
    public enum Mode { BEACON, TRACKER }

    public static final Mode DEFAULT_MODE = Mode.BEACON;

    /**
     * Stored under SYNC_MODE as the ordinal, so the order must stay.
     */
    public enum SyncMode { BOTH, WI_FI, MOBILE }

    public static final SyncMode DEFAULT_SYNC_MODE = SyncMode.BOTH;

    /**
     * Every setting a user or the server may change, with the default its readers pass. The
     * value's class is the type the key is read with.
     */
    public static final Map<String, Object> DEFAULTS = new LinkedHashMap<>();

    static {
        DEFAULTS.put("MODE", DEFAULT_MODE.ordinal());
        DEFAULTS.put("AUTOSTART", true);
        DEFAULTS.put("MIN_INTERVAL_IN_SECONDS", 10);
        DEFAULTS.put("MAX_INTERVAL_IN_SECONDS", 180);
        DEFAULTS.put("MAX_ERROR_IN_METERS", 50);
        DEFAULTS.put("BEACON_INTERVAL_IN_SECONDS", 300);
        DEFAULTS.put("BEACON_TIMEOUT_IN_SECONDS", 60);
        DEFAULTS.put("BEACON_MAX_ERROR_IN_METERS", 40);
        DEFAULTS.put("BEACON_ACCURACY_IN_METERS", 25);
        DEFAULTS.put("BEACON_ONCE_TIMEOUT_IN_SECONDS", 30);
        DEFAULTS.put("BEACON_ONCE_MAX_ERROR_IN_METERS", 40);
        DEFAULTS.put("BEACON_ONCE_ACCURACY_IN_METERS", 25);
        DEFAULTS.put("BEACON_ONCE_SPEED_IN_KILOMETERS", 250);
        DEFAULTS.put("SYNC_MODE", DEFAULT_SYNC_MODE.ordinal());
        DEFAULTS.put("SYNC_INTERVAL_IN_SECONDS", 300);
        DEFAULTS.put("SYNC_MINIMUM_LOCATIONS", 1);
        DEFAULTS.put("SERVER_ADRESS", "gps.tracker.example");
        DEFAULTS.put("SERVER_PORT", 2004);
        DEFAULTS.put("SERVER_SOCKET_TIMEOUT", 10);
        DEFAULTS.put("EVENTS_SERVER", "http://events.tracker.example/");
        DEFAULTS.put("LOGGING", false);
        DEFAULTS.put("FTP_SERVER", "ftp.tracker.example");
        DEFAULTS.put("FTP_PORT", 21);
        DEFAULTS.put("FTP_LOGIN", "logs_user");
        DEFAULTS.put("FTP_PASSWORD", "<FTP_PASSWORD>");
        DEFAULTS.put("PASSWORD", "crystal");
        DEFAULTS.put("ADMIN", false);
        DEFAULTS.put("ALERT_BUTTON", true);
        DEFAULTS.put("ALERT_CALL", false);
        DEFAULTS.put("ALERT_CALL_NUMBER", "411");
        DEFAULTS.put("BUTTON_1", false);
        // Main falls back to R.string.alert and R.string.attending_not_taken; these are their texts.
        DEFAULTS.put("BUTTON_1_TEXT", "Alert");
        DEFAULTS.put("BUTTON_2", false);
        DEFAULTS.put("BUTTON_2_TEXT", "Visit not made");
        DEFAULTS.put("TURN_OFF_MONITORING_BUTTON", false);
        DEFAULTS.put("SWITCH_MODE_BUTTON", false);
    }

    /**
     * The address lines joined by ", ".
     */
    public static String getAddress(Address address) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(address.getAddressLine(i));
        }
        return builder.toString();
    }

    /**
     * Stores the known settings of a server's JSON object under their keys, with their types,
     * and restarts monitoring in the mode then stored.
     */
    public static void applyConfig(Context context, JsonObject config) {
        SharedPreferences preferences = Services.get(context).preferences;
        Mode before = Mode.values()[preferences.getInt("MODE", DEFAULT_MODE.ordinal())];
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, JsonElement> entry : config.entrySet()) {
            Object value = DEFAULTS.get(entry.getKey());
            if (value instanceof Integer) {
                editor.putInt(entry.getKey(), entry.getValue().getAsInt());
            } else if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), entry.getValue().getAsBoolean());
            } else if (value != null) {
                editor.putString(entry.getKey(), entry.getValue().getAsString());
            }
        }
        editor.apply();
        restart(context, before);
    }

    /**
     * Restarts monitoring in the stored mode. When that is not the mode before, the old mode's
     * running service is stopped and App.restart's destroy callback starts the new mode's.
     */
    public static void restart(Context context, Mode before) {
        Mode mode = Mode.values()[Services.get(context).preferences.getInt("MODE", DEFAULT_MODE.ordinal())];
        App.Companion.restart(context, mode);
        if (mode != before) {
            context.stopService(new Intent(context, before == Mode.BEACON ? Beacon.class : Tracker.class));
        }
    }
}
