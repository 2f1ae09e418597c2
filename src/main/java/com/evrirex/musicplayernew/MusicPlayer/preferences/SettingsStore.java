/*
 * Persists playback state in the private shared preferences file named Inventory. It stores a song
 * list as Gson JSON plus a separate JSON id array, a single song object, an index, a position, a
 * play state, shuffle, repeat, a sleep timer and equalizer settings. Callers reach it through the
 * lazily created single instance. Each method that takes a Context re-fetches the preferences into
 * the prefs field before use. Writes go through apply, which updates the in-memory values at once
 * and writes to disk in the background. Loading an unsaved key returns a default, or null for the
 * JSON entries.
 */
package com.evrirex.musicplayernew.MusicPlayer.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evrirex.musicplayernew.MusicPlayer.model.Song;
import com.evrirex.musicplayernew.MusicPlayer.util.MediaUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SettingsStore {

    /**
     * Created on the first getInstance call and kept after that. It holds no data besides the last
     * fetched preferences handle.
     */
    private static SettingsStore instance;
    /**
     * Reassigned by every method, so it points at the Inventory preferences of the most recent
     * Context passed in.
     */
    private SharedPreferences prefs;

    public static SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    /**
     * Stores the ids as a JSON array of numbers. loadSongIds reads them back with a long[] type
     * token.
     */
    private void saveSongIds(Context c, long[] songIds) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SongIdArray", new Gson().toJson(songIds));
        editor.apply();
    }

    /**
     * Gson writes each Song's fields by name, so the stored list follows Song's field names at the
     * time of saving.
     */
    private void saveSongList(Context c, ArrayList<Song> songs) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("SongList", new Gson().toJson(songs));
        edit.apply();
    }

    public ArrayList<Song> loadSongList(Context c) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        // The anonymous TypeToken subclass captures ArrayList<Song> with its element type, which
        // Gson needs to build Song objects instead of generic maps.
        Type songListType = new TypeToken<ArrayList<Song>>() {
        }.getType();
        String json = prefs.getString("SongList", null);
        // If nothing was saved, the JSON string is null and Gson returns null rather than an empty
        // list.
        return (new Gson()).fromJson(json, songListType);
    }

    public void saveSongIndex(Context c, int songIndex) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("songIndex", songIndex);
        editor.apply();
    }

    /**
     * Stored as a long. loadSleepTimer gives 0 if it was never set.
     */
    public void saveSleepTimer(Context c,long time) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("SleepTimer", time);
        editor.apply();
    }

    public void saveSongObject(Context c, Song song) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("SongObject", new Gson().toJson(song));
        edit.apply();
    }

    public void saveEqualizerPreset(Context c,String preset) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("EqualizerPreset", preset);
        editor.apply();
    }

    /**
     * Keeps the list and the id array together: both are rewritten from the same songs, with the
     * ids taken by MediaUtils.getSongIds.
     */
    public void saveQueue(Context c,ArrayList<Song> songs) {
        saveSongList(c, songs);
        saveSongIds(c, MediaUtils.getSongIds(songs));
    }

    public void saveShuffle(Context c,boolean shuffle) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Shuffle", shuffle);
        editor.apply();
    }

    public void saveSongPosition(Context c,int position) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("SongPosition", position);
        edit.apply();
    }

    public void saveEqualizerParams(Context c,String params) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("EqualizerParams", params);
        editor.apply();
    }

    public void saveEqualizer(Context c ,boolean saveEqualizer) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Equalizer", saveEqualizer);
        editor.apply();
    }

    public long[] loadSongIds(Context c) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        String json = prefs.getString("SongIdArray", null);
        final Type songIdsType = new TypeToken<long[]>() {
        }.getType();

        // Null when no ids were saved.
        return new Gson().fromJson(json, songIdsType);
    }

    public int loadSongIndex(Context c) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        // -1 means no index has been saved, which is outside any valid list position.
        return prefs.getInt("songIndex", -1);
    }

    public void saveSongState(Context c,int songState) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("SongState", songState);
        editor.apply();
    }

    public int loadSongPosition(Context c) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        return prefs.getInt("SongPosition", 0);
    }

    public void saveRepeat(Context c,int repeat) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Repeat", repeat);
        editor.apply();
    }

    public Song loadSongObject(Context c) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        final Type songType = new TypeToken<Song>() {
        }.getType();
        String json = prefs.getString("SongObject", null);
        // Returns null when no song was saved, since Gson maps a null JSON string to null.
        return new Gson().fromJson(json, songType);
    }

    public int loadSongState(Context c) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        // An unsaved state defaults to paused.
        return prefs.getInt("SongState", PlaybackStateCompat.STATE_PAUSED);
    }


    public boolean loadShuffle(Context c) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        return prefs.getBoolean("Shuffle", false);
    }

    public int loadRepeat(Context c) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        // 0 is returned when repeat was never set. What each int means is decided by the callers.
        return prefs.getInt("Repeat", 0);
    }

    public long loadSleepTimer(Context c) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        return prefs.getLong("SleepTimer",0);
    }

    public boolean loadEqualizer(Context c) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        return prefs.getBoolean("Equalizer", false);
    }

    public String loadEqualizerPreset(Context c) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        return prefs.getString("EqualizerPreset", "");
    }

    public String loadEqualizerParams(Context c) {
        prefs = c.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
        return prefs.getString("EqualizerParams", "");
    }

}
