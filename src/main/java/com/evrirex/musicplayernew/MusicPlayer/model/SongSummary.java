package com.evrirex.musicplayernew.MusicPlayer.model;

/**
 * Value holder for one album; fields are set only in the constructor and never change
 * afterwards.
 */
public class SongSummary {
    private long id;
    private String title;
    private String artist;
    private int songCount;

    public SongSummary(long albumId, String albumTitle, String artist, int songCount) {
        id = albumId;
        title = albumTitle;
        this.artist = artist;
        this.songCount = songCount;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

}
