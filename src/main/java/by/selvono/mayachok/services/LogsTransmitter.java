package by.selvono.mayachok.services;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import by.selvono.mayachok.objects.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class LogsTransmitter extends IntentService {
    private static final String TAG = LogsTransmitter.class.getSimpleName();

    /**
     * The worker thread is named after the class.
     */
    public LogsTransmitter() {
        super(LogsTransmitter.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final List<Log> logs = Services.get(this).session.getLogDao().loadAll();
        if (logs.size() == 0) {
            return;
        }

        transmitLogs(logs, Services.get(this).preferences.getString("FTP_SERVER", "ftp.tracker.example"),
                Services.get(this).preferences.getInt("FTP_PORT", 21),
                Services.get(this).preferences.getString("FTP_LOGIN", "logs_user"),
                Services.get(this).preferences.getString("FTP_PASSWORD", "<FTP_PASSWORD>"),
                () -> Services.get(this).session.getLogDao().deleteInTx(logs));
    }

    private void transmitLogs(final List<Log> logs, final String server, final int port, final String login, final String password, Callback callback) {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        final FTPClient client = new FTPClient();
        String deviceId = Build.FINGERPRINT;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= VERSION_CODES.O) {
                deviceId = Build.getSerial();
            } else {
                deviceId = Build.SERIAL;
            }

            if (telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
            }
        }
        final String fileName = Build.MODEL + " (" + deviceId + ")" + ".txt";

        try {
            client.connect(InetAddress.getByName(server), port);
            client.login(login, password);
            client.changeWorkingDirectory("logs");
            client.setFileType(FTP.BINARY_FILE_TYPE);
            client.enterLocalPassiveMode();

            boolean fileExists = false;
            String[] files = client.listNames();
            if (files != null) {
                for (String file : files) {
                    if (file.equals(fileName)) {
                        fileExists = true;
                        break;
                    }
                }
            }

            StringBuilder stringBuilder = new StringBuilder();
            for (Log log : logs) {
                stringBuilder.append(log.toString()).append('\n');
            }

            BufferedInputStream inputStream = new BufferedInputStream(new ByteArrayInputStream(stringBuilder.toString().getBytes()));
            boolean stored;
            if (fileExists) {
                stored = client.appendFile(fileName, inputStream);
            } else {
                stored = client.storeFile(fileName, inputStream);
            }
            inputStream.close();

            if (stored && callback != null) {
                callback.onSuccess();
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "transmitLogs: ", e);
        } finally {
            try {
                client.logout();
                client.disconnect();
            } catch (IOException e) {
                android.util.Log.e(TAG, "transmitLogs: ", e);
            }
        }
    }

    private interface Callback {
        void onSuccess();
    }
}
