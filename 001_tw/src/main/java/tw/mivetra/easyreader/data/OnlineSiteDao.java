/*
 * Declares the online-site queries: getAll and search read the onlinesitefav view ordered by
 * pin_bottom, offline, not_recommend and then _id, while insertAll and deleteAll write the
 * onlinesites table that view is built on.
 */
package tw.mivetra.easyreader.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public abstract class OnlineSiteDao {

    @Query("SELECT * FROM onlinesitefav ORDER BY pin_bottom ASC, offline ASC, not_recommend ASC, _id ASC")
    public abstract LiveData getAll();

    @Query("SELECT * FROM onlinesitefav WHERE (name LIKE '%' || :name || '%' OR url LIKE '%' || :name || '%') ORDER BY pin_bottom ASC, offline ASC, not_recommend ASC, _id ASC")
    public abstract LiveData search(String name);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertAll(List<OnlineSite> sites);

    @Query("DELETE FROM onlinesites")
    public abstract void deleteAll();

}
