/*
 * Stand-in (stubs/) for com.google.firebase.database.DatabaseError (not served): why a read was
 * cancelled. The stand-in database hands none out (it never answers).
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
