/*
 * Holds one song's fields as plain get and set pairs with no checks or defaults, so any field
 * stays null until something sets it. SongSourceResolver is the one reader shown here. When the
 * source is null it plays or downloads the url as it stands. Otherwise that source's provider
 * produces the download URL and supplies the request headers.
 */
package com.evrirex.musicplayernew.tinytunes.model;

/**
 * One song found on a song site or kept in a queue. Duration, size and bitrate are the texts the
 * site shows ("3:41", "5MB", "320 kbps").
 */
public class Song {
    private Integer id;
    private String title;
    private String fullTitle;
    private String artist;
    private String album;
    private String duration;
    private String size;
    private String bitrate;
    private String url;
    /**
     * Null marks a song that needs no provider. The resolver then uses url directly and sends no
     * headers.
     */
    private Source source;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFullTitle() {
        return fullTitle;
    }

    public void setFullTitle(String fullTitle) {
        this.fullTitle = fullTitle;
    }

    /**
     * The name results are sorted by: the title as listed.
     */
    public String getName() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Source getSourceType() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }
}
