/*
 * Drives MainActivity's library tabs against a fake media store holding two songs by one artist
 * and a playlist that lists them in reverse. Each test begins by binding a real
 * MusicPlaybackService through the shadow application. The tests act through action-mode menus and
 * check the result through the download manager's queue, the current song and the stored playback
 * order. AsyncTasks run inline, while the library loaders use their own threads, so idle() sleeps
 * between looper runs.
 */
package com.evrirex.musicplayernew.tinytunes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.*;

import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.R;
import com.evrirex.musicplayernew.tinytunes.data.PlaybackOrder;
import com.evrirex.musicplayernew.tinytunes.fragments.*;
import com.evrirex.musicplayernew.tinytunes.model.Song;
import com.evrirex.musicplayernew.tinytunes.service.MusicPlaybackService;
import com.evrirex.musicplayernew.tinytunes.service.MusicPlaybackServiceTest;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.util.*;

import stubs.media.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ApplicationClassApp app = (ApplicationClassApp) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // AsyncTasks run synchronously on the calling thread, so their work is done once the
        // triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granting this permission lets the library screens read the fake media store.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        MediaStoreProvider store = MediaStoreProvider.install();
        long a = store.addSong(new MediaStoreProvider.Track("Alpha", "Band", "LP", "Pop", 1000, "/m/a.mp3", 1));
        long b = store.addSong(new MediaStoreProvider.Track("Beta", "Band", "LP", "Pop", 1000, "/m/b.mp3", 1));
        for (long id : new long[]{a, b}) {
            // Each song's content URI is registered with a 200000 ms duration, so the shadow media
            // player can prepare it; the queue tab later shows this duration as 3:20.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("content://media/external/audio/media/" + id), new ShadowMediaPlayer.MediaInfo(200000, 0));
        }
        // The playlist holds b before a, which is why playing it queues "[Beta, Alpha]".
        store.addPlaylist("Road", b, a);
        MusicPlaybackService service = Robolectric.setupService(MusicPlaybackService.class);
        // Any bind to MusicPlaybackService now receives this instance's binder, so the tests and
        // the activity share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlaybackService.class), service.onBind(null));
    }

    private static void idle() throws InterruptedException {
        // Forty rounds of 20 ms give the loader threads about 0.8 s; Thread.interrupted() clears
        // any pending interrupt so that Thread.sleep does not throw InterruptedException.
        for (int i = 0; i < 40; i++) { // the library loaders run on their own threads
            Thread.interrupted();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Opens MainActivity on the given tab, waits for the loaders, and returns the first fragment
     * of the requested type, or null if there is none.
     */
    private <T extends Fragment> T start(int tab, Class<T> type) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", tab)).setup().get();
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    private static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    /**
     * Queue titles in queue order, formatted like "[Beta, Alpha]".
     */
    private String queued() {
        List<String> titles = new ArrayList<>();
        for (Song song : app.getDownloadManager().getQueue()) titles.add(song.getTitle());
        return titles.toString();
    }

    @Test
    public void aPlaylistReplacesTheQueueIsPlayedFromTheQueueTabAndDeleted() throws Exception {
        // The queue is pre-filled so the test can check that playing the playlist replaces it
        // rather than appending to it.
        MusicPlaybackServiceTest.queue(app.getDownloadManager(), "searched");
        PlaylistFragment playlists = start(R.string.playlist, PlaylistFragment.class);
        // A long click on position 0, the only playlist, opens the action mode whose menu is used
        // next.
        list(playlists).getOnItemLongClickListener().onItemLongClick(list(playlists), null, 0, 0);
        app.getActionMode().getMenu().performIdentifierAction(R.id.playlist_menu_play, 0);
        idle();
        assertNull(app.getActionMode());
        assertEquals("[Beta, Alpha]", queued());
        assertEquals("Beta", app.getCurrentSong().getTitle());

        View queueTab = start(R.string.queue_tab, QueueFragment.class).getView();
        assertEquals("3:20", ((TextView) queueTab.findViewById(R.id.duration_time)).getText().toString());
        // Next moves from Beta to Alpha, one press of repeat leaves repeat mode 1, and shuffle is
        // switched on.
        for (int button : new int[]{R.id.next_button, R.id.repeat_button, R.id.shuffle_button}) {
            queueTab.findViewById(button).performClick();
        }
        idle();
        assertEquals("Alpha", app.getCurrentSong().getTitle());
        assertEquals(1, new PlaybackOrder(app).getRepeatMode());
        assertTrue(new PlaybackOrder(app).isShuffle());

        // The playlists fragment from the first activity is reused to open the action mode again,
        // this time for deleting.
        list(playlists).getOnItemLongClickListener().onItemLongClick(list(playlists), null, 0, 0);
        app.getActionMode().getMenu().performIdentifierAction(R.id.delete_playlist, 0);
        assertNull(app.getActionMode());
        assertEquals(0, app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void anArtistsSongsAreSelectedAndQueued() throws Exception {
        ArtistFragment artists = start(R.string.artist, ArtistFragment.class);
        // Position 0 is the only artist, "Band", and tapping it starts LibrarySongActivity for a
        // result with that artist's songs.
        list(artists).performItemClick(null, 0, 0);
        Intent songs = shadowOf(artists.getActivity()).getNextStartedActivityForResult().intent;
        // The started intent is used to build LibrarySongActivity directly, since Robolectric only
        // records activity starts.
        LibrarySongActivity library = Robolectric.buildActivity(LibrarySongActivity.class, songs).setup().get();
        idle();
        shadowOf(library).clickMenuItem(R.id.select_all_library_songs);
        app.getActionMode().getMenu().performIdentifierAction(R.id.library_song_queue, 0);
        assertEquals("2 songs added to the queue", ShadowToast.getTextOfLatestToast());
        // Both songs are queued in library order, Alpha then Beta.
        assertEquals("[Alpha, Beta]", queued());
    }
}
