/*
 * Describes one track: id, title, artist, track number, album id and file path, all fixed at
 * construction.
 */
package com.evrirex.musicplayernew.MusicPlayer.model;

public class Song {
    /**
     * Gson saves Song objects by field name in the settings store, so renaming these fields makes
     * previously saved JSON load with missing values.
     */
    private long id;
    private String title;
    private String artist;
    private int trackNumber;
    private long albumId;
    private String path;

    public Song(long songId, String songTitle, String songArtist, int track, long albumId, String path) {
        id = songId;
        title = songTitle;
        artist = songArtist;
        trackNumber = track;
        this.albumId = albumId;
        this.path = path;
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

    public int getTrackNumber() {
        return trackNumber;
    }

    public long getAlbumId() {
        return albumId;
    }

}
