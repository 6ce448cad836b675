package tw.mivetra.easyreader.dao;

import java.util.List;

import tw.mivetra.easyreader.data.Favorite;

/**
 * A novel in a list or search result, as the plug-in writes it; a group row (isGroup) stands for a
 * site in the all-sites search and holds that site's novels and error state.
 */
public class Novel {
    public String host;
    public String name;
    public String url;
    public String author;
    public String intro;
    public String cover;
    public String category;
    public String update;
    public boolean authoronly;
    public boolean vip;
    public String coverreferer;
    public String novelid;

    public transient boolean isGroup;
    public transient boolean sep;
    public transient boolean expanded;
    public transient List<Novel> novels;
    public transient String file;
    public transient boolean err;
    public transient boolean unexpected;
    public transient boolean verify;
    public transient String verifyUrl;
    public transient String errMsg;
    public transient boolean isFavSite;
    public transient boolean hasNote;
    public transient Favorite fav;

    public String getNovelId() {
        return novelid;
    }

    public Favorite getFav() {
        return fav;
    }

    public void setFav(Favorite fav) {
        this.fav = fav;
    }

    public boolean isFav() {
        return fav != null;
    }

    public int getFavId() {
        return fav != null ? fav.id : -1;
    }

    public String getTag() {
        return fav != null ? fav.tag : null;
    }

    public boolean isCompleted() {
        return fav != null && fav.completed == 1;
    }
}
