/*
 * Reads, clears and refills the searchsite table. Because of the unique host index and the IGNORE
 * conflict rule, a site whose host is already stored is skipped.
 */
package tw.mivetra.easyreader.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

@Dao
public abstract class SearchSiteDao {

	@Insert(onConflict = OnConflictStrategy.IGNORE)
	abstract long insert(SearchSite site);
	@Query("SELECT * FROM " + SearchSite.TABLE_NAME)
	abstract List loadAll();
	@Query("DELETE FROM " + SearchSite.TABLE_NAME)
	abstract void deleteAll();

	void insertAll(List sites) {
		for (Object o : sites) {
			SearchSite site = (SearchSite) o;
			insert(site);
		}
	}

	/**
	 * Returns the rows read before the delete and leaves the table empty.
	 */
	public List takeAll() {
		List sites = loadAll();
		deleteAll();
		return sites;
	}

	/**
	 * Removes all stored rows, then inserts the given sites.
	 */
	@Transaction
	public void replaceAll(List sites) {
		deleteAll();
		insertAll(sites);
	}

}
