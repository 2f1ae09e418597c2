package com.evrirex.musicplayernew.MusicPlayer.model;

/**
 * Value holder for one artist; there are no setters, so every field keeps its constructor value.
 */
public class AlbumSummary {
    private long id;
    private String name;
    private int count;
    private int albumCount;

    public AlbumSummary(long id, String name, int count, int albumCount) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.albumCount = albumCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

}
