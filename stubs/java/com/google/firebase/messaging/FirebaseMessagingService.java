// Stand-in for Firebase Messaging's FirebaseMessagingService: no push server is reachable here,
// so nothing delivers messages by itself; a subclass hears a message or a new token only when
// onMessageReceived / onNewToken is called on it (as a test does). Both do nothing unless
// overridden. The service binds to nothing.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
