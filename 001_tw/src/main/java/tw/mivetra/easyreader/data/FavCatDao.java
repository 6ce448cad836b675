package tw.mivetra.easyreader.data;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import tw.mivetra.easyreader.util.TimeUtils;

/**
 * Room DAO for tbl_fav_cats. Reads skip soft-deleted categories. dirty marks a change for the
 * sync; with dirty a delete only flags the row, without it the row is removed.
 */
@Dao
public abstract class FavCatDao {

    /** Adds a category, or replaces the one of the same cat_id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract long insertCat(FavCat cat);

    /** Removes the categories flagged deleted. */
    @Query("DELETE FROM tbl_fav_cats WHERE favcat_deleted=1")
    public abstract void purgeDeleted();

    /** Favourites whose category is gone or deleted go back to uncategorized. */
    @Query("UPDATE tbl_favorites SET cat_id=NULL WHERE cat_id IS NOT NULL AND cat_id NOT IN (SELECT cat_id FROM tbl_fav_cats WHERE favcat_deleted=0)")
    public abstract void clearOrphans();

    /** Every live category, by name. */
    public abstract List<FavCat> getCats();

    /** Every live category but catId: the targets to move favourites of catId to. */
    public abstract List<FavCat> getCatsFor(String catId);

    public abstract LiveData<List<FavCat>> loadCats();

    /** Number of live categories. */
    public abstract LiveData<Integer> getCount();

    public List<FavCat> getAll() {
        return getCats();
    }

    public List<FavCat> getAllCats() {
        return getCats();
    }

    public List<FavCat> getAllExcept(String catId) {
        return getCatsFor(catId);
    }

    public LiveData<Integer> countCats() {
        return getCount();
    }

    public LiveData<Integer> observeCount() {
        return getCount();
    }

    abstract void updateName(String catId, String name, int dirty, long timestamp);

    abstract void softDelete(String catId, long timestamp);

    abstract void deleteById(String catId);

    /** Takes every favourite out of catId (they become uncategorized). */
    abstract void clearFavsOfCat(String catId, int dirty, long timestamp);

    @Query("UPDATE tbl_fav_cats SET favcat_deleted=1, favcat_dirty=1, timestamp=:timestamp")
    abstract void softDeleteAll(long timestamp);

    @Query("DELETE FROM tbl_fav_cats")
    abstract void deleteAllCats();

    /** With dirty (favourites synced) every category is flagged deleted, else all are removed. */
    public void deleteAll(boolean dirty) {
        if (dirty) {
            softDeleteAll(TimeUtils.getCurrentTimeMillis());
        } else {
            deleteAllCats();
        }
    }

    public void renameCat(boolean dirty, String catId, String name) {
        updateName(catId, name, dirty ? 1 : 0, TimeUtils.getCurrentTimeMillis());
    }

    public void deleteCat(boolean dirty, String catId) {
        if (dirty) {
            softDelete(catId, TimeUtils.getCurrentTimeMillis());
        } else {
            deleteById(catId);
        }
    }

    public void deleteCats(boolean dirty, List<String> catIds) {
        for (String catId : catIds) {
            deleteCat(dirty, catId);
        }
    }

    public void clearCat(boolean dirty, String catId) {
        clearFavsOfCat(catId, dirty ? 1 : 0, TimeUtils.getCurrentTimeMillis());
    }

    /** The older screens' forms; their changes are always marked for the sync. */
    public void deleteCat(Context context, String catId) {
        deleteCat(true, catId);
    }

    public void renameCat(Context context, String catId, String name) {
        renameCat(true, catId, name);
    }

    public void clearFavs(Context context, String catId) {
        clearCat(true, catId);
    }
}
