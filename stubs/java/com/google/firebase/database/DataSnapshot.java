// Stands in for Firebase Realtime Database's DataSnapshot (see FirebaseDatabase).
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** The node's value: a Map, List, String, Double, Boolean, or null when the node is empty. */
    public Object getValue() {
        // Whole numbers are Double here; Firebase gives Long.
        return value;
    }
}
