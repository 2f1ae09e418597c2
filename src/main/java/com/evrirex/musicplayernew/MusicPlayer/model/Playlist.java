package com.evrirex.musicplayernew.MusicPlayer.model;

public class Playlist {
    private long id;
    private String name;
    private int position;

    public Playlist(long id, String name, int position) {
        this.id = id;
        this.name = name;
        this.position = position;
    }

    public long getId() {
        return id;
    }

    /**
     * Only the name can change after construction; id and position stay as created.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

}
