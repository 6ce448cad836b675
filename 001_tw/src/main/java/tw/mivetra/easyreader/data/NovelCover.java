package tw.mivetra.easyreader.data;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * The unique url index rejects a second cover with the same url.
 */
@Entity(tableName = "tbl_novelcover", indices =
		{@Index(value = {"url"}, unique = true)}
)
public class NovelCover {

	@PrimaryKey(autoGenerate = true)
	@ColumnInfo(name = "_id")
	public int coverId;

	public String host;
	public String url;
	@ColumnInfo(name = "coverURL")
	public String cover;

}
