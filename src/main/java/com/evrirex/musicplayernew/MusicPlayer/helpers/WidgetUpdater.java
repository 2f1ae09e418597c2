/*
 * Tells StandardWidget to refresh by sending it explicit broadcasts, with one action string for a
 * playback-state change and another for a metadata change.
 */
package com.evrirex.musicplayernew.MusicPlayer.helpers;

import android.content.Context;
import android.content.Intent;

import com.evrirex.musicplayernew.MusicPlayer.widget.StandardWidget;

public class WidgetUpdater {

    public static void sendStateUpdate(Context context) {
        Intent intent = new Intent(context, StandardWidget.class);
        // The action string is how the widget tells a state refresh apart from the metadata
        // refresh below.
        intent.setAction("com.evrirex.musicplayernew.update.state");
        context.sendBroadcast(intent);
    }

    public static void sendMetadataUpdate(Context context) {
        Intent intent = new Intent(context, StandardWidget.class);
        intent.setAction("com.evrirex.musicplayernew.update.metadata");
        context.sendBroadcast(intent);
    }
}
