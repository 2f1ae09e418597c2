/*
 * Holds one genre's id, name and count, all fixed by the constructor and read through getters.
 * Nothing validates them.
 */
package com.evrirex.musicplayernew.MusicPlayer.model;

public class Genre {
    private long id;
    private String name;
    private int count;

    public Genre(long id, String name, int count) {
        this.id = id;
        this.name = name;
        this.count = count;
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
