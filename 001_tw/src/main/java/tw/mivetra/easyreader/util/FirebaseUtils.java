/*
 * Holds one process-wide Firebase setup and reads the news list from the Firebase Realtime
 * Database. getInstance creates the instance once, initializing FirebaseApp with the application
 * context. getDatabaseReference builds the root reference lazily, with disk persistence and
 * syncing turned off. loadNews reads the "news" node once and posts the filtered entries as a
 * Result on BusHelper's bus, so callers receive them asynchronously rather than as a return value.
 */
package tw.mivetra.easyreader.util;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.models.MyNews;

public class FirebaseUtils {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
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
                    // Only the first caller's context is used; later calls return the same
                    // instance whatever context they pass.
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

    public void initDatabase() {
        if (databaseReference == null) {
            // setPersistenceEnabled must be called before any other use of this FirebaseDatabase
            // instance, so it comes first. The null check makes this setup run once per instance.
            FirebaseDatabase fd = FirebaseDatabase.getInstance();
            fd.setPersistenceEnabled(false);
            databaseReference = fd.getReference();
            databaseReference.keepSynced(false);
        }
    }

    public static FirebaseUtils get(Context ctx) {
        return getInstance(ctx);
    }

    /**
     * The news read from the database's "news" node, posted on the bus by loadNews.
     */
    public static class Result {
        private final List<MyNews> newsList;

        Result(List<MyNews> newsList) {
            this.newsList = newsList;
        }

        public List<MyNews> getNewsList() {
            return newsList;
        }
    }

    /**
     * Reads the news entries whose key is above the given one once and posts them as a Result on
     * the bus; a read that fails or never answers posts nothing.
     */
    public void loadNews(int key) {
        getDatabaseReference().child("news").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<MyNews> list = new ArrayList<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    MyNews news = child.getValue(MyNews.class);
                    // Children that don't map to MyNews come back null and are dropped. For
                    // example, with key 5 only entries whose key is 6 or more are posted, in the
                    // snapshot's child order.
                    if (news != null && news.key > key) {
                        list.add(news);
                    }
                }
                // An empty list is still posted when no entry passes the filter.
                BusHelper.getInstance().post(new Result(list));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }
}
