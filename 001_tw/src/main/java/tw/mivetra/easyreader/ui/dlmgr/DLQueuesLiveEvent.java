/*
 * Provides the download queue list as LiveData that re-queries the provider whenever the download
 * queues URI or any URI below it changes. With a null novel URL it lists one summary row per
 * downloading novel, with processing, paused and failed counts. Otherwise it lists the chapter
 * queues of that novel. The observer is registered only while the LiveData has active observers.
 * Each reload runs on the app executor and is delivered with postValue.
 */
package tw.mivetra.easyreader.ui.dlmgr;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.dao.DLQueue;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.util.DBUtils;

public class DLQueuesLiveEvent extends MutableLiveData<List<DLQueue>> {

    /**
     * Used to reach the content resolver, both for observer registration and for the queries.
     */
    private Context context;
    // null fetches all downloading novels, else fetches the chapter queues of that novel
    private String novelUrl;

    DLQueuesLiveEvent(Context context, String novelUrl) {
        this.context = context;
        this.novelUrl = novelUrl;
    }

    /**
     * The null handler means onChange runs on whatever thread delivers the notification, so the
     * query is moved to the executor and the result is posted, not set.
     */
    private final ContentObserver observer = new ContentObserver(null) {

        @Override
        public void onChange(boolean selfChange) {
            NovelApp.getExecutor().execute(() -> postValue(queryQueues(context, novelUrl)));
        }
    };

    @Override
    protected void onActive() {
        // Passing true means notifications for descendant URIs also trigger a reload.
        context.getContentResolver().registerContentObserver(
                MyContract.DownloadQueues.contentUri,
                true,
                observer
        );
    }

    @Override
    protected void onInactive() {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Returns an empty list if the provider gives no cursor. Rows come back ordered by _id
     * ascending, and every cursor is closed in the finally block even when reading a row throws.
     */
    static List<DLQueue> queryQueues(Context context, String novelUrl) {
        List<DLQueue> result = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        Cursor c = null;
        if (novelUrl == null) {
            // novels
            c = resolver.query(
                    MyContract.DownloadQueues.getGroupsUri(),
                    DLGroupQueuesQuery.groupColumns,
                    null, null,
                    "_id ASC"
            );
        } else {
            // chapters
            c = resolver.query(
                    MyContract.DownloadQueues.contentUri,
                    DLQueuesQuery.columns,
                    "novelurl=?",
                    new String[]{novelUrl},
                    "_id ASC"
            );
        }
        // getCount makes the cursor run its query before iteration starts.
        if (c != null) {
            c.getCount();
            try {
                if (novelUrl == null) {
                    // The loop also stops if the cursor gets closed while it is being read.
                    while (c.moveToNext() && !c.isClosed()) {
                        DLQueue q = new DLQueue();
                        q._id = c.getInt(DLGroupQueuesQuery.INDEX_ID);
                        q.host = c.getString(DLGroupQueuesQuery.INDEX_HOST);
                        q.novelname = c.getString(DLGroupQueuesQuery.INDEX_NAME);
                        q.novelurl = c.getString(DLGroupQueuesQuery.INDEX_URL);
                        q.processing_count = c.getInt(DLGroupQueuesQuery.INDEX_PROCESSING);
                        q.paused_count = c.getInt(DLGroupQueuesQuery.INDEX_PAUSED);
                        q.failed_count = c.getInt(DLGroupQueuesQuery.INDEX_FAILED);
                        // isGroup marks novel summary rows so they can be told apart from chapter
                        // rows, which share the same DLQueue type.
                        q.isGroup = true;
                        result.add(q);
                    }
                } else {
                    while (c.moveToNext() && !c.isClosed()) {
                        DLQueue q = new DLQueue();
                        q._id = c.getInt(DLQueuesQuery.INDEX_ID);
                        q.host = c.getString(DLQueuesQuery.INDEX_HOST);
                        q.chaptername = c.getString(DLQueuesQuery.INDEX_NAME);
                        q.chapterurl = c.getString(DLQueuesQuery.INDEX_URL);
                        q.status = c.getInt(DLQueuesQuery.INDEX_STATUS);
                        q.memo = c.getString(DLQueuesQuery.INDEX_MEMO);
                        q.isGroup = false;
                        result.add(q);
                    }
                }
            } finally {
                DBUtils.close(c);
            }
        }
        return result;
    }

    /**
     * Each index is chained from the one before it, so it must follow the column order:
     * INDEX_FAILED is 0 + 6 = 6, which is "dl_queues_failed". A new column has to be added to both
     * the array and the chain.
     */
    private interface DLGroupQueuesQuery {
        String[] groupColumns = new String[]{
                "_id",// 0
                "host",// 1
                "novelname",// 2
                "novelurl",// 3
                "dl_queues_processing",// 4
                "dl_queues_paused",// 5
                "dl_queues_failed",// 6
        };
        int INDEX_ID = 0;
        int INDEX_HOST = INDEX_ID + 1;
        int INDEX_NAME = INDEX_HOST + 1;
        int INDEX_URL = INDEX_NAME + 1;
        int INDEX_PROCESSING = INDEX_URL + 1;
        int INDEX_PAUSED = INDEX_PROCESSING + 1;
        int INDEX_FAILED = INDEX_PAUSED + 1;
    }

    /**
     * Uses the same chained indexing as the group query, so INDEX_MEMO = 5 lines up with "memo".
     */
    private interface DLQueuesQuery {
        String[] columns = new String[]{
                "_id", // 0
                "host",// 1
                "chaptername",// 2
                "chapterurl",// 3
                "status",// 4
                "memo",// 5
        };
        int INDEX_ID = 0;
        int INDEX_HOST = INDEX_ID + 1;
        int INDEX_NAME = INDEX_HOST + 1;
        int INDEX_URL = INDEX_NAME + 1;
        int INDEX_STATUS = INDEX_URL + 1;
        int INDEX_MEMO = INDEX_STATUS + 1;
    }
}
