/*
 * Stores and queries favourite rows in Room's favnote table. The concrete methods clean up their
 * input, read the clock through TimeUtils and then call abstract single-row statements that Room
 * implements for this @Dao class. Batch helpers loop over an id list and call one row statement
 * per id, and most of them read the clock again on each pass, so rows in one batch can get
 * slightly different timestamps. Searches and sorted listings build their SQL text at run time and
 * pass it to favnoteAll, which returns LiveData. Many writers take a boolean and turn it into a 1
 * or 0 argument, usually the dirty flag.
 */
package tw.mivetra.easyreader.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.HashMap;
import java.util.List;

import tw.mivetra.easyreader.util.TimeUtils;

@Dao
public abstract class FavoriteDao {

    /**
     * Builds a new row from trimmed arguments. isRestore becomes the dirty flag, 1 when restoring.
     * addedTime and timestamp come from one clock reading, so they start out equal.
     */
    public void insertFavorite(boolean isRestore, int subscribed, String host, String url, String name) {
        // blank values are stored as null
        host = (host == null || host.trim().length() == 0) ? null : host.trim();
        url = (url == null || url.trim().length() == 0) ? null : url.trim();
        name = (name == null || name.trim().length() == 0) ? null : name.trim();
        // One reading is used for both time fields, so a new row always has addedTime equal to
        // timestamp.
        long time = TimeUtils.getCurrentTimeMillis();
        Favorite favorite = new Favorite();
        favorite.subscribed = subscribed;
        favorite.host = host;
        favorite.url = url;
        favorite.name = name;
        favorite.dirty = isRestore ? 1 : 0;
        favorite.addedTime = time;
        favorite.timestamp = time;
        insertFavoriteRow(favorite);
    }

    public abstract LiveData observeAll();

    public abstract LiveData observeFavorites();

    public abstract LiveData observeByCat(String host);

    public abstract LiveData observeFavoriteList();

    public abstract LiveData observeByUrl(String url);

    /**
     * Matches the keyword as a substring in four places: the name (only when the row has no
     * alias), the alias, the author or the tag. Only rows with fav_deleted=0 are returned. For
     * example, keyword "lo" matches name "Hello" when fav_alias is NULL, but if the row's alias is
     * "X" it must match through the alias, author or tag instead.
     */
    public LiveData searchFavorites(String keyword, String sort) {
        StringBuilder sb = new StringBuilder("SELECT * FROM favnote WHERE fav_deleted=0 AND ((name LIKE '%' " +
                "|| ? || '%' AND fav_alias IS NULL) OR (fav_alias LIKE '%' " +
                "|| ? || '%') OR (fav_author LIKE '%' " +
                "|| ? || '%') OR(tag LIKE '%' || ? || '%')) ORDER BY ");
        // sort is appended as text after ORDER BY, so it must be a full ordering clause such as
        // "name ASC"; an empty sort leaves the SQL ending in ORDER BY.
        sb.append(sort);
        String q = sb.toString();
        // The keyword is bound four times, once for each ? in the text, so the array length must
        // equal the placeholder count.
        SimpleSQLiteQuery query = new SimpleSQLiteQuery(q, new String[]{keyword, keyword, keyword, keyword});
        return favnoteAll(query);
    }

    /**
     * Uses the same match as searchFavorites, limited to one category. catId comes first in the
     * bind array because cat_id=? is the first placeholder, and the keyword follows four times.
     */
    public LiveData searchFavoritesInCat(String catId, String keyword, String sort) {
        StringBuilder sb = new StringBuilder("SELECT * FROM favnote WHERE cat_id=? AND fav_deleted=0 AND ((name LIKE '%' " +
                "|| ? || '%' AND fav_alias IS NULL) OR (fav_alias LIKE '%' " +
                "|| ? || '%') OR (fav_author LIKE '%' " +
                "|| ? || '%') OR(tag LIKE '%' || ? || '%')) ORDER BY ");
        sb.append(sort);
        String q = sb.toString();
        SimpleSQLiteQuery query = new SimpleSQLiteQuery(q, new String[]{catId, keyword, keyword, keyword, keyword});
        return favnoteAll(query);
    }

    public abstract int countNewFavoritesInGeneral();

    public LiveData getActiveFavorites(String sort) {
        StringBuilder sb = new StringBuilder("SELECT * FROM favnote WHERE fav_deleted=0 ORDER BY ");
        sb.append(sort);
        String q = sb.toString();
        // This query has no placeholders, so it is built without bind values.
        SimpleSQLiteQuery query = new SimpleSQLiteQuery(q);
        return favnoteAll(query);
    }

