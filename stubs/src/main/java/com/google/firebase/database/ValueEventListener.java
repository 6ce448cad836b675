/*
 * Stand-in (stubs/) for com.google.firebase.database.ValueEventListener (not served): the
 * callbacks of a value read. The stand-in DatabaseReference never calls them.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
