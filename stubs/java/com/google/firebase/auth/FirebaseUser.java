// Stand-in for Firebase Auth's FirebaseUser: no sign-in server is reachable here, so the only
// user is the anonymous one FirebaseAuth.signInAnonymously makes locally, with a random uid.
package com.google.firebase.auth;

public final class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }
}
