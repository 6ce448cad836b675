/*
 * Stand-in (stubs/) for com.google.firebase.database.FirebaseDatabase (not served): no Realtime
 * Database is reached; it hands out the root reference of the stand-in (see DatabaseReference).
 */
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private final DatabaseReference root = new DatabaseReference();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public void setPersistenceEnabled(boolean isEnabled) {
    }

    public DatabaseReference getReference() {
        return root;
    }
}
