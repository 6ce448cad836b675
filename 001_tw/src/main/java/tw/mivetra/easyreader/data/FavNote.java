/*
 * A Room view row holding each favorite plus the id of a non-deleted note with the same url,
 * grouped so there is one row per favorite url.
 */
package tw.mivetra.easyreader.data;

import androidx.room.DatabaseView;

@DatabaseView(
		value = "SELECT FAV.*, NOTE.noteId AS noteId " +
				"FROM tbl_favorites AS FAV LEFT OUTER JOIN tbl_note AS NOTE " +
				"ON FAV.url=NOTE.url AND NOTE.deleted=0 " +
				"GROUP BY FAV.url"
)
public class FavNote extends Favorite {

	public long noteId;

	@Override
	public boolean isTheSame(FavObj obj) {
		if (super.isTheSame(obj)) {
			// Matching base fields are not enough: the other object must also be a FavNote with
			// the same noteId.
			if (obj instanceof FavNote) {
				FavNote fn = (FavNote)obj;
				if (this.noteId == fn.noteId)
					return true;
			}
		}
		return false;
	}

}
