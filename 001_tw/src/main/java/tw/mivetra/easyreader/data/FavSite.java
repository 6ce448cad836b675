/*
 * A Room entity for the favsites table that adds sync flags to the GenericSite fields. Rows are
 * built either from ContentValues keys or by parsing JSON with Gson. The dirty and deleted flags
 * count as set only when they equal 1.
 */
package tw.mivetra.easyreader.data;

import android.content.ContentValues;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The unique host index is why FavSiteDao's ignoring insert returns -1 for a host that is already
 * stored.
 */
@Entity(tableName = "favsites", indices = { @Index(value = "host", unique = true) })
public class FavSite extends GenericSite {
	public static final String TABLE_NAME = "favsites";

	@ColumnInfo(name = "site_dirty", defaultValue = "0")
	public int dirty;
	@ColumnInfo(name = "site_deleted", defaultValue = "0")
	public int deleted;
	public String cloudId;

	// Copies only host, file, name and url, so dirty and deleted stay 0 and cloudId stays null.
	public static FavSite fromContentValues(ContentValues cv) {
		FavSite ws = new FavSite();
		ws.host = cv.getAsString("host");
		ws.file = cv.getAsString("file");
		ws.name = cv.getAsString("name");
		ws.url = cv.getAsString("url");
		return ws;
	}

	// Gson returns null for null input and throws on malformed JSON.
	public static FavSite get(String site) {
		Gson gson = new GsonBuilder().create();
		return gson.fromJson(site, FavSite.class);
	}

	public boolean isDeleted() {
		return deleted == 1;
	}

	public boolean isDirty() {
		return dirty == 1;
	}

}
