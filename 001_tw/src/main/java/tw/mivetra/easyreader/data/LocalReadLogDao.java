/*
 * Room DAO that keeps reading positions for local files in tbl_local_readlogs, one row per file
 * and chapterfile key. A paged_idx of -1 marks a whole-file row, and other values mark page rows.
 * The add methods insert rows stamped with the current time, and the save and update methods only
 * change rows that already exist. So a position is kept only after a matching insert has run.
 * saveReadLog and saveNamedLog try the plain key first and, when no row changes, retry once with
 * the path~weakapp~key form that the weakapp add methods write. Path deletes sort their paths into
 * directories and files by checking the filesystem.
 */
package tw.mivetra.easyreader.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.TimeUtils;

@Dao
public abstract class LocalReadLogDao {
    @Insert
    abstract long insertLog(LocalReadLog log);

    @Query("DELETE FROM tbl_local_readlogs WHERE file=:folder")
    abstract void deleteLogsOfPath(String folder);

    @Query("DELETE FROM tbl_local_readlogs WHERE file=:folder AND chapterfile=:name")
    abstract void deleteLogOfName(String folder, String name);

    @Query("DELETE FROM tbl_local_readlogs WHERE file=:file AND paged_idx=:pagedIdx")
    abstract void deleteLogsOfPathKey(String file, String pagedIdx);

    @Query("SELECT paged_idx FROM tbl_local_readlogs WHERE file=:folder")
    public abstract LiveData observeLogs(String folder);

    @Query("SELECT chapterfile FROM tbl_local_readlogs WHERE file=:folder")
    public abstract LiveData observeLogsByPath(String folder);

    /**
     * The first argument is matched against the folder column and the second against the file
     * column.
     */
    @Query("SELECT chapterfile FROM tbl_local_readlogs WHERE folder=:file AND file=:key")
    public abstract LiveData observeLog(String file, String key);

    @Query("SELECT paged_idx FROM tbl_local_readlogs WHERE folder=:folder AND file=:text")
    public abstract LiveData observeLogByName(String folder, String text);

    @Query("SELECT * FROM tbl_local_readlogs WHERE file=:file AND chapterfile=:key")
    public abstract LocalReadLog getLog(String file, String key);

    /**
     * Like getLog, but also requires the folder column to equal path.
     */
    @Query("SELECT * FROM tbl_local_readlogs WHERE folder=:path AND file=:key AND chapterfile=:nameKey")
    public abstract LocalReadLog getLogByKey(String path, String key, String nameKey);

    @Query("DELETE FROM tbl_local_readlogs")
    public abstract void deleteAll();

    /**
     * Only updates, never inserts; returns how many rows matched file and key, and 0 tells
     * saveReadLog to retry under the weakapp key.
     */
    @Query("UPDATE tbl_local_readlogs SET progress=:progress, scrolly=:scrollY, contentheight=:contentHeight, timestamp=:createdon" +
            " WHERE file=:file AND chapterfile=:key")
    abstract int upsertLog(String file, String key, int progress, int scrollY, int contentHeight, long createdon);

    /**
     * Writes last_paged_name and last_paged_idx, which the LocalNovelLog view reads as
     * last_chaptername and uses to find the page row.
     */
    @Query("UPDATE tbl_local_readlogs SET last_paged_name=:name, last_paged_idx=:progress,timestamp=:createdon WHERE file=:file AND chapterfile=:key")
    abstract int updateLog(String file, String key, String name, int progress, long createdon);

    /**
     * The row under key moves to key2 and takes the text and index; the count is 0 when no row
     * has key.
     */
    @Query("UPDATE tbl_local_readlogs SET chapterfile=:key2, last_paged_name=:text, last_paged_idx=:progress,timestamp=:createdon WHERE" +
            " file=:file AND chapterfile=:key")
    abstract int updateLogWithFallback(String file, String key, String key2, String text, int progress, long createdon);

    /**
     * This touches every row of the file (a txt read as one file has only its paged_idx -1 row).
     * Nothing happens if the file has no row.
     */
    @Query("UPDATE tbl_local_readlogs SET progress=:progress, scrolly=:scrollY, contentheight=:contentHeight, timestamp=:createdon" +
            " WHERE file=:file")
    abstract void updatePositionRow(String file, int progress, int scrollY, int contentHeight, long createdon);

