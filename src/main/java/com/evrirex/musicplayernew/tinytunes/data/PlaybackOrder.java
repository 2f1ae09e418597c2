package com.evrirex.musicplayernew.tinytunes.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.tinytunes.model.Source;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue position, shuffle, repeat mode (0 none, 1 whole queue, 2 current song) and the
 * enabled search sources, kept in SharedPreferences so every screen and the service share them.
 */
public class PlaybackOrder {
    private final SharedPreferences preferences;

    public PlaybackOrder(ApplicationClassApp app) {
        preferences = app.getSharedPreferences("playback_order", Context.MODE_PRIVATE);
    }

    public int getCurrentIndex() {
        return preferences.getInt("current_index", 0);
    }

    public void setCurrentIndex(int index) {
        preferences.edit().putInt("current_index", index).apply();
    }

    /** The queue position playback starts from. */
    public void setPosition(int position) {
        setCurrentIndex(position);
    }

    public boolean isShuffle() {
        return preferences.getBoolean("shuffle", false);
    }

    public void setShuffle(boolean shuffle) {
        preferences.edit().putBoolean("shuffle", shuffle).apply();
    }

    public int getRepeatMode() {
        return preferences.getInt("repeat_mode", 0);
    }

    public void setRepeatMode(int repeatMode) {
        preferences.edit().putInt("repeat_mode", repeatMode).apply();
    }

    /** Every source not switched off under "source_<name>" (all by default). */
    public List<Source> getSearchSources() {
        List<Source> sources = new ArrayList<Source>();
        for (Source source : Source.values()) {
            if (preferences.getBoolean("source_" + source.name, true)) {
                sources.add(source);
            }
        }
        return sources;
    }
}
