/*
 * A Room DAO for favsites that mixes generated queries with Java helpers looping over lists.
 * Deletion works two ways: by flagging rows through site_deleted, which the full wipe also marks
 * dirty, or by removing rows. Writes that set the dirty flag go through setDirtyAll. It tries an
 * ignoring insert and falls back to an update when the host already exists.
 */
package tw.mivetra.easyreader.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.room.Update;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.Arrays;
import java.util.List;

@Dao
public abstract class FavSiteDao {

	// BASIC

    @Query("SELECT host FROM favsites WHERE site_deleted = 1")
    public abstract LiveData<List<String>> observeDeletedSites();

	@RawQuery
	public abstract int rawUpdateSites(SupportSQLiteQuery query);

	@Query("SELECT * FROM favsites ORDER BY file")
	public abstract List<FavSite> getAllSites();

	@Query("SELECT * FROM favsites ORDER BY file")
	public abstract LiveData<List<FavSite>> observeAllSites();

	@Query("SELECT * FROM favsites WHERE site_deleted = 1")
	public abstract List<FavSite> getAllDeletedSites();

	/**
	 * Because of IGNORE, a site whose host is already stored is left unchanged, and -1 is returned
	 * instead of a row id.
	 */
	@Insert(onConflict = OnConflictStrategy.IGNORE)
	public abstract long insertSite(FavSite site);

	/**
	 * Each site is inserted on its own, so a skipped duplicate does not stop the rest of the list.
	 */
	public void insertSites(List<FavSite> sites) {
		for (FavSite site : sites) {
			insertSite(site);
		}
	}

	@Query("DELETE FROM favsites WHERE host = :host")
	public abstract void deleteByHostName(String host);

	@Query("DELETE FROM favsites WHERE file = :fileName")
	public abstract void deleteByFileName(String fileName);

	@Query("SELECT * FROM favsites WHERE host = :host")
	public abstract FavSite getByHost(String host);

	@RawQuery
	public abstract Cursor rawQuerySites(SupportSQLiteQuery query);

	@Query("SELECT COUNT(*) FROM favsites")
	public abstract int countSites();

	@Query("SELECT host FROM favsites")
	public abstract List<FavSite> getAllHosts();

	@Query("SELECT * FROM favsites WHERE host = :host")
	public abstract LiveData<List<FavSite>> observeByHost(String host);

	@Update(onConflict = OnConflictStrategy.REPLACE)
	public abstract void updateSite(FavSite site);

	public void updateSites(List<FavSite> sites) {
		for (FavSite site : sites) {
			updateSite(site);
		}
	}

	// DIRTY

	void setDirtyAll(boolean dirty, List<FavSite> sites) {
		// The flag is written onto the passed objects themselves before saving. For example, with
		// two sites where only the first is new, the first is inserted and the second gets -1, so
		// it is updated instead. Either way, each site ends up stored with the new flag.
		for (FavSite site : sites) {
			site.dirty = dirty ? 1 : 0;
			if (insertSite(site) == -1) {
				updateSite(site);
			}
		}
	}

	/**
	 * Clearing dirty also writes each given site back, inserting any that are not yet stored.
	 */
	public void markClean(List<FavSite> sites) {
		setDirtyAll(false, sites);
	}

	/**
	 * Unlike insertSite, a site whose host already exists is updated rather than skipped.
	 */
	public void insertSiteArray(boolean dirty, FavSite... sites) {
		setDirtyList(dirty, Arrays.asList(sites));
	}

	// DELETED

	@Query("UPDATE favsites SET site_deleted = 0")
	abstract void restoreSites();

	@Query("DELETE FROM favsites")
	public abstract void deleteAllSites();

	@Query("DELETE FROM favsites WHERE site_deleted = 1")
	abstract void deleteAllMarked();

	@Query("DELETE FROM favsites WHERE site_deleted = 1")
	public abstract void purgeDeletedSites();

	@Query("UPDATE favsites SET site_dirty = 0")
	public abstract void clearAllDirty();

	/**
	 * Every row is flagged both deleted and dirty, and rows stay in the table until a delete of
	 * flagged rows runs.
	 */
	@Query("UPDATE favsites SET site_deleted = 1, site_dirty = 1")
	abstract void markAllDeleted();

	/** With dirty (sites synced) every site is flagged deleted, else all are removed. */
	public void deleteAll(boolean dirty) {
		if (dirty) {
			markAllDeleted();
		} else {
			deleteAllSites();
		}
	}

	public void restoreAllSites() {
		restoreSites();
	}

	/**
	 * With mark true, rows already flagged deleted are removed; with false, the flag is cleared on
	 * every row. Neither branch sets the flag.
	 */
	public void setAllDeleted(boolean mark) {
		if (mark) {
			deleteAllMarked();
		} else
			restoreSites();
	}

	// DELETED - HOST

	@Query("DELETE FROM favsites WHERE host = :host")
	abstract void removeByHost(String host);

	/**
	 * With mark true, the given hosts are only flagged deleted and site_dirty is left as it is;
	 * with false, their rows are removed outright.
	 */
	public void setDeletedByHosts(boolean mark, List<String> hosts) {
		if (mark)
			markDeletedHosts(hosts);
		else
			removeHosts(hosts);
	}

	void markDeletedHosts(List<String> hosts) {
		for (String host : hosts) {
			markDeletedByHost(host);
		}
	}

	void removeHosts(List<String> hosts) {
		for (String host : hosts) {
			removeByHost(host);
		}
	}

	/**
	 * Does the same removal as removeHosts, through deleteByHostName; an empty list changes
	 * nothing.
	 */
	public void deleteHosts(List<String> hosts) {
		for (String host : hosts) {
			deleteByHostName(host);
		}
	}

	@Query("UPDATE favsites SET site_deleted = 1 WHERE host = :host")
	abstract void markDeletedByHost(String host);

	// DELETED - LIST

	public void setDeletedByHostArray(boolean mark, String... host) {
		setDeletedByHosts(mark, Arrays.asList(host));
	}

	// DIRTY - LIST

	public void setDirtyList(boolean mark, List<FavSite> sites) {
		setDirtyAll(mark, sites);
	}


}
