/*
 * Exercises MusicService through a MediaControllerCompat built on its session token, with stub
 * shadows for the session, the equalizer and app widgets. setUp stores four 60-second songs, each
 * backed by a real temporary file and media info keyed by its content URI. Helpers send custom
 * commands, read the saved queue as initials plus "@index", and read the session's title and
 * state. The tests cover repeat modes with the widget and notification, queue commands, restoring
 * a saved queue, device events and the sleep timer, failing files, and equalizer settings.
 */
package com.evrirex.musicplayernew.MusicPlayer.main;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.*;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.*;
import android.widget.*;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.evrirex.musicplayernew.MusicPlayer.*;
import com.evrirex.musicplayernew.MusicPlayer.helpers.MediaLibrary;
import com.evrirex.musicplayernew.MusicPlayer.model.Song;
import com.evrirex.musicplayernew.MusicPlayer.preferences.SettingsStore;
import com.evrirex.musicplayernew.MusicPlayer.widget.StandardWidget;
import com.evrirex.musicplayernew.R;
import com.google.gson.Gson;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.Supplier;

import stubs.audio.EqualizerEffect;
import stubs.media.MediaStoreProvider;
import stubs.session.MediaSessionService;
import stubs.widget.AppWidgetService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionService.Manager.class, MediaSessionService.Controller.class,
        EqualizerEffect.class, AppWidgetService.class})
