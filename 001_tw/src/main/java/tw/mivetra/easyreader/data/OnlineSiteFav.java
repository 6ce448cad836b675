/*
 * Room view row holding every onlinesites row, with fav_host taken from a favsites row of the same
 * host whose site_deleted is 0, or null when none matches.
 */
package tw.mivetra.easyreader.data;

import android.text.TextUtils;

import androidx.room.ColumnInfo;
import androidx.room.DatabaseView;

@DatabaseView("SELECT A.*, B.host AS fav_host FROM onlinesites AS A LEFT OUTER JOIN favsites AS B ON A.host = B.host AND B.site_deleted=0")
public class OnlineSiteFav extends OnlineSite {

    @ColumnInfo(name = "fav_host") public String favHost;

    public boolean isFaved() {
        return favHost != null;
    }


    /**
     * Treats an empty or whitespace-only url as absent by returning null.
     */
    public String getUrl() {
        if (TextUtils.isEmpty(url) || url.trim().length() == 0) {
            return null;
        }
        return url;
    }

}
