/*
 * Carries a title, a path and a song count given to the constructor. The values are stored
 * unchecked, so null or negative input is kept as is.
 */
package com.evrirex.musicplayernew.MusicPlayer.model;

/**
 * Read-only folder name, path and song count.
 */
public class TrackTags {
    private String title;
    private String path;
    private int songCount;

    public TrackTags(String title, String path, int songCount) {
        this.title = title;
        this.path = path;
        this.songCount = songCount;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public int getSongCount() {
        return songCount;
    }
}
