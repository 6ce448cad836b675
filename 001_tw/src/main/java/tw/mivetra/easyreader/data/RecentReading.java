/*
 * Room entity for tbl_recents, the list of recently opened items. A unique url index keeps one row
 * per url, and equals and hashCode also compare by url alone, which matches that index. get and
 * toJson carry an item through Gson with MyTypeAdapter, which writes host, name, url, cached and
 * timestamp but never _id.
 */
package tw.mivetra.easyreader.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

@Entity(tableName = RecentReading.TABLE_NAME, indices = { @Index(value="url", unique = true)} )
public class RecentReading {

    public static final String TABLE_NAME = "tbl_recents";

    // With autoGenerate, an id of 0 lets SQLite assign the next rowid, so an object parsed by get
    // (id 0) is inserted as a new row.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    public int id;

    @NonNull
    public String host;

    @NonNull
    public String name;

    @NonNull
    public String url;

    // Kept in the table as the integer 0 or 1, but written to JSON as a boolean.
    @ColumnInfo(defaultValue = "0")
    public int cached;

    @ColumnInfo(defaultValue = "0")
    public long timestamp;

    public static RecentReading get(String json) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(RecentReading.class, new MyTypeAdapter())
                .registerTypeAdapter(RecentReadingData.class, new MyTypeAdapter())
                .create();
        return gson.fromJson(json, RecentReading.class);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof RecentReading)) {
            return false;
        }

        RecentReading other = (RecentReading) obj;
        if (this.url == null) {
            return other.url == null;
        }

        return other.url != null && this.url.equals(other.url);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }

    // "LOCAL" is the host that RecentReadingDao.insertLocal assigns.
    public boolean isLocal() {
        return "LOCAL".equals(host);
    }

    public String toJson() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(RecentReading.class, new MyTypeAdapter())
                .registerTypeAdapter(RecentReadingData.class, new MyTypeAdapter())
                .create();
        return gson.toJson(this);
    }

    // Only the value 1 counts as cached; any other number reads as false.
    public boolean isCached() {
        return cached == 1;
    }

    private static class MyTypeAdapter extends TypeAdapter<RecentReading> {

        @Override
        public RecentReading read(JsonReader in) throws IOException {
            RecentReading rr = new RecentReading();
            in.beginObject();
            while (in.hasNext()) {
                final String name = in.nextName();
                switch (name) {
                    case "host":
                        rr.host = in.nextString();
                        break;
                    case "name":
                        rr.name = in.nextString();
                        break;
                    case "url":
                        rr.url = in.nextString();
                        break;
                    case "cached":
                        rr.cached = in.nextBoolean() ? 1 : 0;
                        break;
                    case "timestamp":
                        rr.timestamp = in.nextLong();
                        break;
                    default:
                        in.skipValue();
                        break;
                }
            }
            in.endObject();
            return rr;
        }

        @Override
        public void write(JsonWriter out, RecentReading value) throws IOException {
            out.beginObject();
            out.name("host").value(value.host);
            out.name("name").value(value.name);
            out.name("url").value(value.url);
            out.name("cached").value(value.isCached());
            out.name("timestamp").value(value.timestamp);
            out.endObject();
        }
    }

}
