package com.evrirex.musicplayernew.tinytunes.data;

/**
 * The states MusicPlaybackService moves through.
 */
public enum PlaybackState {
    STOPPED, LOADING, PLAYING, PAUSED, COMPLETE, FAILED
}
