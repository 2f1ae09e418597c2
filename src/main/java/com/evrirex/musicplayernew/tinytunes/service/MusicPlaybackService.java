/*
 * A bound, sticky Android service that plays the app's queue through one MediaPlayer and moves
 * between songs in order, in shuffle or on repeat. play requests audio focus and registers media
 * buttons and the remote control, then starts a LoadSongTask. That task queues the song id,
 * resolves its source, rebuilds the player and prepares it asynchronously. The player's prepared,
 * completion, error and buffering callbacks feed back into setState, next and setBufferPercent.
 * setState stores the state, posts it to the single listener and either refreshes the foreground
 * notification or leaves the foreground. The queue position lives in PlaybackOrder and the queue
 * table, while shuffle history lives in the app's forward and back stacks, which next and previous
 * push to and pop from.
 */
package com.evrirex.musicplayernew.tinytunes.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.R;
import com.evrirex.musicplayernew.tinytunes.MainActivity;
import com.evrirex.musicplayernew.tinytunes.data.DownloadManager;
import com.evrirex.musicplayernew.tinytunes.data.PlaybackOrder;
import com.evrirex.musicplayernew.tinytunes.data.PlaybackState;
import com.evrirex.musicplayernew.tinytunes.model.Song;
import com.evrirex.musicplayernew.tinytunes.helpers.remote.RemoteControlClientWrapper;
import com.evrirex.musicplayernew.tinytunes.helpers.remote.RemoteControlHelper;
import com.evrirex.musicplayernew.tinytunes.utils.SongSourceResolver;

import java.util.ArrayList;
import java.util.List;

public class MusicPlaybackService extends Service {
  private static final String TAG = MusicPlaybackService.class.toString();

  protected ApplicationClassApp app;
  /**
   * The single receiver of state and buffer updates. Each setListener call replaces it, and it may
   * be null.
   */
  protected PlaybackListener listener;

  /**
   * setupPlayer replaces this for each load, after releasePlayer has stopped and released the old
   * instance.
   */
  private MediaPlayer mediaPlayer;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  private TelephonyManager telephonyManager;
  private AudioManager audioManager;
  /**
   * The app's queue store. queueSong, next, previous and pickRandomSongId read and write its queue
   * table.
   */
  private DownloadManager queueDatabase;

  /**
   * The most recent load. play calls cancel(true) on it before it creates and executes a new one.
   */
  private LoadSongTask loadTask;
  private PlaybackOrder playbackOrder;

  private final IBinder binder = new LocalBinder();
  /**
   * Ranges 0 to 100. setupPlayer resets it to 0, and content URIs set it straight to 100.
   */
  protected int bufferPercent = 0;
  /**
   * Holds the values from the last time the player was playing, in milliseconds. While the player
   * is paused or failing, the getters return these cached values.
   */
  private int duration = 0;
  private int position = 0;
  /**
   * Counts consecutive failures. onPrepared resets it to 0, so the limit in handlePlaybackError
   * applies only to failures in a row.
   */
  private int errorCount = 0;

  private ComponentName mediaButtonComponent;
  private RemoteControlClientWrapper remoteControl;

  private IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
  private NoisyReceiver noisyReceiver = new NoisyReceiver();

  /**
   * The receivers read this field directly. Change it through setState so the listener,
   * notification and remote control follow.
   */
  public PlaybackState state = PlaybackState.STOPPED;
  /**
   * Created on the thread that constructs the service, so posted runnables such as listener
   * callbacks run there and not on the load task's thread.
   */
  private Handler handler = new Handler();

  private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
    // True only when a transient loss paused active playback. Every other focus change clears it,
    // so a later gain resumes only what the loss paused.
    boolean resumeOnGain = false;

    @Override
    public void onAudioFocusChange(int focusChange) {
      if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
        if (state == PlaybackState.PLAYING) {
          resumeOnGain = true;
          pause();
        }
      } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
        if (resumeOnGain) {
          resume();
        }

