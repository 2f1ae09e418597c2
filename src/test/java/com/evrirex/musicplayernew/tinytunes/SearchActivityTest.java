/*
 * Runs SearchActivity against stub song sites that are started once for the whole class. Its
 * static helpers build an activity from an intent and wait until the loader and the "loading more"
 * row stay hidden. The tests count results through the application's shared search results, which
 * each search refills. They cover paging, dropping results from a replaced search, the empty view
 * and saved query, a failing source, and action-mode queue, download and play.
 */
package com.evrirex.musicplayernew.tinytunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.AdapterView;

import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.R;
import com.evrirex.musicplayernew.tinytunes.data.DownloadManager;
import com.evrirex.musicplayernew.tinytunes.data.PlaybackOrder;
import com.evrirex.musicplayernew.tinytunes.data.PlaybackState;
import com.evrirex.musicplayernew.tinytunes.fragments.SearchView;
import com.evrirex.musicplayernew.tinytunes.model.Song;
import com.evrirex.musicplayernew.tinytunes.model.Source;
import com.evrirex.musicplayernew.tinytunes.provider.MusicSearchSuggestionProvider;
import com.evrirex.musicplayernew.tinytunes.service.MusicPlaybackService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.host.StartTinyTunes;
import stubs.sites.SongSites;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * Runs once before all tests in this class, so every test uses the same running stub sites.
     */
    @BeforeClass
    public static void startSites() throws Exception {
        SongSites.start();
    }

    public static SearchActivity search(Intent intent) throws InterruptedException {
        // The activity's searches start during setup(), so the helper waits for their answers
        // before returning.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        await(activity);
        return activity;
    }

    /** Until the searches have answered: no loader and no "loading more" row, twice in a row. */
    public static void await(SearchActivity activity) throws InterruptedException {
        // Counts consecutive checks where nothing is loading; the loop ends after three such
        // checks, or after 200 rounds of 50 ms (about 10 s) without failing, leaving any timeout
        // to the caller's assertions.
        int quiet = 0;
        for (int i = 0; i < 200 && quiet < 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = activity.findViewById(R.id.loader).getVisibility() == View.VISIBLE
                    || activity.findViewById(R.id.loading_more).getVisibility() == View.VISIBLE;
            quiet = busy ? 0 : quiet + 1;
        }
    }

    public static Intent term(String term) {
        // The searchTerm extra is the query the activity searches for when it starts.
        return new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("searchTerm", term);
    }

    public static ApplicationClassApp app() {
        return (ApplicationClassApp) RuntimeEnvironment.getApplication();
    }

    @Test
    public void searchListsEverySourceAndLoadsMore() throws Exception {
        SearchActivity activity = search(term("love"));
        ListView list = activity.findViewById(R.id.search_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // BeeMp3s' first page 5, FreeMusicArchive 4, Mp3Clan 6, Mp3Direct 5
        assertEquals(20, app().getSearchResults().size());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.song)).getText().toString().contains("Love"));
        // Load more fetches the next page; the total goes from 20 to 22, after which no further
        // page is offered and the button is hidden.
        activity.findViewById(R.id.load_more).performClick();
        await(activity);
        assertEquals(22, app().getSearchResults().size());
        assertEquals(View.GONE, activity.findViewById(R.id.load_more).getVisibility());
    }

    @Test
    public void aNewSearchDropsWhatTheLastOneStillBrings() throws Exception {
        SearchActivity activity = search(term("drive"));
        int drive = app().getSearchResults().size();
        SearchView view = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SearchView) view = (SearchView) fragment;
        }
        ShadowPausedMessageQueue queue = (ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue());
        // The number of messages already in the main queue, so the wait below can tell when the
        // "love" answers have been posted.
        int posted = queue.internalGetSize();
        view.search("love");
        // every source has answered, and its results wait on the main thread
        for (int i = 0; i < 200 && queue.internalGetSize() < posted + 4; i++) Thread.sleep(20);
        view.search("drive");
        await(activity);
        // The count must equal the first "drive" search, showing the late "love" results were
        // dropped.
        assertEquals(drive, app().getSearchResults().size());
    }

    @Test
    public void submittedQueryIsSavedAndNothingFoundShowsEmptyView() throws Exception {
        // An ACTION_SEARCH intent carries its query in SearchManager.QUERY instead of the
        // searchTerm extra.
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzzz");
        SearchActivity activity = search(intent.setClass(RuntimeEnvironment.getApplication(), SearchActivity.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.search_list).getVisibility());
        // The suggestions provider's authority is its class name, and saved queries are read back
        // from its "suggestions" path.
        Uri suggestions = Uri.parse("content://" + MusicSearchSuggestionProvider.class.getName() + "/suggestions");
        String saved = null;
        // The query is saved asynchronously, so the provider is polled up to 40 times at 50 ms
        // each until a row appears.
        for (int i = 0; i < 40 && saved == null; i++) {
            Thread.sleep(50);
            try (Cursor cursor = activity.getContentResolver().query(suggestions, null, null, null, null)) {
                saved = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("query")) : null;
            }
        }
        assertEquals("zzzz", saved);
    }

    @Test
    public void failingSourceLeavesTheOthersResults() throws Exception {
        search(term("static"));
        // Mp3Direct's "Static Heart" has no numeric size, so its whole search fails
        assertEquals(5, app().getSearchResults().size());
        for (Song song : app().getSearchResults()) {
            assertTrue(song.getSourceType() != Source.MP3DIRECT);
        }
    }

    @Test
    public void selectAllThenAddToQueueAndDownload() throws Exception {
        SearchActivity activity = search(term("drive"));
        int found = app().getSearchResults().size();
        // Select all marks every result, and the action mode title reports the count, such as "20
        // selected".
        shadowOf(activity).clickMenuItem(R.id.select_all_results);
        assertEquals(found + " selected", app().getActionMode().getTitle());
        Menu menu = app().getActionMode().getMenu();
        ((MenuBuilder) menu).performItemAction(menu.findItem(R.id.song_add_queue), 0);
        assertEquals(found + " songs added to the queue", ShadowToast.getTextOfLatestToast());
        assertNull(app().getActionMode());
        // Every selected result becomes one row in the queue table.
        try (Cursor queue = app().getDownloadManager().query(DownloadManager.queueTable)) {
            assertEquals(found, queue.getCount());
        }
        // Queuing ended the action mode, so the results are selected again before downloading.
        shadowOf(activity).clickMenuItem(R.id.select_all_results);
        menu = app().getActionMode().getMenu();
        ((MenuBuilder) menu).performItemAction(menu.findItem(R.id.song_download), 0);
        assertEquals("Downloads queued", ShadowToast.getTextOfLatestToast());
        assertNull(app().getActionMode());
    }

    /**
     * Performs a menu item of the current action mode, then idles the main looper so the work it
     * posted is done.
     */
    private static void act(int item) {
        Menu menu = app().getActionMode().getMenu();
        ((MenuBuilder) menu).performItemAction(menu.findItem(item), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selectedResultsPlayFromTheirFirstSongThoughOneIsQueuedAlready() throws Exception {
        MusicPlaybackService service = StartTinyTunes.bindPlaybackService(app());
        SearchActivity activity = search(term("kite"));
        // The executor and media info are switched only after the search has finished, so playback
        // tasks run inline and every source prepares with a 200000 ms duration.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        AdapterView.OnItemClickListener row = ((ListView) activity.findViewById(R.id.search_list)).getOnItemClickListener();
        List<Song> results = app().getSearchResults();
        // A row click selects that result and opens the action mode that act() uses; result 0 is
        // queued first.
        row.onItemClick(null, null, 0, 0);
        act(R.id.song_add_queue);
        row.onItemClick(null, null, 0, 0);
        // Results 0 and 1 are then selected and played together.
        row.onItemClick(null, null, 1, 1);
        act(R.id.song_menu_play);

        assertNull(app().getActionMode());
        assertEquals(R.string.queue_tab, shadowOf(activity).getNextStartedActivity().getIntExtra("tab", 0));
        // Playback is expected to start at queue index 1, not at index 0 where the first action
        // queued result 0, and next() then reaches result 1.
        assertEquals(1, new PlaybackOrder(app()).getCurrentIndex());
        assertEquals(PlaybackState.PLAYING, service.getState());
        service.next();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(results.get(1).getTitle(), app().getCurrentSong().getTitle());
    }
}
