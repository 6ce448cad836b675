/*
 * Stand-in (stubs/) for com.google.firebase.database.DatabaseError (not served): why a read was
 * cancelled (the stand-in database's file could not be read).
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