public class MusicServiceTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsStore store = SettingsStore.getInstance();
    private ArrayList<Song> songs;
    private ServiceController<MusicService> service;
    private MediaControllerCompat controller;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run inline, so work the service starts finishes within idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Glide outlives tests, with loads whose results an ended test dropped
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
        ReflectionHelpers.setField(RequestManagerRetriever.get(), "applicationManager", null);
        // Library queries return nothing without this permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaStoreProvider media = MediaStoreProvider.install();
        for (String title : new String[]{"Alpha", "Beta", "Gamma", "Delta"}) {
            long id = media.addSong(new MediaStoreProvider.Track(title, "Ann", "Sky", null, 60000,
                    dir.newFile(title).getPath(), 1));
            // Gives each song's content URI a 60000 ms duration, so the player can prepare it and
            // finishes it after one simulated minute.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        songs = MediaLibrary.getInstance().getAllSongs(app);  // A, B, D, G
    }

    private void start() throws Exception {
        // Only created, not started. Commands reach it through the controller, and intents through
        // deliver().
        service = Robolectric.buildService(MusicService.class).create();
        controller = new MediaControllerCompat(app, service.get().getSessionToken());
        MediaSessionService.bind(service.get());
        idle();
    }

    private void idle() {
        listen(0);
    }

    private void listen(int seconds) {
        // Advances the simulated clock, so listen(n) plays n seconds of audio.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits for Glide's loads (the notification and the widget's text go out with the art). */
    private void awaitEquals(String expected, Supplier<Object> actual) throws InterruptedException {
        // Retries up to 200 times with 20 ms sleeps, about four seconds, because Glide delivers on
        // its own threads.
        for (int i = 0; i < 200 && !expected.equals(String.valueOf(actual.get())); i++, Thread.sleep(20)) idle();
        assertEquals(expected, String.valueOf(actual.get()));
    }

    private String widget(View w) {    // its title and play/pause icon
        // The title, then the resource id the play/pause drawable was made from.
        return ((TextView) w.findViewById(R.id.textTitle)).getText() + " "
                + shadowOf(((ImageView) w.findViewById(R.id.imgPlayPause)).getDrawable()).getCreatedFromResId();
    }

    private MediaControllerCompat.TransportControls tc() {
        return controller.getTransportControls();
    }

    /** As SongListAdapter plays a list. */
    private void play(int index) {
        // The queue is saved before the command, and list_change tells the service to reload it.
        store.saveQueue(app, songs);
        Bundle extras = extra("song_index", index);
        extras.putBoolean("list_change", true);
        send("command_song_selected", extras);
    }

    private void send(String command, Bundle extras) {
        controller.sendCommand(command, extras, null);
        idle();
    }

    private Bundle extra(String key, Object value) {
        Bundle b = new Bundle();
        if (value instanceof Long) b.putLong(key, (Long) value);
        else if (value instanceof Integer) b.putInt(key, (Integer) value);
        else b.putString(key, new Gson().toJson(value));
        return b;
    }

    private void delete(int song) {
        send("command_delete_song", extra("song_id", songs.get(song).getId()));
    }

    private String queue() {
        StringBuilder s = new StringBuilder();
        for (Song song : store.loadSongList(app)) s.append(song.getTitle().charAt(0));
        // For example, a saved queue of Alpha, Beta, Gamma at index 2 reads "ABG@2".
        return s + "@" + store.loadSongIndex(app);
    }

    private String now() {
        return controller.getMetadata().getDescription().getTitle() + " " + controller.getPlaybackState().getState();
    }

    private void then(Runnable action, String expected) {
        action.run();
        idle();
        assertEquals(expected, now());
    }

    private void deliver() {    // what the widget or a receiver started
        // Each service intent that was started is delivered through startCommand, with an idle
        // after each, until none are left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) service.withIntent(i).startCommand(0, 1);
    }

    @Test
    public void playsThreeSongsThroughByEachRepeatModeWithWidgetAndNotification() throws Exception {
        // Removes Delta from A,B,D,G, leaving A,B,G.
        songs.remove(2);    // Alpha, Beta, Gamma
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);    // a full update replaces the layout, as on a device
        int id = shadowOf(widgets).createWidget(StandardWidget.class, R.layout.widget_standard_player);
        Supplier<View> widget = () -> shadowOf(widgets).getViewFor(id);
        start();
        play(0);
        assertEquals("Alpha " + STATE_PLAYING, now());
        // Three 60-second songs end after 180 s, so 181 s is past the end. With repeat 0 playback
        // stops on Gamma.
        listen(181);
        assertEquals("Gamma " + STATE_STOPPED, now());    // the last song ended with repeat 0

        widget.get().findViewById(R.id.imgNext).performClick();    // wraps
        then(this::deliver, "Alpha " + STATE_PAUSED);
        widget.get().findViewById(R.id.imgPlayPause).performClick();
        then(this::deliver, "Alpha " + STATE_PLAYING);
        awaitEquals("Alpha " + R.drawable.ic_pause_black_48dpoo, () -> widget(widget.get()));
        // started from the home screen (background): the notification is up
        awaitEquals("true", () -> shadowOf(service.get()).getLastForegroundNotification() != null);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // Three actions are expected, and the third must carry a PendingIntent.
        assertEquals("Alpha 3", n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.actions.length);
        assertNotNull(n.actions[2].actionIntent);

        tc().pause();
        then(tc()::skipToPrevious, "Gamma " + STATE_PAUSED);    // wraps
        tc().seekTo(30000);
        idle();    // the session delivers the seek, then the player completes it, before play() reads the position
        awaitEquals("Gamma " + R.drawable.ic_play_arrow_black_48dpoo, () -> widget(widget.get()));
        tc().play();
        idle();
        assertEquals("Gamma " + R.drawable.ic_pause_black_48dpoo, widget(widget.get()));    // the song stays on a state change
        assertEquals(30000, controller.getPlaybackState().getPosition());
        // Gamma has 30 s left. With repeat 1, 31 s later the queue has wrapped to Alpha and is
        // playing.
        store.saveRepeat(app, 1);    // Gamma is the last song
        listen(31);
        assertEquals("Alpha " + STATE_PLAYING, now());
        awaitEquals("Alpha " + R.drawable.ic_pause_black_48dpoo, () -> widget(widget.get()));    // the state stays on a song change
        store.saveRepeat(app, 2);
        listen(61);
        // With repeat 2, Alpha is still at index 0 and playing after 61 s.
        assertEquals("0 Alpha " + STATE_PLAYING, store.loadSongIndex(app) + " " + now());
        widget.get().findViewById(R.id.imgArt).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void queueCommandsKeepTheStoredQueueAndIndexOnTheCurrentSong() throws Exception {
        start();    // nothing saved yet
        // Play-next on an empty queue makes Gamma the only song.
        send("command_play_next", extra("song_object", songs.get(3)));
        assertEquals("G@0", queue());
        play(1);
        send("command_add_to_queue", extra("song_object", songs.get(0)));
        send("command_play_next", extra("song_object", songs.get(3)));
        // Beta plays from A,B,D,G. Alpha goes to the end and Gamma goes in after Beta, giving
        // A,B,G,D,G,A with Beta at 1.
        assertEquals("ABGDGA@1", queue());
        store.saveSongIndex(app, 2);    // as QueueAdapter stores it
        Bundle move = extra("move_from_position", 3);
        move.putInt("move_to_position", 0);
        send("command_move_song", move);
        // D moves to the front, and the service keeps the index saved before the move (2, Beta).
        assertEquals("DABGGA@2", queue());
        store.saveSongIndex(app, 1);    // and for this removal
        send("command_remove_from_queue", extra("song_index", 0));
        // After D is removed, the saved index 1 still points to Beta.
        assertEquals("ABGGA@1", queue());
        delete(3);    // Gamma, later
        delete(1);    // Beta, current
        assertEquals("AGA@1 Gamma " + STATE_PLAYING, queue() + " " + now());
        delete(0);    // Alpha, earlier
        send("command_shuffle_on", null);    // GA: the current song first
        send("command_shuffle_off", null);
        assertEquals("AG@1 Gamma " + STATE_PLAYING, queue() + " " + now());
        delete(0);
        delete(3);
        assertEquals("@0", queue());
        // Once the queue is empty the session clears its metadata and reports stopped.
        assertTrue(controller.getMetadata() == null && controller.getPlaybackState().getState() == STATE_STOPPED);
        send("command_play_next", extra("song_object", songs.get(1)));
        // A queue emptied this way accepts new songs again.
        assertEquals("B@0", queue());
    }

    @Test
    public void restoresTheQueueDroppingMissingFilesAndReactsToTheDevice() throws Exception {
        store.saveQueue(app, songs);
        store.saveSongIndex(app, 2);
        store.saveSongPosition(app, 5000);
        new File(dir.getRoot(), "Delta").delete();
        start();
        // The saved queue A,B,D,G at index 2 is expected back as A,B,G at 2, with Gamma paused.
        assertEquals("ABG@2 Gamma " + STATE_PAUSED, queue() + " " + now());
        then(() -> service.withIntent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))).startCommand(0, 1), "Gamma " + STATE_PLAYING);
        // Playback resumes from the saved 5000 ms.
        assertEquals(5000, controller.getPlaybackState().getPosition());
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(app.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().listener;
        then(() -> focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT), "Gamma " + STATE_PAUSED);
        then(() -> focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN), "Gamma " + STATE_PLAYING);
        // Headphones unplugging pauses playback.
        then(() -> app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)), "Gamma " + STATE_PAUSED);

        store.saveSleepTimer(app, 123L);
        new SleepTimerReceiver().onReceive(app, new Intent());
        deliver();
        // The receiver starts the service, deliver() passes that intent on, and the player stops
        // with the timer reset to 0.
        assertEquals("Gamma " + STATE_STOPPED + " 0", now() + " " + store.loadSleepTimer(app));

        service.destroy();    // Gamma's file is there but does not open
        // From now on, opening Gamma's content URI throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songs.get(3).getId())), new java.io.IOException("unreadable"));
        start();
        // Restoring onto a file that fails leaves the queue unchanged and reports an error state.
        assertEquals("ABG@2 " + STATE_ERROR, queue() + " " + controller.getPlaybackState().getState());
        // Skipping moves on to Alpha, which prepares and stays paused.
        then(tc()::skipToNext, "Alpha " + STATE_PAUSED);
    }

    @Test
    public void equalizerScreenSavesWhatTheServiceAppliesOnEachPrepare() throws Exception {
        store.saveEqualizer(app, true);
        // These saved settings should reach the player's effect when it prepares, as the band 4
        // check below reads them.
        store.saveEqualizerParams(app, "300:-200:0:0:500");
        start();
        play(0);
        send("command_start_equalizer", null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        // Uses the session id passed to the equalizer screen, so it reads the same effect the
        // player uses.
        Equalizer eq = new Equalizer(0, opened.getIntExtra("audio_session_id", -1));    // the player's effect
        assertTrue(eq.getEnabled() && eq.getBandLevel((short) 4) == 500);

        // Makes setSelection call the spinner's listener, as it does on a device. The property is
        // cleared at the end.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ActivityController<EqualizerActivity> shown = Robolectric.buildActivity(EqualizerActivity.class, opened).setup();
        Spinner presets = shown.get().findViewById(R.id.list_preset);
        assertEquals("4 3", presets.getCount() + " " + presets.getSelectedItemPosition());    // Custom of 3 presets
        presets.setSelection(1);
        // Choosing preset 1 and then turning the switch off clears both the saved flag and the
        // effect.
        shown.get().findViewById(R.id.switch1).performClick();
        idle();
        assertFalse(store.loadEqualizer(app) || eq.getEnabled());
        // Changes the effect directly, so the check after the skip shows the next prepare writing
        // the levels again.
        eq.usePreset((short) 0);
        tc().skipToNext();    // the next prepare applies Bass
        idle();
        assertEquals(600, eq.getBandLevel((short) 0));

        ViewGroup bands = shown.get().findViewById(R.id.layout_bands);    // label, (min, bar, max), ...
        SeekBar band0 = (SeekBar) ((ViewGroup) bands.getChildAt(1)).getChildAt(1);
        shadowOf(band0).getOnSeekBarChangeListener().onProgressChanged(band0, 1200, true);    // -300 mB
        idle();
        // The band edit is saved, and the spinner goes back to Custom at position 3.
        assertEquals("-300:300:0:0:0 3", store.loadEqualizerParams(app) + " " + presets.getSelectedItemPosition());
        // Tears the screen down and clears the property, so later tests are unaffected.
        shown.pause().stop().destroy();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }
}
