/*
 * Room DAO for covers: addCover builds an entity from three strings, and addCovers inserts a list
 * entry by entry. Both go through insert, whose IGNORE strategy skips any cover whose url already
 * exists.
 */
package tw.mivetra.easyreader.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public abstract class NovelCoverDao {

	public void addCover(String host, String url, String image) {
		NovelCover cover = new NovelCover();
		cover.host = host;
		cover.url = url;
		cover.cover = image;
		insert(cover);
	}

	/**
	 * Each insert runs on its own with no surrounding transaction here, so an exception part-way
	 * leaves the earlier covers stored.
	 */
	public void addCovers(List<NovelCover> covers) {
		for (NovelCover c : covers) {
			insert(c);
		}
	}

	@Insert(onConflict = OnConflictStrategy.IGNORE)
	abstract long insert(NovelCover source);

	@Query("DELETE FROM tbl_novelcover WHERE _id = :id")
	public abstract void deleteById(int id);

	@Query("SELECT * FROM tbl_novelcover")
	public abstract List<NovelCover> getAll();

	@Query("DELETE FROM tbl_novelcover")
	public abstract void deleteAll();
}
