package by.selvono.mayachok.services;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import by.selvono.mayachok.App;
import by.selvono.mayachok.Connectivity;
import by.selvono.mayachok.Preferences;
import by.selvono.mayachok.objects.Location;
import by.selvono.mayachok.objects.LocationDao;
import by.selvono.mayachok.objects.Log;

import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.List;
import java.util.Locale;

/**
 * Sends cached locations to the server and broadcasts the progress and the result.
 */
public class LocationsTransmitter extends IntentService {
    public static final String STATUS = "STATUS";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";
    public static final String DESTROY = "DESTROY";
    public static final String PROGRESS = "PROGRESS";
    public static final String IM_HERE = "IM_HERE";
    public static final String DATA = "DATA";

    private static final String TAG = LocationsTransmitter.class.getSimpleName();
    private Socket socket;
    private BufferedWriter bufferedWriter;
    private BufferedReader bufferedReader;
    private LocalBroadcastManager broadcastManager;

    /**
     * The worker thread is named after the class.
     */
    public LocationsTransmitter() {
        super(LocationsTransmitter.class.getSimpleName());
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        if (Services.get(this).preferences.getBoolean("LOGGING", false)) {
            Intent loggerIntent = new Intent(this, LogsTransmitter.class);
            startService(loggerIntent);
        }

        final List<Location> locations = Services.get(this).session.getLocationDao().queryBuilder().where(LocationDao.Properties.Sent.eq(false)).list();
        App.Companion.log(this, new Log(String.format(Locale.getDefault(), "LocationsTransmitter received a start command, %d locations in cache", locations.size())));
        Preferences.SyncMode syncMode = Preferences.SyncMode.values()[Services.get(this).preferences.getInt("SYNC_MODE", Preferences.DEFAULT_SYNC_MODE.ordinal())];
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (syncMode != Preferences.SyncMode.BOTH && (syncMode == Preferences.SyncMode.WI_FI && !Connectivity.isConnectedWifi(this) || syncMode == Preferences.SyncMode.MOBILE && !Connectivity.isConnectedMobile(this))) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        if (locations.size() < Services.get(this).preferences.getInt("SYNC_MINIMUM_LOCATIONS", 1)) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        SharedPreferences preferences = Services.get(this).preferences;
        if (locations.size() > 0) {
            Intent resultIntent = new Intent(LocationsTransmitter.class.getName());
            try {
                open();

                String responseMsg = bufferedReader.readLine();
                if (responseMsg != null && responseMsg.equals("#AL#1")) {
                    int successfullySentLocations = 0;
                    for (Location location : locations) {
                        bufferedWriter.write(location.toString());
                        bufferedWriter.flush();

                        String answer = null;
                        try {
                            answer = bufferedReader.readLine();
                        } catch (IOException exception) {
                            android.util.Log.e(TAG, "onHandleIntent: ", exception);
                            // reconnect and resend the current location once
                            close();
                            open();

                            responseMsg = bufferedReader.readLine();
                            if (responseMsg != null && responseMsg.equals("#AL#1")) {
                                bufferedWriter.write(location.toString());
                                bufferedWriter.flush();
                            }

                            answer = bufferedReader.readLine();
                        }

                        if (answer != null && answer.equals("#AD#1")) {
                            Services.get(this).session.getLocationDao().delete(location);

                            preferences.edit().putInt("SENT_LOCATIONS_COUNTER", preferences.getInt("SENT_LOCATIONS_COUNTER", 0) + 1).apply();

                            successfullySentLocations++;
                            resultIntent.putExtra(PROGRESS, true);
                            broadcastManager.sendBroadcast(resultIntent);

                            if (location.getButton() == 4) {
                                Intent iAmHereIntent = new Intent(LocationsTransmitter.class.getName());
                                iAmHereIntent.putExtra(STATUS, IM_HERE);
                                broadcastManager.sendBroadcast(iAmHereIntent);
                            }
                        }
                    }

                    bufferedWriter.write("#CONFIG#\r\n");
                    bufferedWriter.flush();
                    responseMsg = bufferedReader.readLine();
                    if (responseMsg != null && !responseMsg.equals("#ACONFIG#0")) {
                        Preferences.applyConfig(this, new JsonParser().parse(responseMsg).getAsJsonObject());
                    }

                    resultIntent.putExtra(PROGRESS, false);
                    resultIntent.putExtra(STATUS, SUCCESS);
                    resultIntent.putExtra(DATA, successfullySentLocations);
                    broadcastManager.sendBroadcast(resultIntent);

                    String logText = String.format(Locale.getDefault(), "LocationsTransmitter successfully sent %d locations", successfullySentLocations);
                    App.Companion.log(this, new Log(logText));
                } else {
                    resultIntent.putExtra(STATUS, FAILURE);
                    resultIntent.putExtra(DATA, "responseMsg = " + responseMsg);
                    broadcastManager.sendBroadcast(resultIntent);

                    String logText = "LocationsTransmitter got an auth error, responseMsg = " + responseMsg;
                    App.Companion.log(this, new Log(logText));
                }
            } catch (IOException e) {
                resultIntent.putExtra(STATUS, FAILURE);
                resultIntent.putExtra(DATA, "exception = " + (e.getLocalizedMessage() == null ? e.toString() : e.getLocalizedMessage()));

                String logText = "LocationsTransmitter got an error, exception = " + (e.getLocalizedMessage() == null ? e.toString() : e.getLocalizedMessage());
                App.Companion.log(this, new Log(logText));

                broadcastManager.sendBroadcast(resultIntent);

                android.util.Log.e(TAG, "onHandleIntent: ", e);
            } finally {
                close();
            }
        }

        App.Companion.log(this, new Log(String.format(Locale.getDefault(), "WakefulBroadcastReceiver.completeWakefulIntent(%s)", intent.toString())));

        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Intent resultIntent = new Intent(LocationsTransmitter.class.getName());
        resultIntent.putExtra(STATUS, DESTROY);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void open() throws IOException {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            socket = new Socket(Services.get(this).preferences.getString("SERVER_ADRESS", "gps.tracker.example"), Services.get(this).preferences.getInt("SERVER_PORT", 2004));
            socket.setSoTimeout(Services.get(this).preferences.getInt("SERVER_SOCKET_TIMEOUT", 10) * 1000);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            String password = "NA";

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String deviceId = telephonyManager.getDeviceId();

                String helloMessage = "#L#" + deviceId + ";" + password + "\r\n";
                bufferedWriter.write(helloMessage);
            }

            bufferedWriter.flush();
        } else {
            throw new IOException("READ_PHONE_STATE permission is not granted");
        }
    }

    private void close() {
        if (bufferedReader != null) {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                android.util.Log.e(TAG, "close: ", e);
            }
        }

        if (bufferedWriter != null) {
            try {
                bufferedWriter.close();
            } catch (IOException e) {
                android.util.Log.e(TAG, "close: ", e);
            }
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                android.util.Log.e(TAG, "close: ", e);
            }
        }
    }
}
