package com.evrirex.musicplayernew.tinytunes.utils;

import com.evrirex.musicplayernew.tinytunes.model.Song;

import org.apache.http.Header;

import java.util.HashMap;
import java.util.Map;

/**
 * Where a queued song is played or downloaded from. A search song's URL comes from its provider
 * (which may fetch a detail page, so call it off the main thread); a library song has no source
 * and its url is its media store content URI.
 */
public class SongSourceResolver {
    public static String resolve(Song song) {
        if (song.getSourceType() == null) {
            return song.getUrl();
        }
        return song.getSourceType().provider.getDownloadUrl(song);
    }

    /** The headers the song's provider sends with its requests; none for a library song. */
    public static Map<String, String> getHeaders(Song song) {
        Map<String, String> headers = new HashMap<String, String>();
        if (song.getSourceType() != null) {
            for (Header header : song.getSourceType().provider.getRequestHeaders()) {
                headers.put(header.getName(), header.getValue());
            }
        }
        return headers;
    }
}
