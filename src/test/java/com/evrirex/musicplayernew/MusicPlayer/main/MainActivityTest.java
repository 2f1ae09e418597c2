/*
 * Drives MainActivity and the detail and queue screens under Robolectric, over a stub media store
 * with three songs in two temporary folders and one playlist, with MusicService bound through a
 * stub host. Small helpers pick a tab, type into the toolbar search, open row popups and answer
 * dialogs. Each helper idles the main looper so that posted work lands before the asserts.
 * AsyncTasks run inline unless a test holds them. The tests check per-tab filtering, load
 * ordering, permission handling, playback following a tap, pager swipes, song and playlist
 * actions, and queue index bookkeeping.
 */
package com.evrirex.musicplayernew.MusicPlayer.main;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evrirex.musicplayernew.MusicPlayer.EqualizerActivity;
import com.evrirex.musicplayernew.MusicPlayer.adapter.QueueAdapter;
import com.evrirex.musicplayernew.MusicPlayer.detail_activity.AlbumDetailActivity;
import com.evrirex.musicplayernew.MusicPlayer.fragments.PlayerTabFragment;
import com.evrirex.musicplayernew.MusicPlayer.helpers.MediaLibrary;
import com.evrirex.musicplayernew.MusicPlayer.model.Playlist;
import com.evrirex.musicplayernew.MusicPlayer.model.Song;
import com.evrirex.musicplayernew.MusicPlayer.preferences.SettingsStore;
import com.evrirex.musicplayernew.R;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

import stubs.host.StartMusicPlayer;
import stubs.media.MediaStoreProvider;
import stubs.media.MediaStoreProvider.Track;
import stubs.session.MediaSessionService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Replaces the media session manager and controller with the stub shadows, so the activity can
 * connect to the bound service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionService.Manager.class, MediaSessionService.Controller.class})
public class MainActivityTest {
    // Real folders give the folder tab two parent directories, "one" and "two".
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsStore settings = SettingsStore.getInstance();
    private MediaStoreProvider store;
    private MainActivity main;
    private MusicService service;
    // Id of the "Road" playlist, which setUp creates holding Alpha only.
    private long road;

    @Before
    public void setUp() throws Exception {
        // Every AsyncTask runs at once on the calling thread, so lists are loaded by the time
        // start() idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source reports 60000 ms, which is why the player shows "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        store = MediaStoreProvider.install();
        long alpha = store.addSong(new Track("Alpha", "Ann", "First", "Rock", 60000, dir.newFolder("one").getPath() + "/a.mp3", 3));
        // Built from the root because "one" already exists; calling newFolder again would fail.
        store.addSong(new Track("Beta", "Ann", "First", "Jazz", 60000, dir.getRoot() + "/one/b.mp3", 2));
        store.addSong(new Track("Gamma", "Bob", "Second", "Rock", 60000, dir.newFolder("two").getPath() + "/c.mp3", 1));
        road = store.addPlaylist("Road", alpha);
        // The service is bound before any activity starts, so taps reach a live player.
        service = StartMusicPlayer.bindMusicService(app);
    }

    @Test
    public void eachTabListsTheStoreAndFiltersOnSearchText() {
        start(true);
        // Expected rows per tab: tracks 3, albums First and Second, artists Ann and Bob, genres
        // Rock and Jazz, playlists "Recently added" and Road, folders one and two.
        int[] all = {3, 2, 2, 2, 2, 2};
        // Each query matches exactly one row on its own tab, and matching ignores case, as "SEC"
        // finding Second shows.
        String[] one = {"gam", "SEC", "bob", "jaz", "road", "two"};
        for (int tab = 0; tab < 6; tab++) {
            RecyclerView list = list(main, tab);
            assertEquals("tab " + tab, all[tab], list.getAdapter().getItemCount());
            assertEquals("tab " + tab, 1, search(main, list, one[tab]));
            assertEquals("tab " + tab, 0, search(main, list, "zzz"));
            assertEquals("tab " + tab, all[tab], search(main, list, ""));
        }
    }

