/*
 * Wraps AudioManager's register and unregister calls around the wrapper's single client, so a
 * client registered through one wrapper is removed by passing that same wrapper.
 */
package com.evrirex.musicplayernew.tinytunes.helpers.remote;

import android.media.AudioManager;

/**
 * Registers a RemoteControlClientWrapper's client with the AudioManager and removes it again.
 */
public class RemoteControlHelper {
    public static void register(AudioManager audioManager, RemoteControlClientWrapper remoteControl) {
        audioManager.registerRemoteControlClient(remoteControl.getClient());
    }

    public static void unregister(AudioManager audioManager, RemoteControlClientWrapper remoteControl) {
        audioManager.unregisterRemoteControlClient(remoteControl.getClient());
    }
}