    /**
     * The list becomes an array for deletePaths, so an empty list deletes nothing.
     */
    public void deletePathList(List paths) {
        deletePaths((String[])paths.toArray(new String[0]));
    }

    /**
     * Directory paths remove every row whose folder equals the path, and other paths remove rows
     * whose file equals it. A path that does not exist fails isDirectory and is treated as a file.
     */
    public void deletePaths(String... paths) {
        if (paths.length == 0) {
            return;
        }

        // Several paths become at most two IN deletes, for example a directory /a and a file
        // /a/b.txt give one folder delete and one file delete.
        if (paths.length > 1) {
            List files = new ArrayList();
            List dirs = new ArrayList();

            for (String path : paths) {
                File f = new File(path);
                if (f.isDirectory()) {
                    dirs.add(path);
                } else {
                    files.add(path);
                }
            }

            deleteDirectories(dirs);
            deleteFiles(files);
        } else {
            File f = new File(paths[0]);
            if (f.isDirectory()) {
                deleteDirectoryPaths(paths[0]);
            } else {
                deleteFilePaths(paths[0]);
            }
        }
    }

    @Query("DELETE FROM tbl_local_readlogs WHERE file IN (:path)")
    abstract void deleteFilePaths(String... path);

    @Query("DELETE FROM tbl_local_readlogs WHERE folder IN (:path)")
    abstract void deleteDirectoryPaths(String... path);

    private void deleteDirectories(List dirs) {
        // Skips the query when the split left no path of this kind.
        if (dirs.isEmpty()) {
            return;
        }

        deleteDirectoryPaths((String[])dirs.toArray(new String[0]));
    }

    private void deleteFiles(List dirs) {
        if (dirs.isEmpty()) {
            return;
        }

        deleteFilePaths((String[])dirs.toArray(new String[0]));
    }

    /**
     * A null or empty list does nothing.
     */
    public void deleteLogsByPaths(String folder, List paths) {
        if (paths == null || paths.isEmpty()) {
            return;
        }

        deleteLogEntries(folder, paths);
    }

    void deleteLogEntries(String folder, List paths) {
        // With no folder, each entry is a file path and all its rows are removed.
        if (folder == null) {
            for (Iterator i = paths.iterator(); i.hasNext(); ) {
                String path = (String) i.next();
                deleteLogsOfPath(path);
            }
        } else {
            // Otherwise folder is matched against the file column and each entry against
            // paged_idx, so ("/b/n.txt", ["3"]) removes page row 3 of that file.
            for (Iterator i = paths.iterator(); i.hasNext(); ) {
                String path = (String) i.next();
                deleteLogsOfPathKey(folder, path);
            }
        }
    }

    public void deleteLogsOfNames(String folder, List names) {
        if (names == null || names.isEmpty()) {
            return;
        }

        deleteLogsOfNamesList(folder, names);
    }

    /**
     * Issues one delete per name, removing the row whose file is folder and whose chapterfile is
     * that name.
     */
    void deleteLogsOfNamesList(String folder, List names) {
        for (Iterator i = names.iterator(); i.hasNext(); ) {
            String name = (String) i.next();
            deleteLogOfName(folder, name);
        }
    }

    /**
     * The key path_idx is the chapterfile that addPagedReadLog writes, for example "/b/n.txt" and
     * 3 give "/b/n.txt_3". The update count is ignored and there is no retry.
     */
    public void saveChapterLog(String path, int chapterIdx, int progress, int scrollY, int contentHeight) {
        long curr = TimeUtils.getCurrentTimeMillis();
        String key = path + "_" + chapterIdx;
        upsertLog(path, key, progress, scrollY, contentHeight, curr);
    }

    /**
     * If the retry also matches nothing, nothing is stored, because the second count is not
     * checked. The retry gets its own timestamp.
     */
    public void saveReadLog(String path, String key, int progress, int scrollY, int contentHeight) {
        long curr = TimeUtils.getCurrentTimeMillis();
        int rows = upsertLog(path, key, progress, scrollY, contentHeight, curr);
        if (rows == 0) {
            // no row matched the plain key, retry with the weakapp key
            key = path + "~weakapp~" + key;
            upsertLog(path, key, progress, scrollY, contentHeight, TimeUtils.getCurrentTimeMillis());
        }
    }

    /**
     * Makes a single attempt under the key as given, with no weakapp retry.
     */
    public void updateLogText(String file, String key, String text, int progress) {
        long curr = TimeUtils.getCurrentTimeMillis();
        updateLog(file, key, text, progress, curr);
    }