    @Test
    public void typingBeforeTheListsLoadIsHarmlessAndAReloadSwapsRowsOnTheMainThreadOnly() throws Exception {
        start(true);
        ArrayList<Intent> details = new ArrayList<>();    // album First, artist Ann, genre Jazz, Recently added, folder one
        for (int tab = 1; tab < 6; tab++) {
            // Row 0 on tabs 1 through 5 opens a detail screen, and its intent is kept to build
            // that screen again later.
            tap(list(main, tab), 0, 0);
            details.add(shadowOf(main).getNextStartedActivityForResult().intent);
        }
        ArrayList<Runnable> held = new ArrayList<>();
        // From here tasks are held rather than run, so the searches below happen before any list
        // has loaded.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        start(true);
        ArrayList<RecyclerView> lists = new ArrayList<>();
        for (int tab = 0; tab < 6; tab++) {
            lists.add(list(main, tab));
            // Typing into every tab while it is still unloaded must neither crash nor leave a
            // stale filter.
            type(main, "a");
        }
        ArrayList<PlaybackActivity> screens = new ArrayList<>();
        for (Intent intent : details) {
            @SuppressWarnings("unchecked")
            Class<PlaybackActivity> type = (Class<PlaybackActivity>) Class.forName(intent.getComponent().getClassName());
            screens.add(Robolectric.buildActivity(type, intent).setup().get());
            type(screens.get(screens.size() - 1), "a");
            lists.add(list(screens.get(screens.size() - 1), 0));
        }
        // Idles between tasks, so work each task posts is delivered before the next one runs,
        // until none remain.
        for (idle(); !held.isEmpty(); idle()) {
            held.remove(0).run();
        }
        // Six main tabs, then the five detail screens in the order they were opened. After
        // filtering on "a" they show First 2, Ann 2, Jazz 1, Recently added 3 and folder one 2.
        assertEquals("[3, 2, 2, 2, 2, 2, 2, 2, 1, 3, 2]", counts(lists));

        // Row 1 of the tracks tab is Beta, and the positive button confirms the delete.
        menu(lists.get(0), 1, R.id.menu_delete_song);    // Beta
        dialog(null, -1);
        for (PlaybackActivity screen : screens) {
            // Each detail screen starts its own reload, which goes into the held queue.
            screen.onSongDeleted();
        }
        String shown = counts(lists);
        // Runs the held reloads off the main thread. The next assert checks that no row changes
        // until the main looper delivers the results.
        Thread worker = new Thread(() -> {
            while (!held.isEmpty()) held.remove(0).run();
        });
        worker.start();
        worker.join();
        assertEquals(shown, counts(lists));
        idle();
        // Beta is gone everywhere: the genres tab drops Jazz, and the detail screens fall to First
        // 1, Ann 1, Jazz 0, Recently added 2 and one 1.
        assertEquals("[2, 2, 2, 1, 2, 2, 1, 1, 0, 2, 1]", counts(lists));
    }