    public LiveData getFavoritesByCat(String catId, String sort) {
        StringBuilder sb = new StringBuilder("SELECT * FROM favnote WHERE fav_deleted=0 AND cat_id=? ORDER BY ");
        sb.append(sort);
        String q = sb.toString();
        SimpleSQLiteQuery query = new SimpleSQLiteQuery(q, new String[]{catId});
        return favnoteAll(query);
    }

    /**
     * An empty list returns at once. Otherwise subscribed is turned into 1 or 0 and handed to
     * setSubscribedIds.
     */
    public void setSubscribedFavorites(boolean subscribed, List<Integer> itemIds) {
        if (itemIds.isEmpty()) return;
        setSubscribedIds(subscribed ? 1 : 0, itemIds);
    }

    /**
     * A nonzero value sends each id through updateDeletedState and a zero sends it through
     * updateSubscribedById. The int itself goes along as the second argument, so subscribing
     * always passes 1 and unsubscribing always passes 0, each with a fresh clock reading per row.
     */
    void setSubscribedIds(int subscribed, List<Integer> itemIds) {
        for (Integer id : itemIds) {
            if (subscribed != 0) {
                updateDeletedState(id, subscribed, TimeUtils.getCurrentTimeMillis());
            } else {
                updateSubscribedById(id, subscribed, TimeUtils.getCurrentTimeMillis());
            }
        }
    }

    /**
     * Looks up an existing row by the favourite's url. If there is none, it inserts the favourite
     * and returns the new row id. If the stored row isDeleted, it restores that stored copy (old),
     * not the passed object. Any other existing row leaves the table untouched, and the method
     * returns the passed object's id field.
     */
    public long saveFavorite(Favorite favorite) {
        Favorite old = findByUrl(favorite.url);
        if (old == null) {
            return insertFavoriteRow(favorite);
        } else if (old.isDeleted()) {
            return restoreFavorite(old);
        }
        return favorite.id;
    }

    /**
     * Returns -1 without writing when name is null, and also when a non-deleted row with the same
     * url already exists. A new row is subscribed and not deleted. Unlike saveFavorite, a deleted
     * match is restored from the newly built object rather than from the stored row.
     */
    public long addFavorite(boolean dirty, String host, String name, String url, String author, String catId) {
        if (name == null) return -1;
        long time = TimeUtils.getCurrentTimeMillis();
        Favorite favorite = new Favorite();
        favorite.host = host;
        favorite.name = name;
        favorite.url = url;
        favorite.author = author;
        favorite.addedTime = time;
        favorite.subscribed = 1;
        favorite.deleted = 0;
        favorite.dirty = dirty ? 1 : 0;
        favorite.catId = catId;
        favorite.timestamp = time;
        Favorite old = findByUrl(url);
        if (old == null) {
            return insertFavoriteRow(favorite);
        } else if (old.isDeleted()) {
            return restoreFavorite(favorite);
        }
        return -1;
    }

    /**
     * Changes each item in the caller's list in place: subscribed, not deleted, the given dirty
     * flag, and fresh addedTime and timestamp. All the items are then inserted through
     * insertFavorites.
     */
    public void restoreFavorites(boolean dirty, List<Favorite> items) {
        for (Favorite favorite : items) {
            long time = TimeUtils.getCurrentTimeMillis();
            favorite.addedTime = time;
            favorite.subscribed = 1;
            favorite.deleted = 0;
            favorite.dirty = dirty ? 1 : 0;
            favorite.timestamp = time;
        }
        insertFavorites(items);
    }

    /**
     * ids[i] holds what insertFavoriteRow returned for the i-th element, in list order. An empty
     * list gives an empty array.
     */
    long[] insertFavorites(List<Favorite> favorites) {
        long[] ids = new long[favorites.size()];
        int index = 0;
        for (Favorite favorite : favorites) {
            ids[index++] = insertFavoriteRow(favorite);
        }
        return ids;
    }

    /**
     * Calls saveFavorite for each element, so an existing url that is not deleted is left alone.
     * The returned ids are discarded.
     */
    public void saveFavorites(List<Favorite> favorites) {
        for (Favorite favorite : favorites) {
            saveFavorite(favorite);
        }
    }

