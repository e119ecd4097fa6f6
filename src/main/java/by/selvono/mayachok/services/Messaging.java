package by.selvono.mayachok.services;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * The push host hands each new token here; the next Main.init sends it to the app's server.
 */
public class Messaging extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Services.get(this).preferences.edit().putString("PUSH_TOKEN", token).putBoolean("PUSH_TOKEN_REGISTERED", false).apply();
    }
}
