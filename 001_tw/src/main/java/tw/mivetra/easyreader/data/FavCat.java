package tw.mivetra.easyreader.data;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.List;

/**
 * Room entity for tbl_fav_cats, in the schema the provider's createFavCatsTableWithDirty builds.
 */
@Entity(tableName = FavCat.TABLE_NAME)
public class FavCat extends FavObj {

    public static final String TABLE_NAME = "tbl_fav_cats";

    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "cat_id")
    public String catId = "";

    @NonNull
    public String name = "";

    public String cloudId;

    @ColumnInfo(name = "favcat_dirty", defaultValue = "0")
    public int dirty;

    @ColumnInfo(name = "favcat_deleted", defaultValue = "0")
    public int deleted;

    @ColumnInfo(defaultValue = "0")
    public long timestamp;

    /** The list's state: the favourites shown under this category, open or not, any updated. */
    @Ignore
    public List<Favorite> favs = new java.util.ArrayList<>();

    @Ignore
    public boolean isExpanded;

    @Ignore
    public boolean hasupdate;

    /** Chosen in the categories dialog. */
    @Ignore
    public boolean isSelected;

    public FavCat() {
    }

    /** A copy of the row with an empty list of favourites; the open state is kept. */
    @Ignore
    public FavCat(FavCat c) {
        catId = c.catId;
        name = c.name;
        cloudId = c.cloudId;
        dirty = c.dirty;
        deleted = c.deleted;
        timestamp = c.timestamp;
        isExpanded = c.isExpanded;
        favs = new java.util.ArrayList<>();
    }

    @Override
    public boolean isCat() {
        return true;
    }

    @Override
    public boolean isTheSame(FavObj obj) {
        if (!(obj instanceof FavCat)) {
            return false;
        }
        FavCat c = (FavCat) obj;
        return catId.equals(c.catId) && name.equals(c.name) && isExpanded == c.isExpanded
                && hasupdate == c.hasupdate && (favs == null ? 0 : favs.size()) == (c.favs == null ? 0 : c.favs.size());
    }
}