    @Test
    public void aGrantAfterTheSnackbarListsTheSongsAndAPlayerDeleteDropsTheTrack() {
        start(false);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // A denial for request code 1 shows the explanation snackbar and leaves the tracks list
        // empty.
        main.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(app.getString(R.string.allow_storage_explain), text(main, android.support.design.R.id.snackbar_text));
        assertEquals(0, list(main, 0).getAdapter().getItemCount());

        shadowOf(app).grantPermissions(storage);
        // Granting later and reporting it loads every tab without restarting the activity.
        main.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(3, list(main, 0).getAdapter().getItemCount());
        assertEquals(2, list(main, 1).getAdapter().getItemCount());
        tap(list(main, 0), 1, 0);
        // Deletes the playing song (Beta) from the player's own menu, and the tracks tab drops it.
        main.findViewById(R.id.btnMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_delete_song));
        dialog(null, -1);
        assertEquals(2, list(main, 0).getAdapter().getItemCount());
    }

    @Test
    public void tappingASongPlaysItAndThePlayerFollows() {
        start(true);
        tap(list(main, 0), 1, 0);
        assertEquals("Beta", text(main, R.id.textTitleFull));
        assertEquals("Ann", text(main, R.id.textArtistFull));
        assertEquals("1:00", text(main, R.id.textDurationFull));
        // Skips forward. The saved index then points to Gamma at position 2 of the three-song
        // queue.
        main.nextClick(null);
        idle();
        assertEquals("Gamma", text(main, R.id.textTitleFull));
        assertEquals(2, settings.loadSongIndex(main));
        main.findViewById(R.id.btnRepeat).performClick();
        main.findViewById(R.id.btnShuffle).performClick();
        // One click of each button sets repeat to 1 and turns shuffle on.
        assertEquals(1, settings.loadRepeat(main));
        assertEquals(true, settings.loadShuffle(main));
        NavigationView drawer = main.findViewById(R.id.navigationView);
        drawer.getMenu().performIdentifierAction(R.id.nav_equalizer, 0);
        idle();
        assertEquals(EqualizerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.nav_sleep_timer, 0);
        assertEquals(true, ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSongEndingWhileASwipeSettlesMovesThePagerAndSkipsNoFurther() {
        start(true);
        tap(list(main, 0), 0, 0);
        ViewPager pager = main.findViewById(R.id.pager_album_art);
        pager.beginFakeDrag();
        // Dragging 70% of the width to the left settles on the next page, which selects song 1.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        idle();
        assertEquals(1, settings.loadSongIndex(main));
        // Nothing draws the pager here, so it stays settling. A move that skipped would skip on
        // each page it selects, endlessly, so the tasks are run with a bound.
        service.onCompletion(null);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs at most 100 tasks, so a move that kept skipping ends the loop and fails the idle
        // assert instead of hanging.
        for (int task = 0; task < 100 && !looper.isIdle(); task++) {
            looper.runOneTask();
        }
        assertTrue(looper.isIdle());
        // The completion advances the pager and the index by exactly one, to 2.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, settings.loadSongIndex(main));
    }

    @Test
    public void songMenuActionsChangeQueuePlaylistAndLibrary() {
        start(true);
        RecyclerView tracks = list(main, 0);
        tap(tracks, 0, 0);
        menu(tracks, 2, R.id.menu_add_to_queue);
        // Alpha plays from a three-song queue. Adding Gamma to the end, then as play-next after
        // the current song, gives 5 songs with Gamma at index 1.
        menu(tracks, 2, R.id.menu_play_next);
        ArrayList<Song> queue = settings.loadSongList(main);
        assertEquals(5, queue.size());
        assertEquals("Gamma", queue.get(1).getTitle());
        menu(tracks, 1, R.id.menu_add_to_playlist);
        // Choice 0 adds Beta to Road, which then holds Alpha and Beta.
        dialog(null, 0);
        assertEquals(2, MediaLibrary.getInstance().getSongsByPlaylist(main, road).size());
        menu(tracks, 2, R.id.menu_delete_song);
        dialog(null, -1);
        // Deleting Gamma leaves 2 songs, and the albums tab loses Second.
        assertEquals(2, MediaLibrary.getInstance().getAllSongs(main).size());
        assertEquals(2, tracks.getAdapter().getItemCount());
        assertEquals(1, list(main, 1).getAdapter().getItemCount());
    }

    @Test
    public void playlistsAreCreatedRenamedAndDeleted() {
        start(true);
        RecyclerView playlists = list(main, 4);
        main.findViewById(R.id.fab).performClick();
        // Creates "Trip", giving three rows: "Recently added", Road and Trip.
        dialog("Trip", -1);
        assertEquals(3, playlists.getAdapter().getItemCount());
        menu(playlists, 2, R.id.menu_rename_playlist);
        dialog("Drive", -1);
        ArrayList<Playlist> stored = MediaLibrary.getInstance().getPlaylists(main, true);
        assertEquals("Drive", stored.get(0).getName());
        tap(playlists, 0, 0);
        // Row 0 is "Recently added", opened with playlist id -1.
        assertEquals(-1, shadowOf(main).getNextStartedActivityForResult().intent.getLongExtra("playlist_id", 0));
        menu(playlists, 1, R.id.menu_delete_playlist);
        dialog(null, -1);
        // One stored playlist is left, and the tab shows it beside "Recently added".
        assertEquals(1, MediaLibrary.getInstance().getPlaylists(main, true).size());
        assertEquals(2, playlists.getAdapter().getItemCount());
    }

    @Test
    public void detailShuffleQueuesItsSongsAndQueueScreenKeepsTheCurrentIndex() {
        start(true);
        // Album row 0 is First, opened in AlbumDetailActivity.
        tap(list(main, 1), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        AlbumDetailActivity album = Robolectric.buildActivity(AlbumDetailActivity.class, intent).setup().get();
        idle();
        assertEquals(1, search(album, list(album, 0), "bet"));
        // Shuffle queues First's two songs and plays whichever comes first.
        album.findViewById(R.id.fabShuffle).performClick();
        idle();
        ArrayList<Song> queue = settings.loadSongList(album);
        assertEquals(2, queue.size());
        assertEquals(queue.get(0).getTitle(), text(album, R.id.textTitleFull));

        // Tapping Gamma replaces the queue with all three tracks, with the current index at 2.
        tap(list(main, 0), 2, 0);
        main.findViewById(R.id.btnPlaylist).performClick();
        QueueActivity queueScreen = Robolectric.buildActivity(QueueActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        idle();
        RecyclerView rows = list(queueScreen, 0);
        // A drop as the drag manager ends it: the move, then every row rebound.
        WrapperAdapterUtils.findWrappedAdapter(rows.getAdapter(), QueueAdapter.class).onMoveItem(0, 2);
        rows.getAdapter().notifyDataSetChanged();
        idle();
        // Moving row 0 to 2 turns A,B,G into B,G,A, so the playing Gamma moves to index 1.
        assertEquals(1, settings.loadSongIndex(main));
        menu(rows, 0, R.id.menu_remove_from_queue);
        // Removing Beta at row 0, before the current song, lowers Gamma's index to 0.
        assertEquals(0, settings.loadSongIndex(main));
        assertEquals("Gamma", settings.loadSongList(main).get(0).getTitle());
        assertEquals("Gamma", text(main, R.id.textTitleFull));
        TextView current = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textTitle);
        // The current row's title is drawn in the accent color.
        assertEquals(app.getResources().getColor(R.color.colorAccent), current.getCurrentTextColor());
    }

    // Permission must be granted before the activity is built, because the lists load during
    // setup.
    private void start(boolean permission) {
        if (permission) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list(Activity activity, int tab) {
        if (activity instanceof MainActivity) {
            ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
            idle();
            PlayerTabFragment tabs = (PlayerTabFragment) main.getSupportFragmentManager().findFragmentByTag("TabFragment");
            Fragment fragment = tabs.getChildFragmentManager().getFragments().get(tab);
            // The albums tab is a grid with its own view id; every other tab uses the shared list
            // id.
            return fragment.getView().findViewById(tab == 1 ? R.id.gridAlbum : R.id.recycleList);
        }
        // Detail and queue screens each have a single list, found under the same id.
        return activity.findViewById(R.id.songList);
    }

    private int search(Activity activity, RecyclerView list, String query) {
        type(activity, query);
        return list.getAdapter().getItemCount();
    }

    private void type(Activity activity, String query) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
        idle();
    }

    private static String counts(ArrayList<RecyclerView> lists) {
        ArrayList<Integer> rows = new ArrayList<>();
        for (RecyclerView list : lists) {
            rows.add(list.getAdapter().getItemCount());
        }
        return rows.toString();
    }

    private void tap(RecyclerView list, int row, int viewId) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        (viewId == 0 ? holder.itemView : holder.itemView.findViewById(viewId)).performClick();
        idle();
    }

    private void menu(RecyclerView list, int row, int itemId) {
        tap(list, row, R.id.imgMenu);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    private void dialog(String input, int choice) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        if (input != null) {
            dialog.getInputEditText().setText(input);
        }
        // A choice of 0 or more taps that list item; a negative choice presses the positive
        // button.
        if (choice >= 0) {
            tap(dialog.getRecyclerView(), choice, 0);
        } else {
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
        }
        idle();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
