/*
 * Stores one reading bookmark as a row of tbl_bookmarks. A row holds the novel url, the chapter,
 * and the scroll offset, content size and percent reached in that chapter, plus the sync flags
 * deleted and dirty. A row can be built from ContentValues keyed by column name, or turned to and
 * from JSON by the nested Gson adapter. The JSON keys differ from the column names: host, name,
 * chapterIdx and addtime. In saving mode the adapter writes only the chapter and position fields.
 * validateData checks that the fields a usable bookmark needs are set.
 */
package tw.mivetra.easyreader.data;

import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * markId is unique, so no two rows can share it. url and chapterurl are indexed because they are
 * the columns the DAO's queries filter on.
 */
@Entity(
        tableName = Bookmark.TABLE_NAME,
        indices = {
                @Index(value = { "markId" }, unique = true),
                @Index(value = { "url" }),
                @Index(value = { "chapterurl" }),
        }
)
public class Bookmark {

    public static final String TABLE_NAME = "tbl_bookmarks";

    // Room generates this local row key. markId is a separate value: it is what the JSON carries
    // and what validateData requires.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    public int id;

    public long markId;

    public String desc;

    @ColumnInfo(name = "bookmark_host")
    public String host;

    @ColumnInfo(name = "bookmark_name")
    public String name;

    @NonNull
    public String url;

    // The -1 is a SQL column default. A Bookmark built in Java starts at 0 and keeps 0 when
    // fromContentValues finds no bookmark_chapteridx key.
    @ColumnInfo(name = "bookmark_chapteridx", defaultValue = "-1")
    public int chapterIdx;

    @NonNull
    @ColumnInfo(name = "chaptername")
    public String chapterName;

    @NonNull
    @ColumnInfo(name = "chapterurl")
    public String chapterUrl;

    @ColumnInfo(defaultValue = "0")
    public int scrolly;

    @ColumnInfo(name = "contentheight", defaultValue = "0")
    public int contentHeight;

    @ColumnInfo(name = "contentlen", defaultValue = "0")
    public int contentLen;

    @ColumnInfo(defaultValue = "0")
    public int percent;

    @ColumnInfo(name = "bookmark_addtime", defaultValue = "0")
    public long addedTime;

    @ColumnInfo(defaultValue = "0")
    public long timestamp;

    public String cloudId;

    // Copies only the keys present in values, using the column names as keys. Any absent key
    // leaves the Java default, for example chapterIdx stays 0 and not -1. Id, deleted, dirty and
    // cloudId are not read, so they stay 0 or null.
    public static Bookmark fromContentValues(ContentValues values) {
        Bookmark bm = new Bookmark();
        if(values.containsKey("markId")) {
            bm.markId = values.getAsLong("markId");
        }

        if(values.containsKey("desc")) {
            bm.desc = values.getAsString("desc");
        }

        if(values.containsKey("bookmark_host")) {
            bm.host = values.getAsString("bookmark_host");
        }

        if(values.containsKey("bookmark_name")) {
            bm.name = values.getAsString("bookmark_name");
        }

        if(values.containsKey("url")) {
            bm.url = values.getAsString("url");
        }

        if(values.containsKey("bookmark_chapteridx")) {
            bm.chapterIdx = values.getAsInteger("bookmark_chapteridx");
        }

        if(values.containsKey("chaptername")) {
            bm.chapterName = values.getAsString("chaptername");
        }

        if(values.containsKey("chapterurl")) {
            bm.chapterUrl = values.getAsString("chapterurl");
        }

        if(values.containsKey("scrolly")) {
            bm.scrolly = values.getAsInteger("scrolly");
        }

        if(values.containsKey("contentheight")) {
            bm.contentHeight = values.getAsInteger("contentheight");
        }

        if(values.containsKey("contentlen")) {
            bm.contentLen = values.getAsInteger("contentlen");
        }

        if(values.containsKey("percent")) {
            bm.percent = values.getAsInteger("percent");
        }

        if(values.containsKey("bookmark_addtime")) {
            bm.addedTime = values.getAsLong("bookmark_addtime");
        }

        if(values.containsKey("timestamp")) {
            bm.timestamp = values.getAsLong("timestamp");
        }

        return bm;
    }

    // Only the exact value 1 reads as deleted; 0 or any other value reads as not deleted.
    public boolean isDeleted() {
        return deleted == 1;
    }

    public boolean isDirty() {
        return dirty == 1;
    }

    public Bookmark() {}

    /**
     * 0 means not deleted
     */
    @ColumnInfo(name = "bookmark_deleted", defaultValue = "0")
    public int deleted;

