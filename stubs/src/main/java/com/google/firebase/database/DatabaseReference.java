/*
 * Stand-in (stubs/) for com.google.firebase.database.DatabaseReference (not served): a reference
 * into a database that is not there.
 */
package com.google.firebase.database;

public class DatabaseReference {
    DatabaseReference() {
    }

    public void keepSynced(boolean keepSynced) {
    }
}
