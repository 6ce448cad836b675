/*
 * Room data access for reading notes. Public wrapper methods stamp times from TimeUtils, choose
 * between flagging a row deleted and removing it, then delegate to the generated abstract queries
 * on tbl_note. Reads meant for display go through the readnotedata view, mostly as LiveData that
 * Room re-emits when the underlying tables change. Reads of active or dirty rows return plain
 * ReadNote lists. Sort and search statements are built as raw SQL strings so that the ORDER BY key
 * and its direction can vary.
 */
package tw.mivetra.easyreader.data;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.room.Transaction;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

import tw.mivetra.easyreader.util.TimeUtils;

@Dao
public abstract class ReadNoteDao {

    /** With dirty (notes synced) every note is flagged deleted, else all are removed. */
    public void deleteAll(boolean dirty) {
        if (dirty) {
            markAllDeletedAt(TimeUtils.getCurrentTimeMillis());
        } else {
            clearAllNotes();
        }
    }

    /**
     * True flags every live note deleted with one shared timestamp; false runs deleteAllMarked,
     * which sets deleted back to 0 on flagged rows instead of removing anything.
     */
    public void setAllDeleted(boolean delete) {
        if (delete) {
            markAllDeletedAt(TimeUtils.getCurrentTimeMillis());
        } else {
            deleteAllMarked();
        }
    }

    public void setNoteDeleted(long noteid, boolean deleted) {
        if (deleted) {
            markDeletedAt(noteid, TimeUtils.getCurrentTimeMillis());
        } else {
            deleteById(noteid);
        }
    }

    public void setNotesDeleted(boolean deleted, List<Long> noteIds) {
        setDeletedFlags(noteIds, deleted);
    }

    public ReadNote findNote(String host, String url) {
        return queryNote(host, url);
    }

    /**
     * Rows flagged deleted are left out. sortBy 0 orders by alias when present, else by name; any
     * other value orders by timestamp. order 0 appends ASC and anything else DESC, so sortBy 1
     * with order 1 yields "... ORDER BY timestamp DESC".
     */
    @NonNull
    public LiveData<List<ReadNoteData>> getSortedNotes(int sortBy, int order) {
        String orderSql = null;
        if (sortBy == 0) {
            orderSql = "SELECT * FROM readnotedata WHERE deleted=0 ORDER BY" + " CASE WHEN alias IS NOT NULL THEN alias ELSE name END";
        } else {
            orderSql = "SELECT * FROM readnotedata WHERE deleted=0 ORDER BY" + " timestamp";
        }
        if (order == 0) {
            orderSql = orderSql + " ASC";
        } else {
            orderSql = orderSql + " DESC";
        }
        return queryLiveData(new SimpleSQLiteQuery(orderSql));
    }

    /**
     * The keyword fills both placeholders and is matched as a substring against alias when one
     * exists, otherwise against name. A % or _ in the keyword acts as a LIKE wildcard, and a null
     * keyword makes each pattern NULL, so nothing matches.
     */
    public LiveData<List<ReadNoteData>> searchNotes(String keyword, int sortBy, int order) {
        String orderSql = null;
        if (sortBy == 0) {
            orderSql = "SELECT * FROM readnotedata WHERE deleted=0 AND ((alias IS NULL AND name LIKE '%' || ? || '%') OR (alias IS NOT NULL AND alias LIKE '%' || ? || '%') ) ORDER BY" + " CASE WHEN alias IS NOT NULL THEN alias ELSE name END";
        } else {
            orderSql = "SELECT * FROM readnotedata WHERE deleted=0 AND ((alias IS NULL AND name LIKE '%' || ? || '%') OR (alias IS NOT NULL AND alias LIKE '%' || ? || '%') ) ORDER BY" + " timestamp";
        }
        if (order == 0) {
            orderSql += " ASC";
        } else {
            orderSql += " DESC";
        }
        return queryLiveData(new SimpleSQLiteQuery(orderSql, new String[] { keyword, keyword }));
    }

    /**
     * For each note, every row with the same url, from any host, is removed first, so an incoming
     * note with a different noteId leaves no second row for that url.
     */
    public void replaceNotes(List<ReadNote> notes) {
        for (ReadNote note : notes) {
            // 先移除舊的同 URL
            deleteByUrl(note.url);
            insertRows(note);
        }
    }

    @Query("SELECT * FROM tbl_note WHERE host=:host AND url=:url LIMIT 1")
    abstract ReadNote queryNote(String host, String url);

    /**
     * observedEntities names the view because Room cannot analyse raw SQL; the tables behind the
     * view decide when the LiveData refreshes.
     */
    @NonNull
    @RawQuery(observedEntities = ReadNoteData.class)
    abstract LiveData<List<ReadNoteData>> queryLiveData(SupportSQLiteQuery query);

    /**
     * A conflicting noteId overwrites the existing row. One rowid is returned per inserted note,
     * in argument order.
     */
    @Insert(entity = ReadNote.class, onConflict = OnConflictStrategy.REPLACE)
    @NonNull
    abstract long[] insertRows(ReadNote... notes);

