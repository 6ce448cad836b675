/*
 * Supplies a LiveData list of the user's non-deleted sites, sorted by name. While it has active
 * observers it watches the sites content URI, including descendant URIs. Change notifications are
 * debounced through a handler, which starts an AsyncTask to query the provider, and the finished
 * list is set on the main thread. Loading starts only after a change notification, because
 * onActive registers the observer without querying.
 */
package tw.mivetra.easyreader.viewmodel;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.dao.NovelSite;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.util.DBUtils;
import tw.mivetra.easyreader.util.ToolUtils;

/**
 * live data for user sites
 */
public class MySitesLiveEvent extends MutableLiveData<List<NovelSite>> {

    /**
     * Column order fixes the cursor indexes read in doInBackground: 0 is _id, 1 is host, 2 is
     * name, 3 is file and 4 is url.
     */
    private interface SitesQuery {
        String[] COLUMNS = {
                "_id",
                "host",
                "name",
                "file",
                "url"
        };
    }

    private Context context = null;
    private LoadTask loadTask = null;

    public MySitesLiveEvent(Context context) {
        super();
        // Only the application context is kept, so the instance does not hold on to the component
        // that created it.
        this.context = context.getApplicationContext();
    }

    @Override
    protected void onActive() {

        context.getContentResolver().registerContentObserver(MyContract.Sites.getContentUri(),
                true, contentObserver);
    }

    @Override
    protected void onInactive() {

        context.getContentResolver().unregisterContentObserver(contentObserver);
    }

    @SuppressLint("StaticFieldLeak")
    class LoadTask extends AsyncTask<Void, Void, List<NovelSite>> {

        @Override
        protected List<NovelSite> doInBackground(Void... params) {

            // 150 is only the starting capacity; the list grows past it as needed.
            List<NovelSite> sites = new ArrayList<>(150);

            // Leaves out soft-deleted rows and sorts by name regardless of case.
            String selection = "site_deleted=0";
            String orderBy = "name COLLATE NOCASE ASC";
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(MyContract.Sites.getContentUri(), SitesQuery.COLUMNS, selection, null, orderBy);

            if (c != null) {
                c.getCount();
                try {
                    // Stops at the last row, or earlier if the cursor has been closed.
                    while (c.moveToNext() && !c.isClosed()) {
                        NovelSite site = new NovelSite();
                        site._id = c.getInt(0);
                        site.host = c.getString(1);
                        site.name = c.getString(2);
                        site.file = c.getString(3);
                        site.url = c.getString(4);
                        sites.add(site);
                    }
                } finally {
                    // The cursor is closed in finally, even if reading a row throws.
                    DBUtils.closeCursor(c);
                }
            }

            return sites;
        }

        @Override
        protected void onPostExecute(List<NovelSite> value) {
            // Clearing the reference means the next reload does not cancel a task that has already
            // finished.
            loadTask = null;
            setValue(value);
        }
    }

    @SuppressLint("HandlerLeak")
    private final Handler reloadHandler = new Handler() {

        public void handleMessage(Message msg) {

            // A running load is cancelled before a new one starts; a cancelled AsyncTask skips
            // onPostExecute, so its older list is never set.
            if (loadTask != null) loadTask.cancel(true);

            loadTask = new LoadTask();
            ToolUtils.executeTask(loadTask);
        }
    };

    // batches content changes: reload 150 ms after the last change
    private final ContentObserver contentObserver = new ContentObserver(null) {

        @Override
        public void onChange(boolean selfChange) {
            // Dropping the pending message restarts the 150 ms wait, so changes at 0 ms and 100 ms
            // give one reload at 250 ms.
            reloadHandler.removeMessages(0);
            reloadHandler.sendEmptyMessageDelayed(0, 150);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // URI-specific notifications take the same debounced path as plain ones.
            onChange(selfChange);
        }

    };
}
