/*
 * Scrapes one music archive's advanced search page through PatternSearchProvider, asking for 50
 * tracks per page and reading track, artist and album names from each row. It changes the
 * inherited flow in two places: the search text is rewritten before the URL is built, and titles
 * lose their markup before the shared unescaping and truncation.
 */
package com.evrirex.musicplayernew.tinytunes.provider2;

import com.evrirex.musicplayernew.tinytunes.model.Source;
import com.evrirex.musicplayernew.tinytunes.util.result.SearchResult;

public class FreeMusicArchiveProvider extends PatternSearchProvider {
    public FreeMusicArchiveProvider() {
    }

    @Override
    public String getProviderName() {
        return FreeMusicArchiveProvider.class.getName();
    }

    @Override
    public String getHost() {
        return "freemusicarchive.org";
    }

    @Override
    protected String truncateTitle(String title) {
        if (title != null) {
            // Tags and double quotes are removed before the base class unescapes entities, so
            // "<b>Song</b>" becomes "Song", while an encoded &quot; still ends up as a quote.
            title = title.replaceAll("<.*?>", "");
            title = title.replaceAll("\"", "");
        }

        return super.truncateTitle(title);
    }

    @Override
    public SearchResult search(String search, Integer page) {
        if (search != null) {
            // Spaces become '+', which the URI constructor keeps as is in the query, so "blue sky"
            // is sent as quicksearch=blue+sky; a null search becomes an empty one.
            search = search.replace(" ", "+").trim();
        } else {
            search = "";
        }

        return super.search(search, page);
    }

    @Override
    public String getScheme() {
        return "http";
    }

    @Override
    public Source getSourceType() {
        return Source.FMA;
    }

    @Override
    public String getSearchPath() {
        return "/search/";
    }

    @Override
    public String getQueryTemplate() {
        return "adv=1&mood=all+moods&quicksearch={search}&search-genre=Genres&duration_from=&duration_to=&tempo=0&sort=track_date_published&d=1&page={page}&per_page=50";
    }

    @Override
    public String getRowRegex() {
        return "class=\"play-item.*?class=\"playicn.*?</div>";
    }

    @Override
    public String getLinkRegex() {
        // Only hrefs containing // count as links, so the URL is taken from the first such anchor
        // after the play icon.
        return "class=\"playicn.*?<a href=\"(.*?//.*?)\"";
    }

    @Override
    public String getTitleRegex() {
        return "class=\"ptxt-track.*?<a.*?>(.*?)</a>";
    }

    @Override
    public String getArtistRegex() {
        return "class=\"ptxt-artist.*?<a.*?>(.*?)</a>";
    }

    @Override
    public String getAlbumRegex() {
        return "class=\"ptxt-album.*?<a.*?>(.*?)</a>";
    }
}
