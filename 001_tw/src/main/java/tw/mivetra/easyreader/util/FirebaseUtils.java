package tw.mivetra.easyreader.util;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Process-wide holder that initializes Firebase once and keeps one root database reference.
 */
public class FirebaseUtils {

    /**
     * volatile so the double-checked lock below never publishes a half-built instance.
     */
    private static volatile FirebaseUtils instance = null;

    private DatabaseReference databaseReference = null;

    private FirebaseUtils(Context context) {
        FirebaseApp.initializeApp(context);
    }

    public static FirebaseUtils getInstance(Context ctx) {
        if (instance == null) {
            synchronized (FirebaseUtils.class) {
                if (instance == null) {
                    // The application context is used so the singleton does not keep the caller's
                    // context alive.
                    instance = new FirebaseUtils(ctx.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public DatabaseReference getDatabaseReference() {
        if (databaseReference == null)
            initDatabase();
        return databaseReference;
    }

    /**
     * setPersistenceEnabled must run before any other use of the FirebaseDatabase instance. Only
     * the first call here does any work.
     */
    public void initDatabase() {
        if (databaseReference == null) {
            FirebaseDatabase fd = FirebaseDatabase.getInstance();
            fd.setPersistenceEnabled(false);
            databaseReference = fd.getReference();
            databaseReference.keepSynced(false);
        }
    }

}
