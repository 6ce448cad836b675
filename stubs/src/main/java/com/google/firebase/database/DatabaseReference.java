/*
 * Stand-in (stubs/) for com.google.firebase.database.DatabaseReference (not served): a reference
 * into the stand-in database, a JSON file (as a Realtime Database export) named by the system
 * property "easyreader.firebase". A single-value read answers on the main looper with the data at
 * this path; without the property the listener is never called (no data and no error come), as a
 * client that never reaches its server.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DatabaseReference {
    private final String path;

    DatabaseReference() {
        this("");
    }

    private DatabaseReference(String path) {
        this.path = path;
    }

    public void keepSynced(boolean keepSynced) {
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path + "/" + pathString);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        String file = System.getProperty("easyreader.firebase");
        if (file == null) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        try {
            Object node = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            for (String key : path.split("/")) {
                if (!key.isEmpty()) {
                    node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
                }
            }
            DataSnapshot snapshot = new DataSnapshot(node);
            main.post(() -> listener.onDataChange(snapshot));
        } catch (Exception e) {
            main.post(() -> listener.onCancelled(new DatabaseError(String.valueOf(e.getMessage()))));
        }
    }
}
