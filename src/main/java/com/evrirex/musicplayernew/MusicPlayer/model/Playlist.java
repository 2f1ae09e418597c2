package com.evrirex.musicplayernew.MusicPlayer.model;

public class Playlist {
    private long id;
    private String name;
    private int songCount;

    public Playlist(long id, String name, int songCount) {
        this.id = id;
        this.name = name;
        this.songCount = songCount;
    }

    public long getId() {
        return id;
    }

    /**
     * Only the name can change after construction; id and song count stay as created.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getSongCount() {
        return songCount;
    }

}
