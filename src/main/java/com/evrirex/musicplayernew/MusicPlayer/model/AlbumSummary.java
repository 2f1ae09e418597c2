package com.evrirex.musicplayernew.MusicPlayer.model;

/**
 * Value holder for one album; there are no setters, so every field keeps its constructor value.
 */
public class AlbumSummary {
    private long id;
    private String name;
    private int count;
    private int position;

    public AlbumSummary(long id, String name, int count, int imageViewPos) {
        this.id = id;
        this.name = name;
        this.count = count;
        position = imageViewPos;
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
