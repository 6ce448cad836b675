/*
 * Supplies the local-novels list with the rows stored for one folder, or with a name search, and
 * keeps that list current. While the live event has an active observer, a content observer on the
 * local-novels and read-log URIs reruns either the folder query or the search on the app executor
 * and posts the result. Both queries pass their cursor to readNovels, which drops rows whose files
 * are gone, applies the in-memory sort and puts a pinned folder first. scanFolder walks the file
 * system and writes the rows those queries read.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.models.LocalNovel;
import tw.mivetra.easyreader.provider.LocalNovellsHelper;
import tw.mivetra.easyreader.provider.MyContract;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.DBUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class LocalNovelsLiveEvent extends SingleLiveEvent<List<LocalNovel>> {

    /**
     * Used to register the content observer and passed to the static queries on each change
     * notification.
     */
    private Context context;
    private String folder;
    /**
     * Null or empty makes the observer rerun the folder listing; any other value reruns the name
     * search instead.
     */
    private String searchQuery;

    LocalNovelsLiveEvent(Context context, String folder) {
        this.context = context;
        this.folder = folder;
    }

    /**
     * Built with a null handler, so onChange runs on whatever thread delivers the notification.
     * The query is handed to NovelApp's executor, and the result goes out through postValue
     * because it is produced off the main thread.
     */
    private final ContentObserver observer = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            if (TextUtils.isEmpty(searchQuery)) {
                NovelApp.getExecutor().execute(() -> postValue(queryFolderNovels(context, folder)));
            } else {
                NovelApp.getExecutor().execute(() -> postValue(searchNovels(context, folder, searchQuery)));
            }
        }
    };

    @Override
    protected void onActive() {
        // Both URIs are registered with notifyForDescendants true, so a change to any row beneath
        // them triggers a reload.
        context.getContentResolver().registerContentObserver(MyContract.LocalNovels.CONTENT_URI, true, observer);
        context.getContentResolver().registerContentObserver(MyContract.LocalReadLogs.getContentUri(), true, observer);
    }

    @Override
    protected void onInactive() {
        // One unregister call removes the observer from both URIs, so no reload runs while nothing
        // observes the event.
        context.getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Builds the ORDER BY from the sort and order preferences and returns rows whose
     * localnovel_folder equals folder. Example: sort 2 with order 1 gives "localnovel_dir DESC,
     * localnovel_timestamp DESC, localnovel_path COLLATE NOCASE ASC". Any other sort with order 0
     * gives "localnovel_dir DESC, localnovel_path COLLATE NOCASE ASC". Sort 1 (file modification
     * time) is applied later in readNovels, because that time is not stored in a column.
     */
    public static List<LocalNovel> queryFolderNovels(Context ctx, String folder) {

        ContentResolver resolver = ctx.getContentResolver();
        int sort = PrefsUtils.localNovelsSortBy(ctx);
        int order = PrefsUtils.localNovelsSortOrder(ctx);
        String orderd = order == 0 ? "ASC" : "DESC";

        // A null folder means the top level, whose rows are stored under the marker "x" by
        // scanFolder; readNovels turns the marker back into null.
        if (folder == null) {
            folder = "x";
        }

        // dirs first
        String sortExp = "localnovel_dir DESC";

        String by = "localnovel_path COLLATE NOCASE " + orderd;
        if (sort == 2) {
            // sort by timestamp
            by = "localnovel_timestamp " + orderd + ", localnovel_path COLLATE NOCASE ASC";
        }
        sortExp += ", " + by;

        Cursor c = null;

        String selection = "localnovel_folder=?";
        // The folder is bound as a selection argument rather than concatenated into the SQL.
        String[] selectionArgs = new String[]{folder};

        c = resolver.query(MyContract.LocalNovels.getLogsUri(), LocalNovelsQuery.columns,
                selection, selectionArgs, sortExp);

        return readNovels(ctx, c);

    }

    /**
     * Only changes what the next change notification reloads; it starts no query by itself.
     */
    public void setSearchQuery(String query) {
        this.searchQuery = query;
    }

    /**
     * Matches only file rows (localnovel_dir=0) whose name contains query, ordered by path in the
     * preferred direction. The sort-by preference still applies in readNovels when it is 1.
     */
    public static List<LocalNovel> searchNovels(Context ctx, String folder, String query) {

        ContentResolver resolver = ctx.getContentResolver();
        int order = PrefsUtils.localNovelsSortOrder(ctx);
        String orderd = order == 0 ? "ASC" : "DESC";

        Cursor c = null;
        String sortExp = "localnovel_path COLLATE NOCASE " + orderd;

        // The text is concatenated into the LIKE pattern, so it goes through DBUtils.escapeSql
        // first; for example "moon" yields localnovel_name LIKE '%moon%'.
        query = DBUtils.escapeSql(query);
        String selection = "localnovel_dir=0 AND localnovel_name LIKE '%" + query + "%'";

        // Unlike queryFolderNovels, a null folder here is not mapped to "x"; the folder condition
        // is left out completely.
        if (folder == null) {
            // this includes all novels
            c = resolver.query(MyContract.LocalNovels.getLogsUri(), LocalNovelsQuery.columns,
                    selection, null, sortExp);
        } else {
            selection += " AND localnovel_folder=?";
            String[] selectionArgs = new String[]{folder};
            c = resolver.query(MyContract.LocalNovels.getLogsUri(), LocalNovelsQuery.columns,
                    selection, selectionArgs, sortExp);
        }

        return readNovels(ctx, c);
    }

    /**
     * Turns cursor rows into LocalNovel objects and checks each path on disk. A row whose file
     * exists goes to toShow, except a directory that AppUtils.isPinnedFolder accepts, which is
     * held in pinned; a later pinned row replaces an earlier one. Rows whose file is missing are
     * deleted by row id, and in that case the method returns an empty list. A null cursor also
     * yields an empty list.
     */
    private static List<LocalNovel> readNovels(Context ctx, Cursor c) {
        List<LocalNovel> toDelete = new ArrayList<LocalNovel>();
        List<LocalNovel> toShow = new ArrayList<LocalNovel>();
        LocalNovel pinned = null;
        int sort = PrefsUtils.localNovelsSortBy(ctx);
        int order = PrefsUtils.localNovelsSortOrder(ctx);

        if (c != null) {
            c.getCount();

            try {
                while (c.moveToNext()) {
                    // Stops instead of reading from a cursor that was closed during the loop.
                    if (c.isClosed()) {
                        break;
                    }

                    LocalNovel novel = new LocalNovel();
                    novel.rowId = c.getInt(LocalNovelsQuery.ROWID);
                    novel.folder = c.getString(LocalNovelsQuery.FOLDER);
                    // "x" is the stored marker for top-level rows; callers see null instead.
                    if (novel.folder != null && novel.folder.equals("x")) {
                        novel.folder = null;
                    }
                    novel.path = c.getString(LocalNovelsQuery.PATH);
                    novel.name = c.getString(LocalNovelsQuery.NAME);
                    novel.isDir = c.getInt(LocalNovelsQuery.ISDIR) == 1;
                    // Values are read by the index constants in LocalNovelsQuery, so those
                    // constants must match the order of its columns array.
                    novel.coverPath = c.getString(LocalNovelsQuery.LASTPAGEPATH);
                    novel.chapterCount = c.getInt(LocalNovelsQuery.CHAPTERCOUNT);
                    novel.readCount = c.getInt(LocalNovelsQuery.READCOUNT);

                    File file = new File(novel.path);
                    if (file.exists()) {
                        // The modification time is only read when sort is 1, for the in-memory
                        // sort below.
                        if (sort == 1) {
                            novel.lastOpenTime = file.lastModified();
                        }

                        if (novel.isDir && AppUtils.isPinnedFolder(ctx, novel.path)) {
                            pinned = novel;
                        } else {
                            toShow.add(novel);
                        }
                    } else {
                        toDelete.add(novel);
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released even if a getter throws.
                DBUtils.closeCursor(c);
            }
        }

        if (!toDelete.isEmpty()) {
            int count = toDelete.size();
            // Row ids are boxed into an Integer[] for LocalNovellsHelper.deleteLocalNovelsById.
            Integer[] idList = new Integer[count];

            int i = 0;
            for (LocalNovel novel : toDelete) {
                idList[i++] = novel.rowId;
            }

            final LocalNovellsHelper loader = new LocalNovellsHelper(ctx);
            loader.deleteLocalNovelsById(idList);

            return new ArrayList<LocalNovel>();
        }

        // Sort 1 orders in memory: directories first, then by lastOpenTime, then by lower-cased
        // path, with extra flipping the direction. Example with order 1 (extra -1): comparing
        // times 100 and 200 gives -1 * -1 = 1, so the newer file comes first. Directories stay
        // first in both directions because that branch ignores extra.
        if (!toShow.isEmpty() && sort == 1) {
            LocalNovel[] tmp1 = toShow.toArray(new LocalNovel[0]);

            final int extra = order == 0 ? 1 : -1;
            Arrays.sort(tmp1, (o1, o2) -> {
                // dirs first
                if (o1.isDir != o2.isDir) {
                    return o1.isDir ? -1 : 1;
                }

                // sort by mod. date
                if (o1.lastOpenTime != o2.lastOpenTime) {
                    if (o1.lastOpenTime > o2.lastOpenTime) {
                        return 1 * extra;
                    } else {
                        return -1 * extra;
                    }
                }

                // sort again by path
                return o1.path.toLowerCase(Locale.US).compareTo(o2.path.toLowerCase(Locale.US)) * extra;
            });

            toShow.clear();
            // Arrays.asList returns a fixed-size list backed by tmp1; clearing the old list does
            // not affect it.
            toShow = Arrays.asList(tmp1);
        }

        if (pinned != null) {
            // Copied into an ArrayList because the Arrays.asList result cannot grow. The pinned
            // folder then takes index 0, ahead of every other entry whatever the sort.
            toShow = new ArrayList<LocalNovel>(toShow);
            toShow.add(0, pinned);
        }

        return toShow;
    }

    /**
     * Recursively walks topFolder and adds one row to the shared batch q for each readable,
     * non-hidden directory and each .txt or .epub file, writing the batch through
     * LocalNovellsHelper. topFlag marks the starting folder, whose entries get the folder value
     * "x"; nested entries record their parent path. A call with level above 4 returns at once.
     * Starting at level 1, contents are listed four folders deep, and the deepest folders still
     * get their own row from the level-4 call.
     */
    public static void scanFolder(Context ctx, String topFolder, boolean topFlag, int level, ArrayList<ContentValues> q) {
        if (level > 4) {
            return;
        }

        // A call with topFlag true deletes nothing here.
        if (!topFlag && level == 1) {
            // clear the records under this folder, they are inserted again below
            final LocalNovellsHelper loader = new LocalNovellsHelper(ctx);
            loader.deleteLocalNovelsByFolder(new String[]{topFolder});
        }

        // Recursive calls pass the same q, so entries from every level collect in one list until
        // it is flushed.
        if (q == null) {
            q = new ArrayList<ContentValues>();
        }

        final File baseFolder = new File(topFolder);
        File[] files = baseFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Accepts readable entries whose names do not start with a dot: any directory, or
                // a file ending in .txt or .epub in any letter case.
                if (pathname.canRead() && !pathname.getName().startsWith(".")) {
                    if (pathname.isDirectory()) {
                        return true;
                    }

                    String name = pathname.getName().toLowerCase(Locale.US);
                    return name.endsWith(".txt") || name.endsWith(".epub");
                }

                return false;
            }
        });

        // listFiles returns null when the path cannot be listed as a directory. In that case, and
        // for an empty folder, this call adds nothing and flushes nothing.
        if (files == null || files.length == 0) {
            return;
        }

        // One timestamp is shared by every file found in this call.
        final long timestamp = TimeUtils.now();
        String dlFolder = PrefsHelper.getInstance(ctx).dLFolder();
        File downloadDir = new File(dlFolder);

        for (File f : files) {
            if (f.isDirectory()) {
                // The download folder is neither scanned nor given a row, because continue skips
                // the rest of the loop body.
                if (f.equals(downloadDir)) {
                    continue;
                }

                // recurse into subfolders
                scanFolder(ctx, f.getAbsolutePath(), false, level + 1, q);
            }

            // A directory's own row is added after its contents were scanned, so its child rows
            // come before it in q.
            LocalNovel novel = new LocalNovel();
            novel.isDir = f.isDirectory();
            if (topFlag) {
                // entries at the top level have no parent folder
                novel.folder = "x";
            } else {
                novel.folder = f.getParent();
            }
            novel.path = f.getAbsolutePath();
            novel.name = f.getName();

            // Only files get the scan timestamp, which the timestamp sort in queryFolderNovels
            // reads.
            if (!novel.isDir) {
                novel.timestamp = timestamp;
            }

            q.add(novel.toContentValues());
        }

        // Example: a level-3 call that brings q to 101 entries writes all 101 and clears q.
        // Smaller nested batches stay in q until the level-1 call or the top call flushes them.
        if (!q.isEmpty()) {
            // flush at the first levels or when the batch grows large
            if (topFlag || level == 1 || q.size() > 100) {
                final LocalNovellsHelper loader = new LocalNovellsHelper(ctx);
                loader.insertLocalNovels(q.toArray(new ContentValues[0]));
                q.clear();
            }
        }
    }

    /**
     * Projection shared by both queries. Each index constant is its column's position in columns,
     * so reordering one means reordering the other.
     */
    interface LocalNovelsQuery {

        public static final String[] columns = {
                "_id",
                "localnovel_folder",
                "localnovel_path",
                "localnovel_name",
                "localnovel_dir",
                "localnovel_last_paged_name",

                "localnovel_progress",
                "localnovel_pagedprogress"
        };

        public static final int ROWID = 0;
        public static final int FOLDER = 1;
        public static final int PATH = 2;
        public static final int NAME = 3;
        public static final int ISDIR = 4;
        public static final int LASTPAGEPATH = 5;

        public static final int CHAPTERCOUNT = 6;
        public static final int READCOUNT = 7;

    }
}
