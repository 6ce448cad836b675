/*
 * Room view row that joins each recent reading with the favorite, note and local read-log data
 * that share its url, plus helpers that turn those columns into display values. All joins are
 * outer joins on RECENTS.url, so columns with no match come back NULL; numbers then read as 0, and
 * the isX and hasNote helpers treat 0 as absent. GROUP BY RECENTS.url leaves one row per url.
 */
package tw.mivetra.easyreader.data;

import android.content.Context;

import androidx.room.ColumnInfo;
import androidx.room.DatabaseView;
import androidx.room.Ignore;

import tw.mivetra.easyreader.R;

/**
 * LR is the read-log row with paged_idx -1. LR2 is the row whose paged_idx equals
 * LR.last_paged_idx, skipping -1 and any row with progress 0.
 */
@DatabaseView("" +
		"SELECT RECENTS.*, " +
		"FAV._id AS fav_id, " +
		"FAV.fav_alias AS fav_alias, " +
		"FAV.lastchaptername AS fav_lastchaptername, " +
		"FAV.lastchapterurl AS fav_lastchapterurl, " +
		"FAV.tag AS fav_tag, " +
		"FAV.fav_author AS fav_author, " +
		"FAV.updated AS fav_updated, " +
		"FAV.subscribed AS fav_subscribed, " +
		"FAV.completed AS fav_completed, " +
		"NOTE.noteId AS note_id, " +
		"LR.progress AS lr_progress, " +
		"LR.last_paged_name AS lr_lastpagedname," +
		"LR2.progress AS lr_lastpagedprogress " +
		"FROM tbl_recents AS RECENTS " +
		"LEFT OUTER JOIN tbl_favorites AS FAV ON RECENTS.url=FAV.url AND FAV.fav_deleted=0 " +
		"LEFT OUTER JOIN tbl_note AS NOTE ON RECENTS.url=NOTE.url AND NOTE.deleted=0 " +
		"LEFT OUTER JOIN tbl_local_readlogs AS LR ON RECENTS.url=LR.file AND LR.paged_idx=-1 " +
		"LEFT OUTER JOIN tbl_local_readlogs AS LR2 ON RECENTS.url=LR2.file AND LR2.paged_idx=LR.last_paged_idx AND LR2.paged_idx<>-1 AND LR2.progress<>0 " +
		"GROUP BY RECENTS.url" +
		"")
public class RecentReadingData extends RecentReading {

	/***
	 * indicate this recent item is in archived or not
	 */
	@Ignore
	public boolean archived;

	/*
	 * basic info from fav
	 */
	@ColumnInfo(name="fav_id")
	public int favId;
	@ColumnInfo(name="fav_alias")
	public String favAlias;
	@ColumnInfo(name="fav_lastchaptername")
	public String favLastChapterName;
	@ColumnInfo(name="fav_lastchapterurl")
	public String favLastChapterURL;
	@ColumnInfo(name="fav_tag")
	public String favTag;
	@ColumnInfo(name="fav_author")
	public String favAuthor;
	@ColumnInfo(name="fav_updated")
	public int favUpdated;
	@ColumnInfo(name="fav_subscribed")
	public int favSubscribed;
	@ColumnInfo(name="fav_completed")
	public int favCompleted;

	@ColumnInfo(name="note_id")
	public long noteId;

	@ColumnInfo(name="lr_progress")
	public int lrProgress;
	@ColumnInfo(name="lr_lastpagedname")
	public String lrLastPagedName; // page name
	@ColumnInfo(name="lr_lastpagedprogress")
	public int lrLastPagedProgress;


	@Ignore
	public String noveldir;

	/**
	 * Returns null unless favorited; otherwise copies only the id, tag, alias, author and the
	 * three flags.
	 */
	public Favorite getFav() {
		if (!isFaved()) return null;
		Favorite fav = new Favorite();
		fav.id = favId;
		fav.tag = favTag;
		fav.alias = favAlias;
		fav.author = favAuthor;
		fav.updated = favUpdated;
		fav.subscribed = favSubscribed;
		fav.completed = favCompleted;
		return fav;
	}

	/**
	 * Favorites return their last chapter name. Otherwise, with lrLastPagedName null and
	 * lrProgress 42, it gives the label followed by ": 42 %". With a page name "Ch 3" and progress
	 * 15, it gives "Ch 3: 15 %".
	 */
	public String getLastChapterName(Context ctx) {
		if (isFaved()) return favLastChapterName;

		if (lrLastPagedName == null) {
			if (lrProgress > 0) {
				return ctx.getString(R.string.label_readlog_progress) + ": " + lrProgress + " %";
			} else {
				return null;
			}
		}

		if (lrLastPagedProgress > 0) {
			return lrLastPagedName + ": " + lrLastPagedProgress + " %";
		} else {
			return lrLastPagedName;
		}
	}

	/**
	 * An alias made only of spaces fails the trim check and falls back to the recent reading's own
	 * name.
	 */
	public String getName() {
		if (isFaved() && this.favAlias != null && this.favAlias.trim().length() > 0) {
			return favAlias;
		}
		return this.name;
	}

	public boolean hasNote() {
		return noteId != 0;
	}

	/**
	 * Only the value 1 counts; a NULL from the join reads as 0 and gives false.
	 */
	public boolean isCompleted() {
		return favCompleted == 1;
	}

	public boolean isFaved() {
		return favId != 0;
	}

	public boolean isSubscribed() {
		return favSubscribed == 1;
	}

	public boolean isUpdated() {
		return favUpdated == 1;
	}

}
