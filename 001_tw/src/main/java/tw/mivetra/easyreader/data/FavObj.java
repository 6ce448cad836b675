package tw.mivetra.easyreader.data;

/**
 * What the favourites list shows: a category row (FavCat) or a favourite row (Favorite, FavNote).
 */
public abstract class FavObj {

    public abstract boolean isCat();

    /**
     * Same kind of row with the same contents.
     */
    public abstract boolean isTheSame(FavObj obj);
}
