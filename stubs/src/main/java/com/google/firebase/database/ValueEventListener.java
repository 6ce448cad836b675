/*
 * Stand-in (stubs/) for com.google.firebase.database.ValueEventListener (not served): the
 * callbacks of a value read.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
