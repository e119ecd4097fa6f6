package by.selvono.mayachok.services;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Vibrator;

public class RedAlert extends OnceBeacon {
    private final Runnable vibrateSOS = new Runnable() {
        @Override
        public void run() {
            audioManager.setSpeakerphoneOn(true);

            if (sosCounter >= 3 && sosCounter <= 5) {
                vibrator.vibrate(200);
                handler.postDelayed(vibrateSOS, 300);
            } else {
                vibrator.vibrate(50);
                handler.postDelayed(vibrateSOS, 100);
            }

            sosCounter++;
            if (sosCounter == 9) {
                sosCounter = 0;
                handler.removeCallbacks(vibrateSOS);
                if (!cancelVibrate) {
                    handler.postDelayed(vibrateSOS, 600);
                } else {
                    cancelVibrate = false;
                }
            }
        }
    };

    private int sosCounter;
    private Handler handler;
    private Vibrator vibrator;
    private AudioManager audioManager;

    private boolean cancelVibrate;

    @Override
    protected void onStart() {
        super.onStart();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        handler = new Handler();
        handler.post(vibrateSOS);

        handler.postDelayed(() -> cancelVibrate = true, 30000);
    }

    @Override
    protected int getBeaconError() {
        return 0;
    }

    @Override
    protected int getBeaconAccuracy() {
        return 0;
    }

    @Override
    protected int getBeaconTimeout() {
        return 30;
    }
}
