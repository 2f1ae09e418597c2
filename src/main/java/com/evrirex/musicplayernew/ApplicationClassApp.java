package com.evrirex.musicplayernew;

import android.app.Application;
import android.support.v7.view.ActionMode;

import com.evrirex.musicplayernew.tinytunes.StartAppHelper;
import com.evrirex.musicplayernew.tinytunes.data.DownloadManager;
import com.evrirex.musicplayernew.tinytunes.model.Song;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The application shared by both parts: tinytunes' queue database, search results, current song,
 * shuffle history and action mode live here.
 */
public class ApplicationClassApp extends Application {
    /** Id of tinytunes' playback notification; the music player's MusicService uses 1. */
    public static int secondaryMode = 2;

    private DownloadManager downloadManager;
    private ImageLoaderConfiguration imageLoader;
    private final List<Song> playlists = new ArrayList<Song>();
    private String sessionToken;
    private ActionMode actionMode;
    private int selectedIndex = 0;
    private Song playlist;
    private final Stack<Integer> forwardStack = new Stack<Integer>();
    private final Stack<Integer> backStack = new Stack<Integer>();

    @Override
    public void onCreate() {
        super.onCreate();
        StartAppHelper.initStartApp(this);
    }

    public synchronized DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = new DownloadManager(this);
        }
        return downloadManager;
    }

    public ImageLoaderConfiguration getImageLoader() {
        if (imageLoader == null) {
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
            imageLoader = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).build();
        }
        return imageLoader;
    }

    /** The shared list of search results. */
    public List<Song> getPlaylists() {
        return playlists;
    }

    /** The last search term. */
    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    /** Number of songs in the play queue, set by DownloadManager.sync(). */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /** The current queue song, or null; set by DownloadManager.sync(). */
    public Song getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Song playlist) {
        this.playlist = playlist;
    }

    public Stack<Integer> getForwardStack() {
        return forwardStack;
    }

    public Stack<Integer> getBackStack() {
        return backStack;
    }

    public void clearStacks() {
        forwardStack.clear();
        backStack.clear();
    }
}
