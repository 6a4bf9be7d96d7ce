/* Stand-in for Firebase Cloud Messaging (not served by any registry here): no push server is reached. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.UUID;

/**
 * Once started, hands this device a token through onNewToken, as the real service does when it
 * gets one; messages arrive through onMessageReceived.
 */
public abstract class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A fresh random UUID on every start, not a token issued by FCM.
        onNewToken(UUID.randomUUID().toString());
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