    /**
     * 0 means synced
     */
    @ColumnInfo(name = "bookmark_dirty", defaultValue = "0")
    public int dirty;

    // Parses with the adapter in full mode. JSON keys the adapter does not know are skipped, and
    // fields missing from the JSON keep their Java defaults.
    public static Bookmark get(String jsonObj) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Bookmark.class, new MyTypeAdapter(false));
        builder.registerTypeAdapter(BookmarkData.class, new MyTypeAdapter(false));
        return builder.create().fromJson(jsonObj, Bookmark.class);
    }

    // When the other bookmark's host is set, the two are equal if the hosts match; otherwise they
    // are compared by url. Chapter, position and markId play no part, so two bookmarks on
    // different chapters with the same host are equal.
    @Override
    public boolean equals(@Nullable Object obj) {
        if(obj instanceof Bookmark) {
            Bookmark bm = (Bookmark) obj;
            if(bm.host == null) {
                return bm.url.equals(url);
            }

            return bm.host.equals(host);
        }

        return false;
    }

    public String toJson() {
        return toJson(false);
    }

    // With saving true only the six chapter and position keys are written. For example, the output
    // is
    // {"chaptername":..,"chapterurl":..,"scrolly":..,"contentheight":..,"contentlen":..,"percent":..},
    // with no markId, url or times.
    public String toJson(boolean saving) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Bookmark.class, new MyTypeAdapter(saving));
        builder.registerTypeAdapter(BookmarkData.class, new MyTypeAdapter(saving));
        return builder.create().toJson(this);
    }

    private static class MyTypeAdapter extends TypeAdapter<Bookmark> {
        boolean saving;
        MyTypeAdapter(boolean b) {
            saving = b;
        }

        /**
         * The same adapter is registered for BookmarkData, but it writes only Bookmark's fields,
         * so alias, tag, author and counts never reach the JSON.
         */
        @Override
        public void write(JsonWriter writer, Bookmark bm) throws IOException {
            writer.beginObject();

            if(!saving) {
                writer.name("markId").value(bm.markId);
                writer.name("desc").value(bm.desc);
                writer.name("host").value(bm.host);
                writer.name("name").value(bm.name);
                writer.name("url").value(bm.url);
                writer.name("chapterIdx").value(bm.chapterIdx);
            }

            writer.name("chaptername").value(bm.chapterName);
            writer.name("chapterurl").value(bm.chapterUrl);
            writer.name("scrolly").value(bm.scrolly);
            writer.name("contentheight").value(bm.contentHeight);
            writer.name("contentlen").value(bm.contentLen);
            writer.name("percent").value(bm.percent);

            // The JSON key is addtime, not the column name bookmark_addtime; read maps it back to
            // addedTime.
            if(!saving) {
                writer.name("addtime").value(bm.addedTime);
                writer.name("timestamp").value(bm.timestamp);
            }

            writer.endObject();
        }

        @Override
        public Bookmark read(JsonReader reader) throws IOException {
            Bookmark bm = new Bookmark();

            reader.beginObject();
            String key;
            while(reader.hasNext()) {
                key = reader.nextName();
                switch (key) {
                    case "markId":
                        bm.markId = reader.nextLong();
                        break;
                    case "desc":
                        bm.desc = reader.nextString();
                        break;
                    case "host":
                        bm.host = reader.nextString();
                        break;
                    case "name":
                        bm.name = reader.nextString();
                        break;
                    case "url":
                        bm.url = reader.nextString();
                        break;
                    case "chapterIdx":
                        bm.chapterIdx = reader.nextInt();
                        break;
                    case "chaptername":
                        bm.chapterName = reader.nextString();
                        break;
                    case "chapterurl":
                        bm.chapterUrl = reader.nextString();
                        break;
                    case "scrolly":
                        bm.scrolly = reader.nextInt();
                        break;
                    case "contentheight":
                        bm.contentHeight = reader.nextInt();
                        break;
                    case "contentlen":
                        bm.contentLen = reader.nextInt();
                        break;
                    case "percent":
                        bm.percent = reader.nextInt();
                        break;
                    case "addtime":
                        bm.addedTime = reader.nextLong();
                        break;
                    case "timestamp":
                        bm.timestamp = reader.nextLong();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();

            return bm;
        }
    }

    // markId 0 counts as unset. A bookmark parsed from saving-mode JSON therefore fails, because
    // that JSON has no markId or url.
    public boolean validateData() {
        return markId != 0 && url != null && chapterName != null && chapterUrl != null;
    }
}
