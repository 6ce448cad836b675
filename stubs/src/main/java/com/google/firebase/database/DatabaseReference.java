/*
 * Stand-in (stubs/) for com.google.firebase.database.DatabaseReference (not served): a reference
 * into a database that is not there. A listener added for a single value is never
 * called (no data and no error ever come), as a client that never reaches its server.
 */
package com.google.firebase.database;

public class DatabaseReference {
    DatabaseReference() {
    }

    public void keepSynced(boolean keepSynced) {
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference();
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
    }
}
