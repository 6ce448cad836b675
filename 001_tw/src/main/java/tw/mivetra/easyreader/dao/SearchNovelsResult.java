/*
 * Plain holder for one search result: error flags and message, the next page's url, and the novels
 * and favourites found.
 */
package tw.mivetra.easyreader.dao;

import java.util.List;

import tw.mivetra.easyreader.data.Favorite;

/**
 * Result of PluginsHelper.searchNovelsBy* and loadMoreSearchResult (see
 * SearchNovelsResultDeserialiser).
 */
public class SearchNovelsResult {
    public boolean err;
    public String errmsg;
    public boolean unexpected;
    public boolean verify;
    public String nextpageurl;
    public List<Novel> novels;
    public List<Favorite> favs;
}
