/*
 * Handles Firebase messaging callbacks: incoming messages are ignored, and each new registration
 * token is passed to the app's shared backend driver.
 */
package com.evsadex.fortmonitor;

import androidx.annotation.NonNull;

import com.evsadex.fortmonitor.backend.BackendDriver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // сообщения не обрабатываются
    }

    @Override
    public void onNewToken(String token) {
        getBackend().setNotifyRegId(token);
    }

    private BackendDriver getBackend() {
        return ((FortMonitorApp)getApplication()).getBackend();
    }
}
