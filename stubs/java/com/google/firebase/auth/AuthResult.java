// Stand-in for Firebase Auth's AuthResult: the result of FirebaseAuth.signInAnonymously, holding
// the user that was signed in.
package com.google.firebase.auth;

public final class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }
}