    public void saveNamedLog(String file, String key, String text, int progress) {
        long curr = TimeUtils.getCurrentTimeMillis();
        // As in saveReadLog: the plain key first (kept as it is), then the file~weakapp~key form.
        int rows = updateLog(file, key, text, progress, curr);
        if (rows == 0) {
            key = file + "~weakapp~" + key;
            updateLog(file, key, text, progress, TimeUtils.getCurrentTimeMillis());
        }
    }

    public void updatePosition(String file, int progress, int scrollY, int contentHeight) {
        long curr = TimeUtils.getCurrentTimeMillis();
        updatePositionRow(file, progress, scrollY, contentHeight, curr);
    }

    /**
     * Paired URIs get the folder "x". Other paths get their parent directory, and File.getParent
     * is null for a path with no separator.
     */
    public void addPagedReadLog(String file, int idx, int progress, int scrollY, int contentHeight) {
        LocalReadLog log = new LocalReadLog();
        if (IOUtils.isPairedUri(file)) {
            log.folder = "x";
        } else {
            File f = new File(file);
            log.folder = f.getParent();
        }
        log.file = file;
        // Same path_idx form that saveChapterLog updates later.
        log.chapterFile = file + "_" + idx;
        log.pagedIdx = idx;
        log.progress = progress;
        log.scrollY = scrollY;
        log.contentHeight = contentHeight;
        log.timestamp = TimeUtils.getCurrentTimeMillis();
        insertLog(log);
    }

    /**
     * Unlike addPagedReadLog, this makes no paired-URI check, so folder is always File.getParent
     * of path.
     */
    public void addLastReadLog(String path, String name, int progress, int scrollY, int contentHeight) {
        File f = new File(path);
        LocalReadLog log = new LocalReadLog();
        log.folder = f.getParent();
        log.file = path;
        log.chapterFile = name;
        // paged_idx -1 marks the whole-file row the LocalNovelLog view joins. Here key is the name as given, with no path prefix.
        log.pagedIdx = -1;
        log.progress = progress;
        log.scrollY = scrollY;
        log.contentHeight = contentHeight;
        log.timestamp = TimeUtils.getCurrentTimeMillis();
        insertLog(log);
    }

    /**
     * scrollY and contentHeight are left unset here.
     */
    public void addReadLogWithText(String f, String key, int lastPagedIdx, String text, int progress) {
        File file = new File(f);
        LocalReadLog log = new LocalReadLog();
        log.folder = file.getParent();
        log.file = f;
        log.chapterFile = key;
        // lastPagedIdx is stored as pagedIdx; progress (the page read last) goes to last_paged_idx,
        // where updateLogText writes it.
        log.pagedIdx = lastPagedIdx;
        log.lastPagedName = text;
        log.lastPagedIdx = progress;
        log.timestamp = TimeUtils.getCurrentTimeMillis();
        insertLog(log);
    }

    /**
     * The chapterfile matches the retry key in saveReadLog, so saveReadLog(path, name, ...)
     * updates this row on its second attempt, for example "/b/n.txt" and "c1" give
     * "/b/n.txt~weakapp~c1".
     */
    public void addWeakappPagedLog(String path, String name, int idx, int progress, int scrollY, int contentHeight) {
        File file = new File(path);
        LocalReadLog log = new LocalReadLog();
        log.folder = file.getParent();
        log.file = path;
        log.chapterFile = path + "~weakapp~" + name;
        log.pagedIdx = idx;
        log.progress = progress;
        log.scrollY = scrollY;
        log.contentHeight = contentHeight;
        log.timestamp = TimeUtils.getCurrentTimeMillis();
        insertLog(log);
    }

    /**
     * This is a whole-file row under the weakapp key, which the retry in saveNamedLog updates.
     * Unlike addReadLogWithText, it stores progress in the progress column and leaves
     * last_paged_idx unset.
     */
    public void addWeakappLastLog(String path, String name, String text, int progress) {
        File file = new File(path);
        LocalReadLog log = new LocalReadLog();
        log.folder = file.getParent();
        log.file = path;
        log.chapterFile = path + "~weakapp~" + name;
        log.pagedIdx = -1;
        log.lastPagedName = text;
        log.progress = progress;
        log.timestamp = TimeUtils.getCurrentTimeMillis();
        insertLog(log);
    }
}
