/*
 * Room entity for the searchsite table; it uses the fields it inherits from GenericSite and keeps
 * host unique.
 */
package tw.mivetra.easyreader.data;

import androidx.room.Entity;
import androidx.room.Index;

@Entity(tableName = SearchSite.TABLE_NAME, indices = {@Index(value = {"host"}, unique = true)})
public class SearchSite extends GenericSite {
	public static final String TABLE_NAME = "searchsite";
}
