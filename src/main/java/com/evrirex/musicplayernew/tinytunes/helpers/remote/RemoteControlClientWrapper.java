/*
 * Holds one RemoteControlClient built around the media-button PendingIntent and hands state,
 * transport flags and metadata edits straight to it. getClient exposes that same instance so
 * RemoteControlHelper can register it.
 */
package com.evrirex.musicplayernew.tinytunes.helpers.remote;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * The lock-screen / remote control client of MusicPlaybackService, over
 * android.media.RemoteControlClient.
 */
public class RemoteControlClientWrapper {
    private final RemoteControlClient client;

    public RemoteControlClientWrapper(PendingIntent mediaButtonIntent) {
        client = new RemoteControlClient(mediaButtonIntent);
    }

    public RemoteControlClient getClient() {
        return client;
    }

    public void setPlaybackState(int state) {
        client.setPlaybackState(state);
    }

    public void setTransportControlFlags(int flags) {
        client.setTransportControlFlags(flags);
    }

    public RemoteControlClient.MetadataEditor editMetadata(boolean startEmpty) {
        // True starts from blank metadata; the returned editor's changes reach the client only
        // when apply is called.
        return client.editMetadata(startEmpty);
    }
}
