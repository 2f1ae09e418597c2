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
    public static int playbackNotificationId = 2;

    private DownloadManager downloadManager;
    private ImageLoaderConfiguration imageLoaderConfig;
    private final List<Song> searchResults = new ArrayList<Song>();
    private String searchTerm;
    private ActionMode actionMode;
    private int queueSize = 0;
    private Song currentSong;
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

    public ImageLoaderConfiguration getImageLoaderConfig() {
        if (imageLoaderConfig == null) {
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
            imageLoaderConfig = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).build();
        }
        return imageLoaderConfig;
    }

    /** The shared list of search results. */
    public List<Song> getSearchResults() {
        return searchResults;
    }

    /** The last search term. */
    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    /** Number of songs in the play queue, set by DownloadManager.sync(). */
    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    /** The current queue song, or null; set by DownloadManager.sync(). */
    public Song getCurrentSong() {
        return currentSong;
    }

    public void setCurrentSong(Song currentSong) {
        this.currentSong = currentSong;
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
