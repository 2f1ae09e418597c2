/*
 * Keeps a store of recent music search queries for platform search suggestions, using a fixed
 * authority and query-only mode.
 */
package com.evrirex.musicplayernew.tinytunes.provider;

import android.content.SearchRecentSuggestionsProvider;

public class MusicSearchSuggestionProvider extends SearchRecentSuggestionsProvider {
  public MusicSearchSuggestionProvider() {
    setupSuggestions("com.evrirex.musicplayernew.tinytunes.provider.MusicSearchSuggestionProvider", DATABASE_MODE_QUERIES);
  }
}
