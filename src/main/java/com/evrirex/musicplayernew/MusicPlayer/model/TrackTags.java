package com.evrirex.musicplayernew.MusicPlayer.model;

/**
 * Read-only title, artist and year; the year is returned exactly as passed, with no range check.
 */
public class TrackTags {
    private String title;
    private String artist;
    private int year;

    public TrackTags(String title, String artist, int year) {
        this.title = title;
        this.artist = artist;
        this.year = year;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public int getYear() {
        return year;
    }
}
