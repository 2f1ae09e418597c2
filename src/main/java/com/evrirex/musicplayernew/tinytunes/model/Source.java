package com.evrirex.musicplayernew.tinytunes.model;

import com.evrirex.musicplayernew.tinytunes.provider2.BeeMp3sProvider;
import com.evrirex.musicplayernew.tinytunes.provider2.FreeMusicArchiveProvider;
import com.evrirex.musicplayernew.tinytunes.provider2.Mp3ClanProvider;
import com.evrirex.musicplayernew.tinytunes.provider2.Mp3DirectProvider;
import com.evrirex.musicplayernew.tinytunes.provider2.SearchProvider;

/**
 * The song sites a search can run on, each with the provider that searches it, a stable name and
 * the label shown to the user.
 */
public enum Source {
    BEE_MP3S(new BeeMp3sProvider(), "beemp3s", "BeeMp3s"),
    FMA(new FreeMusicArchiveProvider(), "fma", "FreeMusicArchive"),
    MP3CLAN(new Mp3ClanProvider(), "mp3clan", "Mp3Clan"),
    MP3DIRECT(new Mp3DirectProvider(), "mp3direct", "Mp3Direct");

    public final SearchProvider provider;
    public final String name;
    public final String label;

    Source(SearchProvider provider, String name, String label) {
        this.provider = provider;
        this.name = name;
        this.label = label;
    }
}
