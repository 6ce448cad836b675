/*
 * Room entity for a saved novel, which also serves as a favourite row in the favourites list. Rows
 * are unique by url, and equals and hashCode use the url alone, so sets and maps treat two objects
 * with the same url as one favourite whatever their other fields. isTheSame compares more: id,
 * flags, url, name, alias, author, tag and last chapter name.
 */
package tw.mivetra.easyreader.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.Objects;

/**
 * Room entity for tbl_favorites, in the schema the provider's createFavoritesTableWithAlias builds.
 */
@Entity(tableName = Favorite.TABLE_NAME, indices = {@Index(value = {"url"}, unique = true)})
public class Favorite extends FavObj {

    public static final String TABLE_NAME = "tbl_favorites";

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    public int id;

    @NonNull
    public String host = "";

    @NonNull
    public String name = "";

    @ColumnInfo(name = "fav_alias")
    public String alias;

    @NonNull
    public String url = "";

    @ColumnInfo(name = "lastchaptername")
    public String lastChapterName;

    @ColumnInfo(name = "lastchapterurl")
    public String lastChapterUrl;

    @ColumnInfo(name = "fav_author")
    public String author;

    public String tag;

    @ColumnInfo(name = "cat_id")
    public String catId;

    @ColumnInfo(name = "added_time", defaultValue = "0")
    public long addedTime;

    @ColumnInfo(defaultValue = "0")
    public int updated;

    // New objects start subscribed, matching the column default of 1.
    @ColumnInfo(defaultValue = "1")
    public int subscribed = 1;

    @ColumnInfo(name = "clickcount", defaultValue = "0")
    public int clickCount;

    @ColumnInfo(defaultValue = "0")
    public int completed;

    @ColumnInfo(name = "fav_dirty", defaultValue = "0")
    public int dirty;

    @ColumnInfo(name = "fav_deleted", defaultValue = "0")
    public int deleted;

    @ColumnInfo(name = "fav_recent", defaultValue = "0")
    public long recentTimestamp;

    @ColumnInfo(name = "fav_check", defaultValue = "0")
    public long checkTimestamp;

    @ColumnInfo(defaultValue = "0")
    public long timestamp;

    public String cloudId;

    public boolean isDeleted() {
        // Only exactly 1 counts as deleted, while the flags below treat any non-zero value as set;
        // for example deleted=2 reads false here, but updated=2 reads true.
        return deleted == 1;
    }

    public boolean isUpdated() {
        return updated != 0;
    }

    public boolean isSubscribed() {
        return subscribed != 0;
    }

    public boolean isCompleted() {
        return completed != 0;
    }

    /** The alias, or the name when there is none. */
    public String getAlias() {
        // An empty alias counts as none, so "" falls back to the name just as null does.
        return TextUtils.isEmpty(alias) ? name : alias;
    }

    /** A new row (no id) of the same novel, for markCheckUpdate to insert. */
    public Favorite getFavToCheckUpdate() {
        // id stays 0, so Room's autoGenerate assigns a new one on insert. Only host, name, url and
        // the last chapter are copied; the other fields take their defaults, such as subscribed 1
        // and catId null.
        Favorite f = new Favorite();
        f.host = host;
        f.name = name;
        f.url = url;
        f.lastChapterName = lastChapterName;
        f.lastChapterUrl = lastChapterUrl;
        return f;
    }

    @Override
    public boolean isCat() {
        return false;
    }

    // Two favourites are equal when their urls match: a row is found by a copy with only its url.
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Favorite && url.equals(((Favorite) obj).url);
    }

    @Override
    public int hashCode() {
        // Uses the url alone so that hashing agrees with equals.
        return url.hashCode();
    }

    @Override
    public boolean isTheSame(FavObj obj) {
        if (!(obj instanceof Favorite)) {
            return false;
        }
        Favorite f = (Favorite) obj;
        // alias, author, tag and lastChapterName go through Objects.equals because they may be
        // null; url and name are non-null fields and use equals directly.
        return id == f.id && updated == f.updated && completed == f.completed && url.equals(f.url)
                && name.equals(f.name) && Objects.equals(alias, f.alias) && Objects.equals(author, f.author)
                && Objects.equals(tag, f.tag) && Objects.equals(lastChapterName, f.lastChapterName);
    }
}