        resumeOnGain = false;
      } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
        resumeOnGain = false;
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
        RemoteControlHelper.unregister(audioManager, remoteControl);
        audioManager.abandonAudioFocus(audioFocusListener);

        stop();
      } else {
        // Any other change, such as a loss that allows ducking, only clears the flag and leaves
        // playback as it is.
        resumeOnGain = false;
      }
    }
  };

  public static class MediaButtonIntentReceiver extends BroadcastReceiver {
    /**
     * onCreate sets this and onDestroy clears it. While it is null, media button broadcasts are
     * ignored.
     */
    public static MusicPlaybackService service;

    @Override
    public void onReceive(Context context, Intent intent) {
      if (service != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (event != null) {
          int keyCode = event.getKeyCode();

          // Only key-down events are handled, so one press that sends both a down and an up event
          // acts once.
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
              case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (service.state == PlaybackState.PAUSED) {
                  service.resume();
                } else {
                  // play(null) has no id, so queueSong falls back to the current song's id.
                  service.play(null);
                }

                break;
              case KeyEvent.KEYCODE_MEDIA_PAUSE:
                service.pause();

                break;
              // PAUSED resumes and PLAYING pauses. Any other state, such as stopped, loading,
              // failed or complete, starts the current song again.
              case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (service.state == PlaybackState.PAUSED) {
                  service.resume();
                } else if (service.state == PlaybackState.PLAYING) {
                  service.pause();
                } else {
                  service.play(null);
                }

                break;
              case KeyEvent.KEYCODE_MEDIA_STOP:
                service.stop();

                break;
              case KeyEvent.KEYCODE_MEDIA_NEXT:
                service.next();

                break;
              case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                service.previous();

                break;
            }
          }
        }
      }
    }
  }

  class LoadSongTask extends AsyncTask<Integer, Void, Void> {
    /**
     * Takes a single song id, which may be null to mean the current song.
     */
    protected Void loadSong(Integer... songId) {
      // Moves the current index to this song, appending the song to the queue if it is absent,
      // before the current song is read below.
      queueSong(songId[0]);

      if (app.getCurrentSong() != null) {
        try {
          String path = SongSourceResolver.resolve(app.getCurrentSong());
          Uri uri = Uri.parse(path);
          // Must come before setDataSource. It releases the old player and builds a fresh one with
          // all listeners attached.
          setupPlayer();

          // Content URIs are treated as fully buffered. The post runs after setupPlayer has
          // already set the value to 0, so the 100 arrives last.
          if (path.startsWith("content://")) {
            handler.post(new Runnable() {
              @Override public void run() {
                setBufferPercent(100);
              }
            });
          }

          mediaPlayer.setDataSource(MusicPlaybackService.this, uri, SongSourceResolver.getHeaders(app.getCurrentSong()));
          // LOADING is set first, so a quick onPrepared's state is not overwritten.
          setState(PlaybackState.LOADING);
          mediaPlayer.prepareAsync();
        } catch (Exception e) {
          Log.e(TAG, "Error setting media player data source", e);
          handlePlaybackError();
        }
      }

      return null;
    }

    @Override
    protected Void doInBackground(Integer... songId) {
      return loadSong(songId);
    }
  }

  /**
   * Builds the notification and enters the foreground only when no builder exists. Later calls
   * just refresh the text. The counter uses a 1-based index: current index 0 with
   * getQueueSize() 5 shows "(1/5)".
   */
  private void updateNotification() {
    if (notificationBuilder == null) {
      NotificationCompat.Builder builder = (new NotificationCompat.Builder(this)).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(
          getResources().getString(R.string.notification_playing)
      );

      Intent intent = new Intent(this, MainActivity.class);
      // The extra carries the queue tab's string resource id.
      intent.putExtra("tab", R.string.queue_tab);

      // With request code 0 and FLAG_UPDATE_CURRENT, the same pending intent is reused each time
      // with its extras updated.
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      builder.setContentIntent(pendingIntent);
      notificationBuilder = builder;

      // stopForegroundService nulls the builder, so the next LOADING, PLAYING or COMPLETE state
      // builds it again and re-enters the foreground here.
      startForeground(ApplicationClassApp.playbackNotificationId, notificationBuilder.build());
    }

    if (app.getCurrentSong() != null) {
      Song song = app.getCurrentSong();
      long index = playbackOrder.getCurrentIndex() + 1;

      notificationBuilder.setContentTitle(song.getTitle());
      notificationBuilder.setContentText(song.getArtist());
      notificationBuilder.setContentInfo("(" + index + "/" + app.getQueueSize() + ")");

      remoteControl.editMetadata(true)
          .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, song.getArtist())
          .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, song.getAlbum())
          .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, song.getTitle())
          .apply();
    }

    // Posts even with no current song, in which case the generic playing title set at build time
    // stays.
    notificationManager.notify(ApplicationClassApp.playbackNotificationId, notificationBuilder.build());
  }

  private void releasePlayer() {
    // Failures are swallowed, and the field keeps its reference. setupPlayer overwrites the field
    // right after this call.
    try {
      if (mediaPlayer != null) {
        mediaPlayer.stop();
        mediaPlayer.release();
      }
    } catch (Exception e) {
      // failures while releasing are ignored
    }
  }

  /**
   * Picks uniformly among queue ids that are not on the forward stack. When none are left, it
   * clears the stacks and picks from the whole queue. It returns null only when the queue table is
   * empty. Example: with queue ids 4, 7 and 9 and forward stack [7], the candidates are 4 and 9.
   */
  private Integer pickRandomSongId() {
    Integer randomId = null;
    List<Integer> potentialSongs = new ArrayList<Integer>();

    Cursor queueCursor = queueDatabase.query(DownloadManager.queueTable);

    // If the forward stack is at least as large as the queue, the history is reset before
    // scanning.
    if (app.getForwardStack().size() >= queueCursor.getCount()) {
      app.clearStacks();
    }

    List<Integer> allSongs = new ArrayList<Integer>();

    for (queueCursor.moveToFirst(); !queueCursor.isAfterLast(); queueCursor.moveToNext()) {
      Integer id = queueCursor.getInt(queueCursor.getColumnIndex("_id"));

      if (!app.getForwardStack().contains(id)) {
        potentialSongs.add(id);
      }

      allSongs.add(id);
    }

    queueCursor.close();

    if (potentialSongs.size() == 0) {
      app.clearStacks();
      potentialSongs.addAll(allSongs);
    }

    if (potentialSongs.size() > 0) {
      // Math.random() is in [0, 1), so for example 0.74 × 3 = 2.22, which floors to 2. The bound
      // check covers a float product that rounds up to the size.
      int index = (int) Math.floor(((float) Math.random() * potentialSongs.size()));

      if (index < potentialSongs.size()) {
        randomId = potentialSongs.get(index);
      }
    }

    return randomId;
  }

  private void setupPlayer() {
    releasePlayer();

    mediaPlayer = new MediaPlayer();
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    // A partial wake lock keeps the CPU running while audio plays with the screen off.
    mediaPlayer.setWakeMode(MusicPlaybackService.this, PowerManager.PARTIAL_WAKE_LOCK);
    setBufferPercent(0);

    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override public void onCompletion(MediaPlayer mp) {
        // COMPLETE keeps the notification, then next either loads the following song or stops at
        // the end of the queue.
        setState(PlaybackState.COMPLETE);
        next();
      }
    });

    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override public void onPrepared(MediaPlayer mp) {
        errorCount = 0;
        // PLAYING is set before start, so a start that throws is followed by FAILED from
        // handlePlaybackError.
        setState(PlaybackState.PLAYING);

        try {
          mp.start();
        } catch (Exception e) {
          Log.e(TAG, "Prepared mediaplayer failed", e);
          handlePlaybackError();
        }
      }
    });

    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener and advance a second time.
        return handlePlaybackError();
      }
    });

    mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
      @Override public void onBufferingUpdate(MediaPlayer mp, int percent) {
        setBufferPercent(percent);
      }
    });
  }

  /**
   * Each failure sets FAILED, which leaves the foreground. The first and second consecutive
   * failures skip ahead. The third leaves playback in FAILED without advancing. It always returns
   * true for onError.
   */
  private boolean handlePlaybackError() {
    Log.e(TAG, "MediaPlayer error, moving to next track");
    errorCount += 1;
    setState(PlaybackState.FAILED);

    if (errorCount <= 2) {
      next();
    } else {
      Log.e(TAG, "Max error limit reached.  Not moving to next song");
    }

    return true;
  }

  public void refreshQueue() {
    queueDatabase.sync();
  }

  /**
   * Calls the listener on the caller's thread, unlike notifyStateChanged, which posts to the
   * handler.
   */
  protected void setBufferPercent(int percent) {
    bufferPercent = percent;

    if (listener != null) {
      listener.onBufferUpdate(percent);
    }
  }

  public void setState(PlaybackState state) {
    this.state = state;
    notifyStateChanged();
  }

  public void setListener(PlaybackListener listener) {
    this.listener = listener;
  }

  /**
   * A null id falls back to the current song, and if that is also null nothing happens. A known id
   * only moves the index. An unknown id is inserted and becomes the last index, so in a queue of 5
   * the new song gets index 5.
   */
  protected void queueSong(Integer songId) {
    Log.d(TAG, "Queue song: " + songId);

    if (songId == null && app.getCurrentSong() != null) {
      songId = app.getCurrentSong().getId();
    }

    if (songId != null) {
      Integer index = queueDatabase.findIndex(DownloadManager.queueTable, songId);

      if (index != null) {
        playbackOrder.setCurrentIndex(index);
      } else {
        queueDatabase.insert(DownloadManager.queueTable, queueDatabase.createEntry(songId));

        Cursor queueCursor = queueDatabase.query(DownloadManager.queueTable);
        playbackOrder.setCurrentIndex(queueCursor.getCount() - 1);
        queueCursor.close();
      }

      queueDatabase.sync();
    }
  }

  protected void notifyStateChanged() {
    Log.d(TAG, "State change: " + state.toString());

    if (listener != null && handler != null) {
      // The runnable checks the listener again and reads the state field when it runs, so it
      // delivers the state current at that moment, and nothing if the listener was cleared
      // meanwhile.
      handler.post(new Runnable() {
        @Override
        public void run() {
          if (listener != null) {
            listener.onStateChanged(state);
          }
        }
      });
    }

    // PAUSED, STOPPED and FAILED leave the foreground. LOADING, PLAYING and COMPLETE report
    // playing and refresh the notification, which enters the foreground if needed.
    switch (state) {
      case PAUSED: {
        stopForegroundService();
        remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        break;
      }

      case STOPPED:
      case FAILED: {
        stopForegroundService();
        remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        break;
      }

      default: {
        remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        updateNotification();
      }
    }
  }

  public void seekToPercent(int percent) {
    try {
      if (mediaPlayer != null) {
        // Converts a percentage into milliseconds, for example 25 × 200000 ms / 100 = 50000 ms. If
        // the player has never played, getDuration returns 0 and the seek goes to 0.
        Float newPosition = ((float) percent / 100) * getDuration();
        mediaPlayer.seekTo(newPosition.intValue());
        position = newPosition.intValue();
      }
    } catch (Exception e) {
      Log.e(TAG, "Media player blew up seeking", e);
    }
  }

  public void play(Integer songId) {
    // The load goes ahead even when focus is not granted. Only the button and remote control
    // registration depend on the grant.
    if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
      RemoteControlHelper.register(audioManager, remoteControl);
    }

    if (loadTask != null) {
      loadTask.cancel(true);
    }

    loadTask = new LoadSongTask();
    loadTask.execute(songId);
  }

  public void stopForegroundService() {
    stopForeground(true);
    notificationManager.cancel(ApplicationClassApp.playbackNotificationId);
    // Clearing the builder makes the next updateNotification rebuild the notification and call
    // startForeground again.
    notificationBuilder = null;
  }

  public void stop() {
    // The state is set first so the foreground notification goes away. bufferPercent is zeroed
    // without notifying the listener.
    setState(PlaybackState.STOPPED);
    bufferPercent = 0;
    releasePlayer();
  }

  public void pause() {
    try {
      if (mediaPlayer != null && mediaPlayer.isPlaying()) {
        mediaPlayer.pause();
      }

      // Sets PAUSED even when the player was not playing, for example while a song is still
      // loading.
      setState(PlaybackState.PAUSED);
    } catch (Exception e) {
      Log.e(TAG, "Media player blew up pausing", e);
    }
  }

  public void resume() {
    try {
      if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
        mediaPlayer.start();
      }

      setState(PlaybackState.PLAYING);
    } catch (Exception e) {
      Log.e(TAG, "Media player blew up resuming", e);
    }
  }

  /**
   * Does nothing when getQueueSize() is 0. The current id is pushed onto the forward stack
   * unless already on top, so previous() can return to it in shuffle.
   */
  public void next() {
    Log.d(TAG, "Next song");

    // repeat mode: 0 = none, 1 = whole queue, 2 = current song
    if (app.getQueueSize() > 0) {
      // Without shuffle or repeat, the last position (currentIndex == getQueueSize() - 1)
      // stops playback.
      if (playbackOrder.isShuffle() || playbackOrder.getRepeatMode() != 0 || playbackOrder.getCurrentIndex() < app.getQueueSize() - 1) {
        // play(null) reloads the current song through queueSong's fallback.
        if (playbackOrder.getRepeatMode() == 2) {
          play(null);
        } else {
          if (app.getCurrentSong() != null && (app.getForwardStack().size() <= 0 || !app.getForwardStack().peek().equals(app.getCurrentSong().getId()))) {
            app.getForwardStack().push(app.getCurrentSong().getId());
          }

          // In shuffle, songs that previous left on the back stack are replayed first, before any
          // new random pick.
          if (playbackOrder.isShuffle() && app.getBackStack().size() > 0) {
            play(app.getBackStack().pop());
          } else {
            if (playbackOrder.isShuffle()) {
              play(pickRandomSongId());
            } else if (playbackOrder.getCurrentIndex() < app.getQueueSize() - 1) {
              playbackOrder.setCurrentIndex(playbackOrder.getCurrentIndex() + 1);
              // The sync follows the index change, before the current song is read for play.
              queueDatabase.sync();

              if (app.getCurrentSong() != null) {
                play(app.getCurrentSong().getId());
              }
            } else if (playbackOrder.getRepeatMode() == 1) {
              // Repeat-all wraps from the last index back to the first song.
              playbackOrder.setCurrentIndex(0);
              queueDatabase.sync();

              if (app.getCurrentSong() != null) {
                play(app.getCurrentSong().getId());
              }
            }
          }
        }
      } else {
        stop();
      }
    }
  }

  /**
   * In shuffle, it pops the forward stack, skipping ids no longer in the queue, and pushes the
   * current song onto the back stack so next can return to it. Otherwise it steps the index back
   * and does nothing at index 0.
   */
  public void previous() {
    Log.d(TAG, "Previous song");

    if (playbackOrder.isShuffle()) {
      Integer songId = null;

      while (app.getForwardStack().size() > 0) {
        songId = app.getForwardStack().pop();

        if (queueDatabase.containsSong(DownloadManager.queueTable, songId)) {
          break;
        }
        // The id is dropped when the song has left the queue, so an emptied stack ends the loop
        // with no song to play.
        songId = null;
      }

      if (songId != null) {
        if (app.getCurrentSong() != null && (app.getBackStack().size() <= 0 || !app.getBackStack().peek().equals(app.getCurrentSong().getId()))) {
          app.getBackStack().push(app.getCurrentSong().getId());
        }

        play(songId);
      }
    } else if (playbackOrder.getCurrentIndex() > 0) {
      playbackOrder.setCurrentIndex(playbackOrder.getCurrentIndex() - 1);
      queueDatabase.sync();

      if (app.getCurrentSong() != null) {
        play(app.getCurrentSong().getId());
      }
    }
  }

  public PlaybackState getState() {
    return state;
  }

  /**
   * Refreshed only while playing. When paused, this returns the last known position or the value
   * seekToPercent set.
   */
  public int getPosition() {
    try {
      if (mediaPlayer != null && mediaPlayer.isPlaying()) {
        position = mediaPlayer.getCurrentPosition();
      }
    } catch (Exception e) {
      // do nothing
    }

    return position;
  }

  public int getDuration() {
    try {
      if (mediaPlayer != null && mediaPlayer.isPlaying()) {
        duration = mediaPlayer.getDuration();
      }
    } catch (Exception e) {
      // do nothing
    }

    return duration;
  }

  public int getBufferPercent() {
    return bufferPercent;
  }

  /**
   * Gives clients in the same process the service instance itself.
   */
  public class LocalBinder extends Binder {
    public MusicPlaybackService getService() {
      return MusicPlaybackService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY asks the system to recreate the service after killing it, calling this again
    // with a null intent.
    return START_STICKY;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    app = (ApplicationClassApp) getApplication();
    playbackOrder = new PlaybackOrder(app);
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // Names the static receiver so media button broadcasts, and the remote control's pending
    // intent below, are delivered to MediaButtonIntentReceiver.
    mediaButtonComponent = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());

    Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
    mediaButtonIntent.setComponent(mediaButtonComponent);
    PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);

    remoteControl = new RemoteControlClientWrapper(mediaPendingIntent);
    remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
    remoteControl.setTransportControlFlags(
        RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
            RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
            RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
            RemoteControlClient.FLAG_KEY_MEDIA_STOP);

    queueDatabase = app.getDownloadManager();
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // queueDatabase must be assigned before the queue is synced here.
    refreshQueue();
    setupPlayer();

    // Set last, once the player and remote control exist, so media buttons can act on a ready
    // service.
    MediaButtonIntentReceiver.service = this;
    registerReceiver(noisyReceiver, noisyFilter);
  }

  @Override
  public void onDestroy() {
    unregisterReceiver(noisyReceiver);
    // Cleared before stopping so that button presses arriving during teardown are ignored.
    MediaButtonIntentReceiver.service = null;
    // As on a permanent focus loss, media buttons, the remote control and focus are given up.
    audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
    RemoteControlHelper.unregister(audioManager, remoteControl);
    audioManager.abandonAudioFocus(audioFocusListener);
    stop();
    super.onDestroy();
  }

  /**
   * Pauses only when playing if audio is about to switch to the speaker, such as on a headset
   * unplug. onCreate registers it and onDestroy unregisters it.
   */
  private class NoisyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
        if (state == PlaybackState.PLAYING) {
          pause();
        }
      }
    }
  }

  /**
   * onStateChanged arrives through the handler, while onBufferUpdate is called directly on
   * whichever thread reports the buffer level.
   */
  public interface PlaybackListener {
    void onStateChanged(PlaybackState state);
    void onBufferUpdate(int percent);
  }
}