    /**
     * 標記為要檢查更新
     */
    public void markCheckUpdate(List<Favorite> favorites) {
        // Each favourite is rewritten in place as unsubscribed, not deleted and not dirty, tagged
        // "check_update" with a fresh timestamp. The whole list is then inserted row by row
        // through insertFavorites.
        for (Favorite favorite : favorites) {
            favorite.subscribed = 0;
            favorite.deleted = 0;
            favorite.dirty = 0;
            favorite.tag = "check_update";
            favorite.timestamp = TimeUtils.getCurrentTimeMillis();
        }
        insertFavorites(favorites);
    }

    /**
     * Soft-deletes through softDeleteById with a fresh time for each id; setDeletedByIds calls
     * this when deleted is true.
     */
    void softDeleteIds(List<Integer> ids) {
        for (Integer id : ids) {
            softDeleteById(id, TimeUtils.getCurrentTimeMillis());
        }
    }

    /**
     * An empty list is skipped. markAsRead reaches updateTag's fav_dirty as 1 or 0.
     */
    public void setTagForIds(boolean markAsRead, String tag, List<Integer> ids) {
        if (ids.isEmpty()) return;
        setTagIds(markAsRead ? 1 : 0, tag, ids);
    }

    public void setDeletedForIds(boolean deleted, List<Integer> ids) {
        if (ids.isEmpty()) return;
        setDeletedIds(deleted ? 1 : 0, ids);
    }

    /**
     * Runs the same per-id loop as setDeletedIdsFlag: updateDeletedFlag with the 1 or 0 value and
     * a new clock reading for each row.
     */
    void setDeletedIds(int deleted, List<Integer> itemIds) {
        for (Integer id : itemIds) {
            updateDeletedFlag(id, deleted, TimeUtils.getCurrentTimeMillis());
        }
    }

    /**
     * markAsRead is passed on unchanged as updateTag's dirty argument, while tag is the same for
     * every id.
     */
    void setTagIds(int markAsRead, String tag, List<Integer> ids) {
        for (Integer id : ids) {
            updateTag(id, tag, markAsRead, TimeUtils.getCurrentTimeMillis());
        }
    }

    /**
     * Removes each row outright, one deleteById call per id. Unlike softDeleteIds, it sets no flag
     * or timestamp.
     */
    void deleteByIds(List<Integer> ids) {
        for (Integer id : ids) {
            deleteById(id);
        }
    }

    public abstract void updateFavorite(Favorite favorite);

    public abstract List<Favorite> getAllFavorites();

    public abstract List<Favorite> getFavoritesByCatId(String catId);

    abstract void updateSubscribedByUrls(int dirty, long timestamp, String... catIds);

    abstract void updateSubscribedRows(int subscribed, long timestamp, String... urls);

    public abstract List<Favorite> getUpdatedFavorites();

    public abstract void clearFavorites();

    public abstract List<Favorite> getDeletedFavorites();

    public abstract List<Favorite> getCheckUpdateFavorites();

    public abstract List<Favorite> getDirtyFavorites();

    public abstract List getFavoriteList();

    public abstract Favorite findFavoriteById(int id);

    abstract Favorite findByUrl(String url);

    /**
     * The arguments are reordered for the abstract updateFavoriteInfo: oldUrl first, then the
     * chapter name before the chapter url, then markAsRead as the 1 or 0 dirty argument and the
     * current time.
     */
    public void setFavoriteInfo(boolean markAsRead, String oldUrl, String chapterUrl, String chaptername) {
        updateFavoriteInfo(oldUrl, chaptername, chapterUrl, markAsRead ? 1 : 0, TimeUtils.getCurrentTimeMillis());
    }

    public abstract Favorite getFavoriteByUrl(String url);

    public abstract Favorite getFavoriteByName(String name);

    public abstract Favorite getFavoriteByAlias(String alias);

    abstract long insertFavoriteRow(Favorite favorite);

    abstract void insertFavoriteValues(int id, String alias, String author, String tag, int dirty, long timestamp);

    /** Sets the favourite's alias, author and tag (a null clears its column). */
    public void updateFavoriteInfo(boolean dirty, int id, String alias, String author, String tag) {
        alias = (alias == null || alias.trim().length() == 0) ? null : alias; // no alias is null, as search and sort read it
        // Only alias is blank-checked, and a non-blank alias keeps its spaces. For example, "  "
        // becomes null but " x " is stored as " x ". A blank author or tag is passed on as given.
        insertFavoriteValues(id, alias, author, tag, dirty ? 1 : 0, TimeUtils.getCurrentTimeMillis());
    }

    abstract long restoreFavorite(Favorite favorite);

