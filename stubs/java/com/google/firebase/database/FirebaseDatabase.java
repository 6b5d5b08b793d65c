// Stands in for Firebase Realtime Database (com.google.firebase:firebase-database), which no
// registry here serves. The nodes are read over HTTP from the server replacement in stubs/server.
package com.google.firebase.database;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** The node at {@code path} on the server named by the "systemrepair.server.url" setting. */
    public DatabaseReference getReference(String path) {
        String baseUrl = System.getProperty("systemrepair.server.url", "http://127.0.0.1:8321/");
        return new DatabaseReference(baseUrl, path);
    }
}
