/*
 * Holds one lazily built set of app-wide objects tied to the application context: default
 * preferences, a writable session on mayachok.db, the alarm and local-broadcast managers, and two
 * broadcast PendingIntents aimed at GlobalReceiver. get rebuilds everything when called with a
 * different application context.
 */
package by.selvono.mayachok.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import by.selvono.mayachok.objects.DaoMaster;
import by.selvono.mayachok.objects.DaoSession;
import by.selvono.mayachok.receivers.GlobalReceiver;

/**
 * The app-wide objects: settings, database session, alarms, local broadcasts and the alarms'
 * PendingIntents.
 */
public class Services {
    private static Services instance;

    private final Context context;
    public final SharedPreferences preferences;
    public final DaoSession session;
    public final AlarmManager alarmManager;
    public final LocalBroadcastManager broadcastManager;
    public final PendingIntent syncer;
    public final PendingIntent diagnostic;
    /**
     * Keyed by int and empty on creation; nothing in this class fills them.
     */
    public final SparseArray<PendingIntent> starters = new SparseArray<>(), stoppers = new SparseArray<>();

    private Services(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Opens the database writable at construction, so the first get call does the disk work.
        session = new DaoMaster(new DaoMaster.DevOpenHelper(context, "mayachok.db").getWritableDb()).newSession();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        broadcastManager = LocalBroadcastManager.getInstance(context);
        syncer = receiver("by.selvono.mayachok.receivers.SyncerAction");
        diagnostic = receiver("by.selvono.mayachok.receivers.Diagnostics");
    }

    private PendingIntent receiver(String action) {
        Intent intent = new Intent(context, GlobalReceiver.class).setAction(action);
        // Both PendingIntents use request code 0; their differing actions keep them distinct, and
        // FLAG_UPDATE_CURRENT reuses an existing matching one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static synchronized Services get(Context context) {
        Context application = context.getApplicationContext();
        // Comparing against the application context rebuilds the instance when a new Application
        // appears, as in each test run.
        if (instance == null || instance.context != application) {
            instance = new Services(application);
        }
        return instance;
    }
}
