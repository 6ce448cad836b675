package tw.mivetra.easyreader.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.PrimaryKey;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

public class GenericSite {

    @ColumnInfo(name = "_id")
    @PrimaryKey(autoGenerate = true)
    public int id;

    @NonNull
    @Expose
    public String host;

    @NonNull
    @Expose
    public String file;

    @NonNull
    @Expose
    public String name;

    @NonNull
    @Expose
    public String url;

    public GenericSite() {
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof GenericSite)) return false;
        GenericSite e = (GenericSite) obj;
        // Only host is compared, so two sites with the same host but a different url or name count
        // as equal.
        return e.host.equals(this.host);
    }

    public String toJson() {
        GsonBuilder gb = new GsonBuilder();
        gb.excludeFieldsWithoutExposeAnnotation();
        return gb.create().toJson(this);
    }

    public boolean validateData() {
        return host != null && file != null && name != null && url != null;
    }
}
