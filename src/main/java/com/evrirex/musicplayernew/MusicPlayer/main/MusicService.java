/*
 * Runs background audio playback: one MediaPlayer plays songs from an in-memory queue, while a
 * MediaSessionCompat takes transport controls and custom commands from the UI, media buttons and
 * notification intents. Session callbacks route to private methods that move activeIndex.
 * playCurrentSong then prepares the song asynchronously, and onPrepared starts it or leaves it
 * paused depending on the shared playbackState field. Queue, active index, playback position and
 * state are written through SettingsStore, so restoreQueue can reload them in onCreate. Audio
 * focus changes, becoming-noisy broadcasts and a foreground/background broadcast mostly act
 * through the session's transport controls, so they end up in the same callback handlers as user
 * actions.
 */
package com.evrirex.musicplayernew.MusicPlayer.main;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evrirex.musicplayernew.MusicPlayer.EqualizerActivity;
import com.evrirex.musicplayernew.MusicPlayer.model.Song;
import com.evrirex.musicplayernew.MusicPlayer.helpers.PlaybackNotification;
import com.evrirex.musicplayernew.MusicPlayer.helpers.WidgetUpdater;
import com.evrirex.musicplayernew.MusicPlayer.preferences.SettingsStore;
import com.evrirex.musicplayernew.MusicPlayer.util.MediaUtils;
import com.evrirex.musicplayernew.MusicPlayer.util.StringUtils;
import com.evrirex.musicplayernew.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Also serves as the player's prepared, error and completion listener and as its own audio focus
 * listener; initPlayer and requestAudioFocus register it in those roles.
 */
