/*
 * Runs MusicPlaybackService under Robolectric on a queue of FMA songs, most of whose URLs are
 * registered with ShadowMediaPlayer. It checks which song becomes current after play, next,
 * previous, shuffle, the repeat modes, load errors, media buttons and the noisy-audio broadcast.
 * AsyncTasks run on the calling thread, and playing() idles the main looper before it reads the
 * app's current song. For that reason every command is followed by playing() before a state is
 * asserted. The PlaybackOrder made in setUp writes the shuffle and repeat settings that the
 * service's next() then follows.
 */
package com.evrirex.musicplayernew.tinytunes.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.tinytunes.data.*;
import com.evrirex.musicplayernew.tinytunes.model.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class MusicPlaybackServiceTest {
    private ApplicationClassApp app;
    private DownloadManager queue;
    private PlaybackOrder order;
    private MusicPlaybackService service;

    /** Queues FMA songs; "bad..." ones cannot be played. */
    public static void queue(DownloadManager queue, String... titles) {
        List<Song> songs = new ArrayList<>();
        for (String title : titles) {
            Song song = new Song();
            song.setTitle(title);
            song.setSource(Source.FMA);
            song.setUrl("http://songs.test/" + title + ".mp3");
            // ShadowMediaPlayer can only prepare a data source registered through addMediaInfo, so
            // leaving "bad" titles out makes their load fail. MediaInfo(200000, 0) gives a
            // duration of 200 000 ms and no preparation delay.
            if (!title.startsWith("bad")) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getUrl()), new ShadowMediaPlayer.MediaInfo(200000, 0));
            }
            songs.add(song);
        }
        queue.addSongs(DownloadManager.DEFAULT_QUEUE, songs);
    }

    @Before
    public void setUp() {
        // AsyncTasks then run inline on the calling thread, so a song load finishes inside the
        // call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (ApplicationClassApp) RuntimeEnvironment.getApplication();
        queue = app.getDownloadManager();
        order = new PlaybackOrder(app);
        queue(queue, "one", "two", "three");
        // The service is set up after the queue is filled, so it starts with the three songs.
        service = Robolectric.setupService(MusicPlaybackService.class);
    }

    private String playing() {
        Thread.interrupted(); // a load task cancelled from inside itself interrupts this thread
        // Runs the work posted to the main thread, so the current song reflects the last command.
        shadowOf(Looper.getMainLooper()).idle();
        return app.getCurrentSong().getTitle();
    }

    private void play(int index) {
        // The service plays by the queue entry's id, not by its position.
        service.play(queue.getQueue().get(index).getId());
    }

    @Test
    public void nextAndPreviousFollowTheQueueAndRepeatMode() {
        play(0);
        assertEquals("one", playing());
        service.next();
        assertEquals("two", playing());
        service.previous();
        service.previous();
        assertEquals("one", playing());
        play(2);
        // At the end of the queue with no repeat mode set, next keeps "three" as current and the
        // state becomes STOPPED.
        service.next();
        assertEquals("three", playing());
        assertEquals(PlaybackState.STOPPED, service.getState());
        // In mode 1, next from "three" wraps to "one". In mode 2, next from "one" gives "one"
        // again.
        order.setRepeatMode(1);
        service.next();
        assertEquals("one", playing());
        order.setRepeatMode(2);
        service.next();
        assertEquals("one", playing());
        assertEquals(PlaybackState.PLAYING, service.getState());
    }

    @Test
    public void shufflePlaysUnplayedSongsAndPreviousWalksBack() {
        order.setShuffle(true);
        play(0);
        List<String> played = new ArrayList<>();
        played.add(playing());
        service.next();
        played.add(playing());
        service.next();
        played.add(playing());
        // Three different titles from a three-song queue mean shuffle did not repeat a song before
        // all were played.
        assertEquals(3, new HashSet<>(played).size());
        service.previous();
        assertEquals(played.get(1), playing());
        service.previous();
        assertEquals(played.get(0), playing());
        // After walking back, next goes forward through the same history (played[1]) instead of
        // drawing a new shuffled song.
        service.next();
        assertEquals(played.get(1), playing());
    }

    @Test
    public void twoErrorsSkipAndTheThirdStops() {
        queue.clearQueue(DownloadManager.DEFAULT_QUEUE);
        queue(queue, "bad1", "bad2", "bad3", "four");
        play(0);
        // Trace: bad1 fails and is skipped, bad2 fails and is skipped, and bad3's failure stops
        // playback with bad3 as current and the state FAILED.
        assertEquals("bad3", playing());
        assertEquals(PlaybackState.FAILED, service.getState());
        // A manual next after the stop still moves on and plays "four".
        service.next();
        assertEquals("four", playing());
        assertEquals(PlaybackState.PLAYING, service.getState());
    }

    private PlaybackState press(int key) {
        // onReceive is called directly with an ACTION_DOWN key event inside a MEDIA_BUTTON intent.
        new MusicPlaybackService.MediaButtonIntentReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        playing();
        return service.getState();
    }

    @Test
    public void mediaButtonsNoisyAudioAndTheNotification() {
        play(1);
        playing();
        // The broadcast goes through the app, so the receiver registered for it by the playing
        // service must pause playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        playing();
        assertEquals(PlaybackState.PAUSED, service.getState());
        assertEquals(PlaybackState.PLAYING, press(KeyEvent.KEYCODE_MEDIA_PLAY));
        assertEquals(PlaybackState.PAUSED, press(KeyEvent.KEYCODE_MEDIA_PAUSE));
        // NEXT from song two starts song three and leaves playback playing.
        assertEquals(PlaybackState.PLAYING, press(KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals("three", playing());
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(ApplicationClassApp.playbackNotificationId);
        // The notification's info text shows the current song's place and the queue size: "three"
        // is 3 of 3.
        assertEquals("(3/3)", shown.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
    }
}