    public void setSubscribedUrls(boolean subscribed, String... url) {
        // The varargs urls go last, after the 1 or 0 value and the timestamp, to match
        // updateSubscribedRows' parameter order.
        updateSubscribedRows(subscribed ? 1 : 0, TimeUtils.getCurrentTimeMillis(), url);
    }

    abstract void deleteDeletedBefore(long survivalDate);

    abstract void deleteAllFavorites();

    /**
     * With clearDeleted set, the current time is the cutoff passed to deleteDeletedBefore.
     * Otherwise every row is removed through deleteAllFavorites.
     */
    public void purgeFavorites(boolean clearDeleted) {
        if (clearDeleted) {
            long survivalDate = TimeUtils.getCurrentTimeMillis();
            deleteDeletedBefore(survivalDate);
        } else {
            deleteAllFavorites();
        }
    }

    /** With dirty (favourites synced) every favourite is flagged deleted, else all are removed. */
    public void deleteAll(boolean dirty) {
        if (dirty) {
            softDeleteAll(TimeUtils.getCurrentTimeMillis());
        } else {
            deleteAllFavorites();
        }
    }

    public void updateFavorites(List<Favorite> favorites) {
        for (Favorite favorite : favorites) {
            updateFavorite(favorite);
        }
    }

    /**
     * true soft-deletes with a timestamp, and false deletes the row outright. Passing false does
     * not clear the deleted flag.
     */
    public void setDeletedById(boolean deleted, int id) {
        if (deleted) {
            softDeleteById(id, TimeUtils.getCurrentTimeMillis());
        } else {
            deleteById(id);
        }
    }

    /**
     * Makes the same choice as setDeletedById for a whole list. There is no empty check, but both
     * loops simply do nothing for an empty list.
     */
    public void setDeletedByIds(boolean deleted, List<Integer> ids) {
        if (deleted) {
            softDeleteIds(ids);
        } else {
            deleteByIds(ids);
        }
    }

    /**
     * Sets fav_deleted through updateDeletedFlag, as setDeletedForIds does. Both skip an empty
     * list.
     */
    public void setDeletedFavorites(boolean deleted, List<Integer> itemIds) {
        if (itemIds.isEmpty()) return;
        setDeletedIdsFlag(deleted ? 1 : 0, itemIds);
    }

    /**
     * An empty list returns at once. Otherwise each id goes to updateDirtyState with 1 or 0 and
     * its own clock reading.
     */
    public void setDirtyFavorites(boolean dirty, List<Integer> itemIds) {
        if (itemIds.isEmpty()) return;
        setDirtyIds(dirty ? 1 : 0, itemIds);
    }

    void setDeletedIdsFlag(int deleted, List<Integer> itemIds) {
        for (Integer id : itemIds) {
            updateDeletedFlag(id, deleted, TimeUtils.getCurrentTimeMillis());
        }
    }

    void setDirtyIds(int dirty, List<Integer> itemIds) {
        for (Integer id : itemIds) {
            updateDirtyState(id, dirty, TimeUtils.getCurrentTimeMillis());
        }
    }

    public void setDirtyById(boolean dirty, int id) {
        updateDirtyById(id, dirty ? 1 : 0, TimeUtils.getCurrentTimeMillis());
    }

    /**
     * An empty list returns at once. Otherwise flag becomes 1 or 0 and is written per id through
     * updateFlagById.
     */
    public void setFlagsForIds(boolean flag, List<Integer> itemIds) {
        if (itemIds.isEmpty()) return;
        setFlagsIds(flag ? 1 : 0, itemIds);
    }

    void setFlagsIds(int flag, List<Integer> itemIds) {
        for (Integer id : itemIds) {
            updateFlagById(id, flag, TimeUtils.getCurrentTimeMillis());
        }
    }

    /**
     * clickCount is passed on as given. The call order is id, clickCount, the dirty flag as 1 or
     * 0, then the current time.
     */
    public void setFavoriteFlags(boolean dirty, int id, int clickCount) {
        updateFavoriteFlags(id, clickCount, dirty ? 1 : 0, TimeUtils.getCurrentTimeMillis());
    }

    // The per-row updates below are named as in the _Impl, whose statements they run:
    // updateDeletedState subscribes, updateSubscribedById unsubscribes, updateFlagById marks
    // completed, updateDirtyState marks not completed, updateTagById sets cat_id,
    // updateDeletedById clears the last chapter, updateSubscribedByUrls uncategorizes by cat_id.
    public void subscribe(boolean dirty, List<Integer> ids) {
        // Each of these list methods reads the clock once and gives every id the same timestamp,
        // unlike the set…Ids helpers above, which read it for each row.
        long t = TimeUtils.getCurrentTimeMillis();
        for (int id : ids) updateDeletedState(id, dirty ? 1 : 0, t);
    }

