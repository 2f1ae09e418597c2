/*
 * Shuffles a copy of a song list on an AsyncTask, saves it as the queue through SettingsStore,
 * then sends the media session the custom command "command_song_selected" to start the first song.
 * A null or empty list does nothing. The context must be an Activity with a MediaControllerCompat
 * attached, because the task casts it.
 */
package com.evrirex.musicplayernew.MusicPlayer.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;

import com.evrirex.musicplayernew.MusicPlayer.model.Song;
import com.evrirex.musicplayernew.MusicPlayer.preferences.SettingsStore;

import java.util.ArrayList;
import java.util.Collections;

public class ShufflePlayer {

    public static void shuffleAndPlay(Context context, ArrayList<Song> songs) {
        if (songs != null && songs.size() != 0) {
            new ShuffleTask(songs, context).execute();
        }
    }

    static class ShuffleTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held as a raw ArrayList and copied into a typed list when the task runs.
         */
        final ArrayList songs;
        final Context context;

        ShuffleTask(ArrayList songs, Context context) {
            this.songs = songs;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // copy the queue, shuffle it, save it as the new queue, and play the first song
            ArrayList<Song> newQueue = new ArrayList();
            // Shuffling a copy leaves the caller's list in its original order.
            newQueue.addAll(songs);

            Collections.shuffle(newQueue);

            // The queue is saved before the command is sent, so index 0 in the extras refers to
            // the first song of this shuffled order.
            SettingsStore.getInstance().saveQueue(context, newQueue);

            Bundle bundle = new Bundle();
            bundle.putBoolean("list_change", true);
            bundle.putInt("song_index", 0);
            bundle.putBoolean("shuffle", true);

            // The cast to Activity throws ClassCastException for any other Context, such as a
            // service.
            MediaControllerCompat.getMediaController((Activity) context).sendCommand("command_song_selected", bundle, null);

            return null;
        }
    }
}
