/*
 * Holds the number of favorites that are not deleted and are flagged as updated, as LiveData. The
 * count is loaded once at construction and again each time the LiveData becomes active. While
 * active, any change under the favorites URI reloads it. Each reload cancels the pending AsyncTask
 * before starting a new one, so only the latest query publishes its count.
 */
package tw.mivetra.easyreader.ui.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.util.DBUtils;
import tw.mivetra.easyreader.util.ToolUtils;

public class FavsUpdateEvent extends MutableLiveData<Integer> {

    private Context context;
    /**
     * Non-null only while a load is pending; onPostExecute clears it.
     */
    private LoadTask loadTask;

    public FavsUpdateEvent(Context context) {
        this.context = context;
        reload();
    }

    private void reload() {
        if (loadTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so an older, slower query cannot
            // overwrite a newer count.
            loadTask.cancel(true);
        }
        loadTask = new LoadTask();
        ToolUtils.execute(loadTask, new Void[0]);
    }

    /**
     * The main-looper handler makes reload run on the main thread, which is the same thread
     * onPostExecute uses to touch loadTask.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            reload();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Both onChange variants reload, whatever URI is reported.
            onChange(selfChange);
        }
    };

    @Override
    protected void onActive() {
        context.getContentResolver().registerContentObserver(MyContract.Favorites.getContentUri(), true, observer);
        // Reloading on activation covers changes made while no observer was registered.
        reload();
    }

    @Override
    protected void onInactive() {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    @SuppressLint("StaticFieldLeak")
    class LoadTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... p) {
            // Stays 0 when there is no cursor or no row.
            int count = 0;
            Cursor c = context.getContentResolver().query(
                    MyContract.Favorites.getContentUri(),
                    new String[]{
                            // 0
                            "count(*)",
                    },
                    "fav_deleted=0 AND updated=1",
                    null, null
            );
            if (c != null) {
                c.getCount();
                try {
                    if (c.moveToNext()) {
                        count = c.getInt(0);
                    }
                } finally {
                    DBUtils.close(c);
                }
            }
            return count;
        }

        @Override
        protected void onPostExecute(Integer count) {
            loadTask = null;
            // setValue is valid here because onPostExecute runs on the main thread.
            setValue(count);
        }
    }

}
