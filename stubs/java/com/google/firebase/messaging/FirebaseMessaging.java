// Stand-in for Firebase Messaging's FirebaseMessaging: no push server is reachable here, so this
// device holds no registration token and deleteToken has nothing to delete; it returns an
// already successful Task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<Void> deleteToken() {
        return Tasks.forResult(null);
    }
}
