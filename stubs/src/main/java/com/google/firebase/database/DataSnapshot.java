/*
 * Stand-in (stubs/) for com.google.firebase.database.DataSnapshot (not served): the data read at
 * a location. The stand-in database hands none out (it never answers).
 */
package com.google.firebase.database;

import java.util.Collections;

public class DataSnapshot {
    DataSnapshot() {
    }

    public Iterable<DataSnapshot> getChildren() {
        return Collections.emptyList();
    }

    public <T> T getValue(Class<T> valueType) {
        return null;
    }
}
