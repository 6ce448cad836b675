/*
 * Serves stored recent searches as suggestions. The base class is configured in the constructor,
 * and any SearchRecentSuggestions writer must pass this same AUTHORITY and MODE.
 */
package tw.mivetra.easyreader.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent novel searches (SearchRecentSuggestions with this authority and mode 1, DATABASE_MODE_QUERIES).
 */
public class NovelSearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public static final String AUTHORITY = "tw.mivetra.easyreader.provider.NovelSearchSuggestionProvider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public NovelSearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