    @Query("SELECT * FROM readnotedata")
    @NonNull
    public abstract List<ReadNoteData> getAllNotes();

    @Query("SELECT * FROM tbl_note WHERE deleted=0")
    @NonNull
    public abstract List<ReadNote> getActiveNotes();

    @Query("SELECT * FROM tbl_note WHERE dirty=1")
    @NonNull
    public abstract List<ReadNote> getDirtyNotes();

    @Query("SELECT * FROM tbl_note WHERE noteId=:noteId AND url=:url LIMIT 1")
    @NonNull
    public abstract ReadNote findNoteById(long noteId, String url);

    @Query("SELECT COUNT(*) FROM tbl_note")
    public abstract int countNotes();

    /**
     * Writes the note text, sets dirty to 1 or 0 and moves timestamp to now; an unknown noteId
     * matches no row and changes nothing.
     */
    public void updateNote(long noteId, String note, boolean dirty) {
        updateFlags(note, dirty ? 1 : 0, TimeUtils.getCurrentTimeMillis(), noteId);
    }

    @Query("UPDATE tbl_note SET note=:note,dirty=:flags,timestamp=:timestamp WHERE noteId=:noteId")
    abstract void updateFlags(String note, int flags, long timestamp, long noteId);

    @Delete
    public abstract void deleteNote(ReadNote note);

    @Query("DELETE FROM tbl_note")
    public abstract void clearAllNotes();

    @Query("DELETE FROM tbl_note WHERE deleted=1")
    public abstract void purgeDeletedNotes();

    @Query("UPDATE tbl_note SET dirty=0")
    public abstract void clearDirty();

    @Query("DELETE FROM tbl_note WHERE url=:url")
    abstract void deleteByUrl(String url);

    // --- soft delete ---
    @Query("UPDATE tbl_note SET deleted=1,timestamp=:timestamp WHERE noteId=:noteId")
    abstract void markDeletedAt(long noteId, long timestamp);

    /**
     * Each id reads the clock on its own, so a long list can receive slightly different deletion
     * timestamps.
     */
    void setDeletedFlags(List<Long> noteIds, boolean deleted) {
        for (Long noteId : noteIds) {
            long id = noteId;
            if (deleted) {
                markDeletedAt(id, TimeUtils.getCurrentTimeMillis());
                continue;
            }
            deleteById(id);
        }
    }

    /**
     * Only live rows are touched, so notes that were already flagged keep their earlier deletion
     * timestamp.
     */
    @Query("UPDATE tbl_note SET deleted=1,timestamp=:timestamp WHERE deleted=0")
    abstract void markAllDeletedAt(long timestamp);

    @Query("UPDATE tbl_note SET deleted=0 WHERE deleted=1")
    abstract void deleteAllMarked();

    @Query("DELETE FROM tbl_note WHERE noteId=:noteId")
    abstract void deleteById(long noteId);

    /**
     * Unlike markDeletedAt, this leaves timestamp unchanged and needs both noteId and url to
     * match.
     */
    @Query("UPDATE tbl_note SET deleted=1 WHERE noteId=:noteId AND url=:url")
    public abstract void softDelete(long noteId, String url);

    /**
     * All flags are written in one transaction, so a failure part-way leaves none of them applied.
     */
    @Transaction
    public void softDeleteAll(List<ReadNote> notes) {
        for (ReadNote note : notes) {
            softDelete(note.noteId, note.url);
        }
    }

    @Query("DELETE FROM tbl_note WHERE noteId=:noteId")
    public abstract void purgeNote(long noteId);

    @Transaction
    public void deleteNotes(List<ReadNote> notes) {
        for (ReadNote note : notes) {
            deleteNote(note);
        }
    }

    /**
     * The new row starts live (deleted=0). noteId and timestamp come from two separate clock
     * reads, so they can differ by a millisecond.
     */
    public long insertNote(String host, String name, String url, String note, boolean dirty) {
        ReadNote newNote = new ReadNote();
        newNote.noteId = TimeUtils.getCurrentTimeMillis();
        newNote.host = host;
        newNote.name = name;
        newNote.url = url;
        newNote.note = note;
        newNote.timestamp = TimeUtils.getCurrentTimeMillis();
        newNote.dirty = dirty ? 1 : 0;
        newNote.deleted = 0;
        insertRows(newNote);
        // The noteId the other note calls look the row up by.
        return newNote.noteId;
    }

    /**
     * A null or empty list inserts nothing and returns the single-element array {0}, not an empty
     * array.
     */
    public long[] insertNoteList(List<ReadNote> noteList) {
        if (noteList != null && !noteList.isEmpty()) {
            return insertRows(noteList.toArray(new ReadNote[0]));
        }

        return new long[] { 0L };
    }

    @Query("SELECT * FROM readnotedata")
    public abstract LiveData<List<ReadNoteData>> observeAllNotes();

    @Query("SELECT * FROM readnotedata WHERE deleted=1")
    public abstract LiveData<List<ReadNoteData>> observeDeletedNotes();

    @Query("SELECT * FROM readnotedata WHERE host=:host")
    public abstract LiveData<List<ReadNoteData>> observeNotesByHost(String host);
}
