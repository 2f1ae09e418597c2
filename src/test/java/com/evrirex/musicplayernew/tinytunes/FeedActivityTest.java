/*
 * Tests FeedActivity's refresh rule, its list rows and the search each tapped row starts, plus the
 * path from the charts tab into a feed. AsyncTasks go to a paused executor, so a refresh started
 * on open stays queued until runAll is called. Because of this, a visible loader shows that a
 * refresh was started, and items stored by store() are not overwritten by a refresh. Every test
 * uses the first feed in the download manager's feeds table.
 */
package com.evrirex.musicplayernew.tinytunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.R;
import com.evrirex.musicplayernew.tinytunes.data.DownloadManager;
import com.evrirex.musicplayernew.tinytunes.data.Feed;
import com.evrirex.musicplayernew.tinytunes.fragments.ChartsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubs.host.StartTinyTunes;
import stubs.sites.SongSites;

@RunWith(RobolectricTestRunner.class)
public class FeedActivityTest {
    /**
     * One hour in milliseconds (3,600,000), used to set the feed's age.
     */
    private static final long HOUR = 3600000L;

    private PausedExecutorService refreshes;
    private DownloadManager downloads;
    /**
     * The _id of the first stored feed, read in setUp; the tests assume at least one feed row
     * exists.
     */
    private int feedId;

    @Before
    public void setUp() {
        // Refresh tasks wait here, so a test sees whether one was started.
        refreshes = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(refreshes);
        downloads = ((ApplicationClassApp) RuntimeEnvironment.getApplication()).getDownloadManager();
        Cursor feeds = downloads.getFeeds();
        feeds.moveToFirst();
        feedId = feeds.getInt(feeds.getColumnIndex("_id"));
        feeds.close();
    }

    /**
     * Makes the feed look updated age milliseconds ago and replaces its items with one row per
     * title. Each image URL is numbered by the item's position, because items.size() is read
     * before each add: 0.png, 1.png and so on.
     */
    private void store(long age, String... titles) {
        Feed feed = downloads.getFeed(feedId);
        feed.setLastUpdated(new Date(new Date().getTime() - age));
        List<ContentValues> items = new ArrayList<>();
        for (String title : titles) {
            ContentValues item = new ContentValues();
            item.put("title", title);
            item.put("feed_image", "http://127.0.0.1:1/" + items.size() + ".png");
            items.add(item);
        }
        downloads.replaceFeedItems(feed, items);
    }

    private FeedActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedActivity.class)
                .putExtra("feed_id", feedId).putExtra("feed_title", "Top songs");
        // setup() drives the activity through create, start and resume, so its open-time refresh
        // decision has already been made when this returns.
        return Robolectric.buildActivity(FeedActivity.class, intent).setup().get();
    }

    private static boolean refreshing(FeedActivity activity) {
        // The loader is the refresh indicator, so its visibility stands for whether a refresh is
        // running.
        return activity.findViewById(R.id.loader).getVisibility() == View.VISIBLE;
    }

    @Test
    public void chartFromSearchTabShowsSongSiteItemsAndSearchesOne() throws Exception {
        // The stub song sites and the bound playback service must be ready before MainActivity
        // opens on the search tab.
        SongSites.start();
        StartTinyTunes.bindPlaybackService((ApplicationClassApp) RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("tab", R.string.search_tab)).setup().get();
        ListView charts = null;
        // The ChartsFragment's root view is itself the ListView; if no such fragment exists,
        // charts stays null and the next assertion fails.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChartsFragment) {
                charts = (ListView) fragment.getView();
            }
        }
        assertEquals(2, charts.getAdapter().getCount());
        charts.performItemClick(null, 0, charts.getItemIdAtPosition(0));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedActivity.class.getName(), open.getComponent().getClassName());
        // The first chart must lead to the same feed whose id setUp read.
        assertEquals(feedId, open.getIntExtra("feed_id", -1));

        FeedActivity activity = Robolectric.buildActivity(FeedActivity.class, open).setup().get();
        assertEquals("Top songs", activity.getSupportActionBar().getTitle());
        // This feed has never been updated here, so opening it starts a refresh, and the loader
        // stays visible until the queued task runs and its result is handled on the main looper.
        assertTrue(refreshing(activity));
        refreshes.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refreshing(activity));
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(10, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1: Sunday Static - Midnight Drive", ((TextView) row.findViewById(R.id.title)).getText());
        ImageView art = (ImageView) row.findViewById(R.id.art);
        // Art loads off the main thread, so this polls up to 100 times at 50 ms each (about 5 s),
        // idling the main looper each time so the delivered image can be set.
        for (int i = 0; i < 100 && art.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(art.getDrawable() != null);
        assertEquals(View.GONE, row.findViewById(R.id.spinner).getVisibility());

        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        // "1: Sunday Static - Midnight Drive" loses its "1:" prefix and its hyphen becomes a
        // space, leaving a leading space and three spaces between the names.
        assertEquals(" Sunday Static   Midnight Drive", shadowOf(activity).getNextStartedActivity().getStringExtra("searchTerm"));
    }

    @Test
    public void refreshesFeedsNeverUpdatedOrOlderThanADay() {
        assertTrue(refreshing(open()));
        // An age of 25 hours is over a day, so this open refreshes again.
        store(25 * HOUR, "1: Old - Song");
        assertTrue(refreshing(open()));
        // An age of 23 hours is under a day, so no refresh starts and the single stored item is
        // shown.
        store(23 * HOUR, "1: Old - Song");
        FeedActivity fresh = open();
        assertFalse(refreshing(fresh));
        assertEquals(1, ((ListView) fresh.findViewById(android.R.id.list)).getAdapter().getCount());

        // The refresh menu item starts a refresh even though the feed is fresh.
        shadowOf(fresh).clickMenuItem(R.id.option_refresh);
        assertTrue(refreshing(fresh));
    }

    @Test
    public void tappedItemSearchesItsTitle() {
        store(HOUR, "3:Foo-Bar", "12: Ann Lee - Blue-Sky", "Plain Title");
        FeedActivity activity = open();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // "3:Foo-Bar" becomes "Foo Bar" with no leading space because no space follows the colon;
        // in "12: Ann Lee - Blue-Sky" every hyphen becomes a space; "Plain Title" has no prefix
        // and is kept as it is.
        String[] expected = {"Foo Bar", " Ann Lee   Blue Sky", "Plain Title"};
        for (int i = 0; i < expected.length; i++) {
            list.performItemClick(null, i, i);
            Intent search = shadowOf(activity).getNextStartedActivity();
            assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
            assertEquals(expected[i], search.getStringExtra("searchTerm"));
        }
    }
}
