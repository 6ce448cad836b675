/*
 * Room entity for notes in tbl_note, which are also turned to and from JSON with Gson. Only
 * @Expose fields travel through JSON, so the row id and the dirty and deleted flags stay local.
 * fromJson copies a parsed note's exposed values into this object and resets both flags to 0.
 */
package tw.mivetra.easyreader.data;

import android.provider.BaseColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

/**
 * The unique index makes an insert with an existing noteId a constraint conflict; url is indexed
 * for lookups.
 */
@Entity(tableName = ReadNote.TABLE_NAME, indices = {@Index(value = "noteId", unique = true), @Index("url")})
public class ReadNote {
    public static final String TABLE_NAME = "tbl_note";

    @ColumnInfo(name = BaseColumns._ID) @PrimaryKey(autoGenerate = true) public int id;

    @Expose @NonNull public long noteId;
    @Expose @NonNull  public String host;
    @Expose @NonNull public String name;
    @Expose @NonNull public String url;
    @Expose public String note;
    @Expose public long timestamp;

    public int dirty;
    public int deleted;

    // Returns a new note in which fields without @Expose keep their Java defaults, so id, dirty
    // and deleted are 0.
    public static ReadNote get(String str) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.create();
        return gson.fromJson(str, ReadNote.class); // Expose only
    }

    // Equality depends only on noteId, so a note and its edited copy compare equal.
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof ReadNote) {
            ReadNote log = (ReadNote) obj;
            return log.noteId == noteId;
        }
        return false;
    }

    public void fromJson(String str) {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        // This Gson has no Expose filter, but only the exposed fields are copied, so this object's
        // id keeps its value.
        ReadNote log = gson.fromJson(str, ReadNote.class);
        noteId = log.noteId;
        host = log.host;
        name = log.name;
        url = log.url;
        note = log.note;
        timestamp = log.timestamp;
        dirty = 0;
        deleted = 0;
    }

    public String toJson() {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.create();
        return gson.toJson(this);
    }

    public boolean isDeleted() {
        // Only the value 1 counts; 0 or any other number reads as false.
        return deleted == 1;
    }

    public boolean isDirty() {
        return dirty == 1;
    }
}