public class MusicService extends MediaBrowserServiceCompat implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    private String TAG = "MusicService";
    // Play status
    private int playbackState = PlaybackStateCompat.STATE_PAUSED;
    /**
     * Set from the foreground/background broadcast, and forced to true when a play/pause intent
     * starts playback; every showNotification call receives it.
     */
    private boolean isInBackground = false;
    /**
     * Set only on a transient focus loss that paused live playback, and cleared when focus
     * returns, so a permanent loss or a user pause does not auto-resume.
     */
    private boolean resumeAfterFocus = false;
    // Current playing song
    private int activeIndex;    // current position in recyclerview
    /**
     * The song at activeIndex, reassigned after most queue edits; null once the queue has been
     * emptied, which makes updateMetadata clear the session metadata.
     */
    private Song currentSong;
    /**
     * Loaded from SettingsStore in restoreQueue, replaced when a selection arrives with
     * list_change, and otherwise edited in place and persisted through persistQueue.
     */
    private ArrayList<Song> playlist;
    private MediaSessionCompat mediaSession;
    /**
     * Both builders are created lazily and reused, so each update overwrites keys set by the
     * previous one.
     */
    private MediaMetadataCompat.Builder metadataBuilder;
    private PlaybackStateCompat.Builder stateBuilder;
    private MediaPlayer mediaPlayer;
    /**
     * Created on the first prepared song and bound to the player's audio session id; released in
     * onDestroy.
     */
    private Equalizer equalizer;
    /**
     * Created during service construction, so it posts to the main thread; it only carries the
     * delayed stop after a permanent focus loss, and the playback-start paths clear all its
     * pending callbacks so that stop cannot fire after playback resumes.
     */
    private Handler handler = new Handler();

    // Callback object
    private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        // Commands match by name, ignoring case; an unknown command does nothing beyond the super
        // call, and the names differ, so each command runs at most one branch.
        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
            if (command.equalsIgnoreCase("command_song_selected")) {
                playSelectedSong(extras);
            }

            if (command.equalsIgnoreCase("command_delete_song")) {
                deleteSong(extras);
            }

            if (command.equalsIgnoreCase("command_shuffle_on")) {
                shuffleQueue();
            }

            if (command.equalsIgnoreCase("command_shuffle_off")) {
                sortQueue();
            }

            if (command.equalsIgnoreCase("command_move_song")) {
                moveSong(extras);
            }

            if (command.equalsIgnoreCase("command_add_to_queue")) {
                addToQueue(extras);
            }

            if (command.equalsIgnoreCase("command_play_next")) {
                playNext(extras);
            }

            if (command.equalsIgnoreCase("command_remove_from_queue")) {
                removeFromQueue(extras);
            }

            if (command.equalsIgnoreCase("command_start_equalizer")) {
                // The equalizer screen receives the player's audio session id;
                // FLAG_ACTIVITY_NEW_TASK is required because a Service has no activity task to
                // launch into.
                Intent intent = new Intent(MusicService.this, EqualizerActivity.class);
                intent.putExtra("audio_session_id", mediaPlayer.getAudioSessionId());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        // Each standard transport callback forwards to one private method; focus changes,
        // completion, receivers and notification intents also arrive here through
        // getTransportControls().
        @Override
        public void onPlay() {
            super.onPlay();
            play();
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            skipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            skipToPrevious();
        }

        @Override
        public void onPause() {
            super.onPause();
            pause();
        }

        @Override
        public void onStop() {
            super.onStop();
            stopPlayback();
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            seekToPosition(pos);
        }
    };

    // This receiver will stop music when user remove headset, disconnect bluetooth,...
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        // Triggered by ACTION_AUDIO_BECOMING_NOISY; pausing through the session rather than the
        // player means pause() also updates the published state and the notification.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive in headPhoneReceiver called");
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                Log.d(TAG, "Pause music");
                mediaSession.getController().getTransportControls().pause();
            }
        }
    };

    // This receiver will tell message if user open the app or not
    private BroadcastReceiver foregroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive in foregroundBackgroundReceiver called");

            // The extra is true when the app has gone to the background and defaults to false,
            // which is treated as foreground.
            isInBackground = intent.getBooleanExtra("foreground_background_result", false);

            if (!isInBackground) {
                Log.d(TAG, "App is in foreground. Stop notification.....");
                stopForeground(true);
            } else {
                if (mediaPlayer.isPlaying()) {
                    Log.d(TAG, "App is in background and music is playing. Show notification...");
                    PlaybackNotification.showNotification(MusicService.this, mediaSession,
                            PlaybackStateCompat.STATE_PLAYING, isInBackground);
                } else {
                    Log.d(TAG, "App is in background but music in not playing. Stop media session...");
                    // Stopping the session runs stopPlayback, which ends with stopSelf, so an idle
                    // service does not linger while the app is hidden.
                    mediaSession.getController().getTransportControls().stop();
                }
            }
        }
    };

    /**
     * Order matters: restoreQueue prepares the player and may call updatePlaybackState, which
     * reads both mediaPlayer and mediaSession, so initPlayer and initMediaSession must run first.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate service");

        initPlayer();
        initMediaSession();
        restoreQueue();
        registerHeadsetReceiver();
        registerForegroundReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand service");
        // Forwards ACTION_MEDIA_BUTTON intents, which the pending intent from initMediaSession
        // routes here, to the session callback; other actions come from the explicit ACTION_*
        // intents checked below.
        MediaButtonReceiver.handleIntent(mediaSession, intent);

        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equalsIgnoreCase("com.evrirex.musicplayernew.ACTION_PREVIOUS")) {
                    mediaSession.getController().getTransportControls().skipToPrevious();

                } else if (action.equalsIgnoreCase("com.evrirex.musicplayernew.ACTION_PLAY_PAUSE")) {
                    if (mediaPlayer.isPlaying()) {
                        mediaSession.getController().getTransportControls().pause();
                    } else {
                        // A play request from an intent marks the service as backgrounded, so the
                        // notification that play() shows is built with that flag set.
                        isInBackground = true;
                        mediaSession.getController().getTransportControls().play();
                    }

                } else if (action.equalsIgnoreCase("com.evrirex.musicplayernew.ACTION_NEXT")) {
                    mediaSession.getController().getTransportControls().skipToNext();

                } else if (action.equalsIgnoreCase("com.evrirex.musicplayernew.ACTION_STOP")) {
                    mediaSession.getController().getTransportControls().stop();
                }
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it; the
        // queue is restored only on the next onCreate.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "onAudioFocusChange call: " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "AUDIOFOCUS_GAIN");
                if (mediaPlayer != null) {
                    // Resumes only after a transient loss and only if the player is idle; volume
                    // is restored to full either way, which undoes any ducking.
                    if (!mediaPlayer.isPlaying() && resumeAfterFocus) {
                        resumeAfterFocus = false;
                        mediaSession.getController().getTransportControls().play();
                    }

                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "AUDIOFOCUS_LOSS");
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // The delayed stop set up below is cancelled by removeCallbacksAndMessages in
                    // play, playSelectedSong, skipToNext, skipToPrevious and stopPlayback.
                    mediaSession.getController().getTransportControls().pause();

                    // If user doesn't come back - playback stops after 30s
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mediaSession.getController().getTransportControls().stop();
                        }
                    }, 30000L);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaSession.getController().getTransportControls().pause();
                    // Set after the pause so the AUDIOFOCUS_GAIN branch knows this pause came from
                    // focus loss.
                    resumeAfterFocus = true;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // Ducking lowers both channels to 30% volume; the GAIN branch sets them back
                    // to 1.0.
                    mediaPlayer.setVolume(0.3f, 0.3f);
                }
                break;
        }
    }

    /**
     * Returning true tells MediaPlayer the error was handled, so onCompletion is not called as
     * well; the published STATE_ERROR makes hasPlaybackError true, which blocks play() and
     * seekToPosition.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "onError MediaPlayer call");
        // As in playCurrentSong, the ERROR state blocks play() and seek until another song is
        // prepared; reset() takes the player out of its error state.
        mp.reset();
        updatePlaybackState(PlaybackStateCompat.STATE_ERROR);
        PlaybackNotification.showNotification(this, mediaSession, PlaybackStateCompat.STATE_ERROR, isInBackground);
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        Log.d(TAG, "onCompletion MediaPlayer call");
        // The repeat mode is read fresh on each completion; any value other than 0, 1 or 2 leaves
        // playback finished without any state update.
        switch (SettingsStore.getInstance().loadRepeat(this)) {
            case 1:    // Repeat list: skipToNext() wraps to the first song
                playbackState = PlaybackStateCompat.STATE_PLAYING;
                mediaSession.getController().getTransportControls().skipToNext();
                break;
            case 2:    // Repeat song: step back so skipToNext() plays the same song again
                // Example: activeIndex 3 becomes 2, then skipToNext increments it back to 3 and
                // prepares the same song.
                activeIndex--;
                playbackState = PlaybackStateCompat.STATE_PLAYING;
                mediaSession.getController().getTransportControls().skipToNext();
                break;
            case 0:
                // Example: with 5 songs, activeIndex 4 is the last one, so playback stops; at
                // index 2 it moves on to 3.
                if (activeIndex == playlist.size() - 1) {
                    // Stop playing cause song is active with index equal to queue length
                    updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
                    PlaybackNotification.showNotification(this, mediaSession,
                            PlaybackStateCompat.STATE_STOPPED, isInBackground);
                } else {
                    // Setting PLAYING before the skip is what makes onPrepared start the next song
                    // automatically.
                    playbackState = PlaybackStateCompat.STATE_PLAYING;
                    mediaSession.getController().getTransportControls().skipToNext();
                }
                break;
        }
    }

    /**
     * Reached after prepareAsync in playCurrentSong. Metadata and equalizer are refreshed first,
     * then playbackState as left by the caller decides whether to start: playSelectedSong and
     * completion set PLAYING, while user skips keep the current state.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        Log.d(TAG, "onPrepared MediaPlayer call");

        updateMetadata();
        initEqualizer();
        if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
            Log.d(TAG, "Start music after onPrepared call");
            player.start();

            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
            PlaybackNotification.showNotification(this, mediaSession,
                    PlaybackStateCompat.STATE_PLAYING, isInBackground);

        } else {
            Log.d(TAG, "Music not start after onPrepared call");

            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
            PlaybackNotification.showNotification(this, mediaSession,
                    PlaybackStateCompat.STATE_PAUSED, isInBackground);
        }
    }

    /**
     * Returning null refuses the connection, so only clients whose package name matches this app
     * get a root.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Only this app may connect
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(getString(R.string.app_name), null);
        }

        return null;
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Sends a null result, so browsing clients get no child items from any parent id.
        result.sendResult(null);
    }

    /**
     * Releases the player, session and equalizer, then unregisters the two receivers registered in
     * onCreate and removes any foreground notification.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy service");
        mediaPlayer.release();
        mediaSession.release();
        mediaPlayer = null;

        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }

        unregisterReceiver(headsetReceiver);
        unregisterReceiver(foregroundReceiver);
        stopForeground(true);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Stopping through the session runs stopPlayback, which saves the position and calls
        // stopSelf when the app's task is swiped away.
        mediaSession.getController().getTransportControls().stop();
    }

    /*
        Private method go here.......
     */

    private void initPlayer() {
        // The partial wake lock keeps the CPU running during playback with the screen off, which
        // requires the WAKE_LOCK permission; all three listeners point back to this service.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Update state of player into and notify to Media Session
     *
     * @param state is state of player
     */
    private void updatePlaybackState(int state) {
        if (stateBuilder == null) {
            stateBuilder = new PlaybackStateCompat.Builder();
        }

        if (state == PlaybackStateCompat.STATE_PLAYING) {
            // While playing, pause is offered; in every other state, play.
            stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP);
        } else {
            stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP);
        }

        // The reported position comes from the player itself, at normal speed 1.0.
        stateBuilder.setState(state, mediaPlayer.getCurrentPosition(), 1.0f);
        mediaSession.setPlaybackState(stateBuilder.build());
        playbackState = state;
        SettingsStore.getInstance().saveSongState(MusicService.this, playbackState);

        // Update satus for widget
        WidgetUpdater.sendStateUpdate(MusicService.this);
    }

    /**
     * The two flags let the session receive media buttons and transport controls; the media-button
     * pending intent targets this service, so those presses reach onStartCommand; setSessionToken
     * exposes the session to MediaBrowser clients.
     */
    private void initMediaSession() {
        mediaSession = new MediaSessionCompat(this, "Create MediaSessionCompat");
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Activate callback
        mediaSession.setCallback(sessionCallback);

        // Attach media button intent to media session
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MusicService.class);
        PendingIntent mediaButtonReceiver = PendingIntent.getService(this, 0, mediaButtonIntent, 0);
        mediaSession.setMediaButtonReceiver(mediaButtonReceiver);

        setSessionToken(mediaSession.getSessionToken());
    }

    private void registerHeadsetReceiver() {
        // Registered dynamically, so it only receives broadcasts while the service is alive;
        // onDestroy unregisters it.
        IntentFilter headsetIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(headsetReceiver, headsetIntentFilter);
    }

    private void registerForegroundReceiver() {
        IntentFilter foregroundBackgroundFilter = new IntentFilter(
                "com.musicapps.musicplayer.broadcast_foreground_background");
        registerReceiver(foregroundReceiver, foregroundBackgroundFilter);
    }

    /**
     * Prepare playlist
     *
     * @param extras contains list_change key to know user change list song else do nothing
     *               Also contains song_index that user select
     */
    private void playSelectedSong(Bundle extras) {
        if (requestAudioFocus()) {
            handler.removeCallbacksAndMessages(null);
            startService(new Intent(MusicService.this, MusicService.class));
            // Start Media Session to receive callback from UI and media button
            mediaSession.setActive(true);

            boolean listChanged = extras.getBoolean("list_change", false);
            boolean shuffle = extras.getBoolean("shuffle", false);
            int index = extras.getInt("song_index");

            if (listChanged) {
                // User change song list so we have to update in our player
                playlist = SettingsStore.getInstance().loadSongList(getApplicationContext());

                // Also remember state of shuffle
                SettingsStore.getInstance().saveShuffle(getApplicationContext(), shuffle);

                persistQueue(false);
            }

            playbackState = PlaybackStateCompat.STATE_PLAYING;
            activeIndex = index;
            currentSong = playlist.get(activeIndex);
            playCurrentSong();
        }
    }

    /**
     * Finds the song by id, and only the first match is removed. Deleting the active song steps
     * back and skips forward: with [A,B,C] and C active at 2, the list becomes [A,B], the index
     * becomes 1, and skipToNext wraps to 0. Deleting an earlier song decrements the index so the
     * same song stays active; deleting a later one changes no index.
     */
    private void deleteSong(Bundle extras) {
        long id = extras.getLong("song_id");

        for (int i = 0; i < playlist.size(); i++) {
            Song s = playlist.get(i);
            // We use id to find because any action like delte, move applied to original list so if 2
            // song same name, we can't not exactly know what position to handle
            if (id == s.getId()) {
                Log.d(TAG, "remove song from list: " + s.getTitle());
                playlist.remove(i);

                if (activeIndex == i) {    // User delete current playing song
                    Log.d(TAG, "User delete active song");
                    if (playlist.size() != 0) {    // Check if queue do not empty
                        Log.d(TAG, "have song in list");
                        activeIndex--;    // Staring index is minus 1
                        // So we will execute same code with skipToNext()
                        mediaSession.getController().getTransportControls().skipToNext();

                    } else {   // After user delete all song in queue
                        Log.d(TAG, "No song in list maybe user delete all song");
                        currentSong = null;
                        updateMetadata();    // Update metadata back to default or null,...
                        mediaSession.getController().getTransportControls().stop();
                    }

                } else if (i < activeIndex) {  // User remove song that have position lower than current song
                    Log.d(TAG, "User delete song that have position lower than current song");
                    activeIndex--;    // Loop to that song and make it current song
                    currentSong = playlist.get(activeIndex);
                }

                persistQueue(true);
                break;
            }
        }
    }

    private void initEqualizer() {
        // The equalizer is bound to the player's audio session id, which reset and setDataSource
        // leave unchanged, so one instance is reused; priority 0 is the normal priority.
        if (equalizer == null) {    // Need null check because onPrepared() will call multiple along with 1 song
            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
            equalizer.setEnabled(SettingsStore.getInstance().loadEqualizer(this));
        }

        // The saved preset or band levels are reapplied on every preparation, not only when the
        // equalizer is created.
        applySavedPreset();
    }

    /**
     * A saved preset must be numeric and in the range [0, getNumberOfPresets()). Example: with 5
     * presets, "3" applies preset 3, while "5" or an empty value falls back to the saved band
     * levels.
     */
    private void applySavedPreset() {
        if (equalizer != null) {
            String rawPreset = SettingsStore.getInstance().loadEqualizerPreset(this);
            if (!StringUtils.isEmpty(rawPreset) && StringUtils.isNumeric(rawPreset)) {
                short preset = Short.parseShort(rawPreset);
                short numberPreset = equalizer.getNumberOfPresets();
                if (numberPreset > 0 && preset < numberPreset && preset >= 0) {
                    try {
                        equalizer.usePreset(preset);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }

            applySavedBandLevels();
        }
    }

    /**
     * Band levels are stored as colon-separated shorts in band order; for example "300:0:-150"
     * sets bands 0, 1 and 2 to those levels.
     */
    private void applySavedBandLevels() {
        if (equalizer != null) {
            String rawEqualizerParams = SettingsStore.getInstance().loadEqualizerParams(this);

            if (!StringUtils.isEmpty(rawEqualizerParams)) {
                String[] progressList = rawEqualizerParams.split(":");
                if (progressList.length > 0) {
                    int i = 0;
                    for (String progress : progressList) {
                        equalizer.setBandLevel((short) i, Short.parseShort(progress));
                        i++;
                    }

                    // The saved preset becomes getNumberOfPresets(), one past the last valid
                    // index, so applySavedPreset rejects it on later preparations and keeps using
                    // these band levels.
                    SettingsStore.getInstance().saveEqualizerPreset(this,
                            String.valueOf(equalizer.getNumberOfPresets()));
                }
            }
        }
    }

    /**
     * Publishing PAUSED after pausing the player keeps the session, stored state, widget and
     * notification in agreement.
     */
    private void pause() {
        mediaPlayer.pause();

        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
        PlaybackNotification.showNotification(MusicService.this, mediaSession,
                PlaybackStateCompat.STATE_PAUSED, isInBackground);
    }

    /**
     * Resumes the already prepared player from its current position and prepares nothing itself,
     * so it relies on restoreQueue or playCurrentSong having loaded a song. It needs focus and a
     * non-empty queue; in the error state it only shows a toast.
     */
    private void play() {
        if (requestAudioFocus() && !isQueueEmpty()) {
            if (hasPlaybackError()) {
                Toast.makeText(this, getString(R.string.could_not_play_song), Toast.LENGTH_SHORT).show();
            } else {
                handler.removeCallbacksAndMessages(null);
                startService(new Intent(MusicService.this, MusicService.class));
                // Start Media Session to receive callback from UI and media button
                mediaSession.setActive(true);
                mediaPlayer.start();
                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                PlaybackNotification.showNotification(this, mediaSession,
                        PlaybackStateCompat.STATE_PLAYING, isInBackground);
            }
        }
    }

    /**
     * Wraps around: with 4 songs, index 3 becomes 4 and then 0. playbackState is left unchanged,
     * so a skip while paused loads the next song paused.
     */
    private void skipToNext() {
        if (!isQueueEmpty()) {
            handler.removeCallbacksAndMessages(null);
            startService(new Intent(this, MusicService.class));
            activeIndex++;
            if (activeIndex > playlist.size() - 1) {
                activeIndex = 0;
            }
            currentSong = playlist.get(activeIndex);
            // Setup playing song
            playCurrentSong();
        }
    }

    private void skipToPrevious() {
        if (!isQueueEmpty()) {
            handler.removeCallbacksAndMessages(null);
            startService(new Intent(this, MusicService.class));
            activeIndex--;
            // Example: index 0 becomes -1, which wraps to the last song, playlist.size() - 1.
            if (activeIndex < 0) {
                activeIndex = playlist.size() - 1;
            }
            currentSong = playlist.get(activeIndex);
            // Setup playing song
            playCurrentSong();
        }
    }

    /**
     * The position is saved first, so restoreQueue can seek back to it. Pausing instead of
     * stopping keeps the player prepared, the session is deactivated, and stopSelf ends the
     * started service.
     */
    private void stopPlayback() {
        if (mediaPlayer != null) {
            SettingsStore.getInstance().saveSongPosition(this, mediaPlayer.getCurrentPosition());
            handler.removeCallbacksAndMessages(null);
            updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
            if (mediaPlayer.isPlaying())
                mediaPlayer.pause();
            mediaSession.setActive(false);
            stopSelf();
        }
    }

    private void seekToPosition(long position) {
        if (!isQueueEmpty() && !hasPlaybackError()) {
            // The position is in milliseconds and cast to int; republishing the state makes the
            // session report the new position.
            mediaPlayer.seekTo((int) position);
            if (mediaPlayer.isPlaying()) {
                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
            } else {
                updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
            }
        }
    }

    private void addToQueue(Bundle extras) {
        // The song arrives as JSON under "song_object" and is deserialized with Gson; it is
        // appended at the end, so the active index stays valid.
        playlist.add(new Gson().fromJson(extras.getString("song_object", null),
                new TypeToken<Song>() {
                }.getType()));
        persistQueue(true);
    }

    private void playNext(Bundle extras) {
        // Inserting right after the active song makes it the next one played. The active index
        // does not move. An empty queue takes the song at index 0.
        playlist.add(Math.min(activeIndex + 1, playlist.size()), new Gson().fromJson(extras.getString("song_object", null),
                new TypeToken<Song>() {
                }.getType()));
        persistQueue(true);
    }

    /**
     * Removes by position, unlike deleteSong, which matches by id. When the active song is removed
     * and others remain, activeIndex is reset to the index last saved in SettingsStore, and
     * skipToNext then increments and wraps it before preparing. Removing the last remaining song
     * stops playback and clears the metadata.
     */
    private void removeFromQueue(Bundle extras) {
        int index = extras.getInt("song_index");
        playlist.remove(index);

        if (index == activeIndex) {     // if remove current song
            if (playlist.size() == 0) {  // if this completely empty list
                currentSong = null;
                updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
                updateMetadata();
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaSession.setActive(false);
            } else {    // if still have some song in list to play
                // After remove song. currentSong have to auto bring to the next anyway
                // But index increased or decreased theoretically in onSkipToNext
                // if active index was last song and remove song so we have to use loadSongIndex() to get index
                // exactly that is saved in storage
                activeIndex = SettingsStore.getInstance().loadSongIndex(this);
                mediaSession.getController().getTransportControls().skipToNext();
            }
        } else if (index < activeIndex) {      // User remove song that have position lower than current song
            Log.d(TAG, "User remove song that have position lower than current song");
            // The index last saved in SettingsStore replaces the in-memory one, and currentSong is
            // re-read at that position.
            activeIndex = SettingsStore.getInstance().loadSongIndex(this);
            currentSong = playlist.get(activeIndex);    // Loop to current song

        }

        persistQueue(true);
    }

    private void moveSong(Bundle extras) {
        int draggedFrom = extras.getInt("move_from_position");
        int draggedTo = extras.getInt("move_to_position");
        // Removing and then inserting means draggedTo refers to a position in the list after
        // removal; for example, moving from 0 to 2 in [A,B,C,D] gives [B,C,A,D].
        playlist.add(draggedTo, playlist.remove(draggedFrom));
        // The active index is taken from the value last saved in SettingsStore, not computed from
        // the two positions.
        activeIndex = SettingsStore.getInstance().loadSongIndex(this);  // Make sure active index is refreshed
        currentSong = playlist.get(activeIndex);
        persistQueue(true);
    }

    /**
     * Runs on an AsyncTask background thread. The active song is taken out, the rest are shuffled,
     * and it is put back at the front so it keeps playing as index 0. Example: [A,B,C,D] with C
     * active might become [C,D,A,B].
     */
    private void shuffleQueue() {
        if (!isQueueEmpty()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    playlist.remove(activeIndex);

                    Collections.shuffle(playlist);
                    playlist.add(0, currentSong);

                    activeIndex = 0;
                    currentSong = playlist.get(activeIndex);
                    persistQueue(true);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Runs on an AsyncTask background thread and sorts by title with String.compareTo, which
     * compares characters by code value, so uppercase letters sort before lowercase.
     */
    private void sortQueue() {
        if (!isQueueEmpty()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // Sort by name
                    Collections.sort(playlist, new Comparator<Song>() {
                        @Override
                        public int compare(Song object1, Song object2) {
                            return object1.getTitle().compareTo(object2.getTitle());
                        }
                    });

                    // Update latest index with newest and correct one
                    for (int i = 0; i < playlist.size(); i++) {
                        Song m = playlist.get(i);
                        if (m.getId() == currentSong.getId()) {
                            activeIndex = i;
                            break;
                        } else {
                            activeIndex = 0;
                        }
                    }

                    // Update current song after sorting
                    currentSong = playlist.get(activeIndex);

                    persistQueue(true);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Restores the saved queue at startup. An out-of-range saved index skips restoration and
     * leaves currentSong null. Otherwise songs whose files are missing are dropped until one
     * exists; that song is prepared synchronously and seeked to the saved position. The loop also
     * ends when the list empties.
     */
    private void restoreQueue() {
        playlist = SettingsStore.getInstance().loadSongList(this);
        if (isQueueEmpty()) {   // Can not get if playlist null
            Log.d(TAG, "No song found in list");
            // Nothing was saved yet: adding to the queue or playing next starts from an empty one.
            playlist = new ArrayList<>();
        } else {
            activeIndex = SettingsStore.getInstance().loadSongIndex(this);
            if (activeIndex >= 0 && activeIndex <= playlist.size() - 1) {
                boolean needUpdateQueue = false;

                do {
                    //---Get and set current song---
                    currentSong = playlist.get(activeIndex);

                    Uri trackUri = ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            currentSong.getId());

                    if (new File(MediaUtils.getFilePath(this, trackUri)).exists()) {     // check if have this song
                        Log.d(TAG, "Have song break loop now: " + currentSong.getTitle());
                        try {
                            mediaPlayer.setDataSource(getApplicationContext(), trackUri);
                            mediaPlayer.prepare();

                            // Seek to the position the user last heard
                            mediaPlayer.seekTo(SettingsStore.getInstance().loadSongPosition(this));
                            break;  // If have file in device so we need update current index then break loop
                        } catch (IOException e) {
                            Log.e(TAG, "Error catch on initList(): " + e.toString());
                            // The song stays queued; as in playCurrentSong, the ERROR state blocks
                            // play() until another song is prepared. reset() leaves the failed
                            // source behind.
                            mediaPlayer.reset();
                            updatePlaybackState(PlaybackStateCompat.STATE_ERROR);
                            break;
                        }
                    } else {    // Do not have this file
                        Log.d(TAG, "Start remove song: " + currentSong.getTitle());
                        // After a removal, the next song slides into the same index. Example:
                        // [A,B,C] at index 2 with C missing becomes [A,B]; index 2 is past the
                        // end, so it wraps to 0 and A is checked next.
                        playlist.remove(activeIndex);    // if do not have, remove it
                        needUpdateQueue = true;
                        // Make sure current song index is last but it's deleted in front. So it's equal to >= current length
                        if (activeIndex > playlist.size() - 1) {
                            Log.d(TAG, "activeSongIndex > activeSongList.size() so set index to 0");
                            activeIndex = 0;
                        }   // Else do nothing cause while loop will loop next to that
                    }
                } while (playlist.size() != 0);

                if (needUpdateQueue) {
                    // The shortened queue is saved only if songs were actually removed.
                    persistQueue(true);
                }
            }
        }
    }

    /**
     * Besides setting the session metadata, this persists the active index and the song object.
     * When currentSong is null, it clears the metadata instead, and either way the widget is
     * notified.
     */
    private void updateMetadata() {
        if (metadataBuilder == null) {
            metadataBuilder = new MediaMetadataCompat.Builder();
        }

        if (currentSong != null) {
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                    MediaUtils.getAlbumArt(this, currentSong.getAlbumId()));

            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                    MediaUtils.getAlbumArtUri(currentSong.getAlbumId()).toString());

            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentSong.getTitle());

            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentSong.getArtist());

            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, currentSong.getTrackNumber());

            SettingsStore.getInstance().saveSongIndex(getApplicationContext(), activeIndex);

            SettingsStore.getInstance().saveSongObject(this, currentSong);

            mediaSession.setMetadata(metadataBuilder.build());

            // Update status for widget
            WidgetUpdater.sendMetadataUpdate(this);
        } else {
            mediaSession.setMetadata(null);

            // Update status for widget
            WidgetUpdater.sendMetadataUpdate(this);
        }
    }

    /**
     * Runs on an AsyncTask background thread. reset() returns the player to the Idle state, which
     * setDataSource requires, and prepareAsync hands completion to onPrepared. If setDataSource
     * fails, ERROR is published and the metadata is refreshed to the failing song.
     */
    private void playCurrentSong() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                mediaPlayer.reset();

                //set uri
                Uri trackUri = ContentUris.withAppendedId(
                        android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        currentSong.getId());

                try {
                    mediaPlayer.setDataSource(getApplicationContext(), trackUri);
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    Log.e(TAG, "Error catch on playNewSong(): " + e.toString());
                    updatePlaybackState(PlaybackStateCompat.STATE_ERROR);
                    updateMetadata();
                    PlaybackNotification.showNotification(MusicService.this, mediaSession,
                            PlaybackStateCompat.STATE_ERROR, isInBackground);
                }

                return null;
            }
        }.execute();
    }

    private boolean requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Requests permanent focus for the music stream, with this service as the listener; only
        // an immediate grant counts as success.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return true;
        }

        return false;
    }

    /**
     * Always saves activeIndex; the list is written only when saveList is true. setQueue(null)
     * leaves the session without a published queue.
     */
    private void persistQueue(boolean saveList) {
        SettingsStore.getInstance().saveSongIndex(getApplicationContext(), activeIndex);
        if (saveList) {
            SettingsStore.getInstance().saveQueue(this, playlist);
        }
        mediaSession.setQueue(null);
    }

    private boolean isQueueEmpty() {
        return playlist == null || playlist.size() == 0;
    }

    /**
     * True when there is no session or its last published state is ERROR, as set by onError,
     * restoreQueue or playCurrentSong; any later updatePlaybackState with another state clears it.
     */
    private boolean hasPlaybackError() {
        return mediaSession == null
                || mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR;
    }
}
