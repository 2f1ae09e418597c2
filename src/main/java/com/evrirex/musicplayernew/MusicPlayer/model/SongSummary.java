package com.evrirex.musicplayernew.MusicPlayer.model;

/**
 * Value holder for one song row; fields are set only in the constructor and never change
 * afterwards.
 */
public class SongSummary {
    private long id;
    private String title;
    private String artist;
    private int duration;

    public SongSummary(long songId, String songTitle, String artist, int duration) {
        id = songId;
        title = songTitle;
        this.artist = artist;
        this.duration = duration;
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