    public void unsubscribe(boolean dirty, List<Integer> ids) {
        long t = TimeUtils.getCurrentTimeMillis();
        for (int id : ids) updateSubscribedById(id, dirty ? 1 : 0, t);
    }

    public void markCompleted(boolean dirty, List<Integer> ids) {
        long t = TimeUtils.getCurrentTimeMillis();
        for (int id : ids) updateFlagById(id, dirty ? 1 : 0, t);
    }

    public void markNotCompleted(boolean dirty, List<Integer> ids) {
        long t = TimeUtils.getCurrentTimeMillis();
        for (int id : ids) updateDirtyState(id, dirty ? 1 : 0, t);
    }

    /**
     * catId is the same for every id, and only the 1 or 0 dirty value and the shared time go along
     * with it.
     */
    public void moveToCat(boolean dirty, String catId, List<Integer> ids) {
        long t = TimeUtils.getCurrentTimeMillis();
        for (int id : ids) updateTagById(id, catId, dirty ? 1 : 0, t);
    }

    public void clearLastChapters(boolean dirty, List<Integer> ids) {
        long t = TimeUtils.getCurrentTimeMillis();
        for (int id : ids) updateDeletedById(id, dirty ? 1 : 0, t);
    }

    public void removeByCats(boolean dirty, String... catIds) {
        // The varargs catIds are passed last, after the 1 or 0 dirty value and the timestamp.
        updateSubscribedByUrls(dirty ? 1 : 0, TimeUtils.getCurrentTimeMillis(), catIds);
    }

    public void removeFavorite(int id) {
        deleteById(id);
    }

    /**
     * Each key's value becomes that row's timestamp. Values must not be null, because each is
     * unboxed to long when passed to updateTimestampById.
     */
    public void updateTimestamps(HashMap<Integer, Long> itemIds) {
        for (Integer id : itemIds.keySet()) {
            updateTimestampById(id, itemIds.get(id));
        }
    }

    /**
     * Issues one deleteByUrl call per url; an empty list does nothing.
     */
    public void deleteByUrls(List<String> urls) {
        for (String url : urls) {
            deleteByUrl(url);
        }
    }

    abstract void updateSubscribedById(int id, int subscribed, long timestamp);

    abstract void softDeleteById(int itemId, long timestamp);

    abstract void updateDeletedState(int id, int dirty, long timestamp);

    abstract void updateTagById(int id, String catId, int dirty, long timestamp);

    abstract void updateTag(int id, String tag, int dirty, long timestamp);

    abstract void deleteById(int id);

    abstract void updateDeletedById(int id, int dirty, long t);

    abstract void updateDeletedFlag(int id, int deleted, long timestamp);

    abstract void updateDirtyState(int id, int dirty, long timestamp);

    abstract void updateDirtyById(int id, int dirty, long t);

    abstract void updateFavoriteFlags(int id, int clickCount, int dirty, long timestamp);

    abstract void updateFlagById(int id, int flag, long timestamp);

    abstract void updateFavoriteInfo(String url, String lastChapterName, String lastChapterUrl, int dirty, long timestamp);

    public abstract void deleteDeletedFavorites();

    public abstract void deleteByHost(String host);

    public abstract void deleteByUrl(String url);

    public abstract void resetFavorites();

    abstract void updateTimestampById(int id, long timestamp);

    public abstract int countQuery(SupportSQLiteQuery q);

    public abstract Cursor queryCursor(SupportSQLiteQuery q);

    abstract void softDeleteAll(long timestamp);

    public abstract void deleteCheckUpdate();

    public abstract void clearDirty();

    public abstract void clearDirtyByUrl(String url);

    public abstract Favorite findFavoriteByUrl(String url);

    public abstract Favorite getFavoriteByUrlSuffix(String suffix);

    public abstract int countDirty();

    public abstract List<Favorite> getCheckUpdateTaggedFavorites();

    public abstract LiveData<List<String>> observeDirtyUrls();

    public abstract LiveData<Integer> observeDirty();

    public abstract LiveData<Integer> loadCount();

    public LiveData<Integer> observeCount() {
        return loadCount();
    }

    /**
     * Runs the queries that the search and listing methods above build at run time.
     */
    abstract LiveData favnoteAll(SupportSQLiteQuery q);
}
