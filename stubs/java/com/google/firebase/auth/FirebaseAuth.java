// Stand-in for Firebase Auth's FirebaseAuth: no sign-in server is reachable here, so anonymous
// sign-in succeeds locally. signInAnonymously makes an anonymous user with a random uid, makes it
// the current user and returns an already successful Task (listeners still hear it on the main
// thread). Until then getCurrentUser is null.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        // Each call makes a new uid; Firebase Auth returns the anonymous user already signed in.
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }
}
