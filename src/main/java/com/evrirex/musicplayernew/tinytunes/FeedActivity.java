/*
 * Lists the items of one feed, chosen by the "feed_id" and "feed_title" intent extras, from a
 * cursor the download manager returns, and refreshes that feed in the background with a
 * FeedFetcher. A refresh starts when the feed was never updated or was last updated more than a
 * day ago, or when the refresh menu item is picked. On success the cursor is requeried so the list
 * redraws. While a refresh runs, the loader view replaces the list. Tapping an item opens
 * SearchActivity with a search term built from that item's title.
 */
package com.evrirex.musicplayernew.tinytunes;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.R;
import com.evrirex.musicplayernew.tinytunes.data.DownloadManager;
import com.evrirex.musicplayernew.tinytunes.data.Feed;
import com.evrirex.musicplayernew.tinytunes.feeds.FeedFetcher;

import java.util.Date;

public class FeedActivity extends AppCompatActivity {
    /**
     * The root view of this activity
     */
    public View rootView = null;

    private static final String TAG = FeedActivity.class.getName();

    /**
     * Rows of the shown feed; set in loadFeed and read by the item click listener to find the
     * tapped row's title.
     */
    private Cursor cursor;

    /**
     * Application shared resource container
     */
    private ApplicationClassApp app;

    /**
     * Action bar reference
     */
    private ActionBar actionBar;

    /**
     * A reference to the download manager
     */
    private DownloadManager feedDatabase;

    /**
     * Feed information
     */
    private Feed feed;

    private ListView listView;

    /**
     * A loading overlay
     */
    private View loaderView;

    /**
     * Refreshes a feed
     */
    private FeedFetcher feedFetcher;

    /**
     * Adapter to display and bind feed items
     */
    private FeedItemAdapter feedAdapter;

    /**
     * The pending refresh, or null when none runs; startRefresh only starts a task while this is
     * null and handleResult clears it, so at most one refresh runs at a time.
     */
    private FeedRefreshTask refreshTask;

    /**
     * Shared image loader the adapter uses for each row's art; initialised in onCreate before
     * loadFeed attaches the adapter.
     */
    private ImageLoader imageLoader;

    /**
     * Binds rows by hand: the empty from and to arrays given in loadFeed leave nothing for
     * SimpleCursorAdapter to map, so each row's title and image come from bindFeedItem.
     */
    class FeedItemAdapter extends SimpleCursorAdapter {
        protected int layoutId;

        public FeedItemAdapter(Context context, int layoutId, Cursor c, String[] from, int[] to) {
            super(context, layoutId, c, from, to);
            this.layoutId = layoutId;
        }

        /**
         * Bind the feed item to a view
         */
        protected void bindFeedItem(Cursor cursor, View view) {
            String title = cursor.getString(cursor.getColumnIndex("title"));
            TextView text = (TextView) view.findViewById(R.id.title);

            // The spinner shows while the row's image loads and is hidden once loading ends,
            // whether it succeeds or fails.
            final ProgressBar spinner = (ProgressBar) view.findViewById(R.id.spinner);
            imageLoader.displayImage(cursor.getString(cursor.getColumnIndex("feed_image")),
                    (ImageView) view.findViewById(R.id.art),
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                            spinner.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            spinner.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            spinner.setVisibility(View.GONE);
                        }
                    });

            text.setText(title);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            bindFeedItem(cursor, view);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(layoutId, viewGroup, false);
            bindFeedItem(cursor, view);

            return view;
        }
    }

    /**
     * Perform a long running task of refreshing a feed
     */
    class FeedRefreshTask extends AsyncTask<Feed, Integer, Boolean> {
        private Feed feed;

        /**
         * Only the first feed passed to execute is fetched; startRefresh passes exactly one.
         */
        protected Boolean syncFeed(Feed... feeds) {
            this.feed = feeds[0];

            return feedFetcher.fetch(this.feed);
        }

        protected void handleResult(Boolean result) {

            // A false result leaves the list as it is; the loader is hidden either way.
            if (result) {
                requeryCursor();
            }

            // Clearing the reference lets a later startRefresh run a new task.
            refreshTask = null;
            setLoading(false);
        }

        @Override
        protected Boolean doInBackground(Feed... feeds) {
            return syncFeed(feeds);
        }

        /**
         * Runs instead of onPostExecute after a cancel, so a cancelled refresh hides the loader
         * without requerying the cursor.
         */
        @Override
        protected void onCancelled() {
            setLoading(false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    /**
     * Setup tapping an item to perform a search
     */
    private void setupItemClicks() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                AdRotator.rotateAds(getApplicationContext());
                // The list shows one row per cursor row, so the click position is also the cursor
                // position.
                cursor.moveToPosition(position);

                Intent intent = new Intent(FeedActivity.this, SearchActivity.class);
                String extra = cursor.getString(cursor.getColumnIndex("title"));

                /**
                 * Strip a leading number and colon from the title and turn dashes into spaces
                 */
                try {
                    // For example "12:Blue-Sky" becomes "Blue Sky"; only a colon right after the
                    // leading digits is removed, so "12: Blue" keeps its leading space. A null
                    // title throws inside the try and is passed on as null.
                    extra = extra.replaceAll("^[0-9]+:", "").replaceAll("-", " ");
                } catch (Exception e) {
                    // do nothing
                }
                intent.putExtra("searchTerm", extra);

                startActivity(intent);
            }
        });
    }

    /**
     * Show or hide the loading view
     *
     * @param isLoading Whether to show the loading view
     */
    private void setLoading(boolean isLoading) {
        // The loader and the list are never visible together.
        loaderView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        listView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    /**
     * Load a set of feed items
     */
    private void loadFeed() {
        Intent intent = getIntent();

        // A missing extra yields -1, which is passed to getFeed as is.
        int feedId = intent.getIntExtra("feed_id", -1);
        actionBar.setTitle(intent.getStringExtra("feed_title"));

        feed = feedDatabase.getFeed(feedId);

        /**
         * If the last updated time is more than 1 day ago, refresh feeds
         */
        if ((feed.getLastUpdated() == null) ||
                (feed.getLastUpdated().getTime() + DateUtils.DAY_IN_MILLIS < new Date().getTime())) {
            // A feed that was never updated is refreshed as well.
            startRefresh();
        }

        cursor = feedDatabase.getFeedCursor(feedId);
        // The activity now handles this cursor across its own lifecycle.
        startManagingCursor(cursor);

        feedAdapter = new FeedItemAdapter(this,
                R.layout.feed_item_rowtiny,
                cursor,
                new String[]{},
                new int[]{});

        listView.setAdapter(feedAdapter);
    }

    private void requeryCursor() {
        cursor.requery();
    }

    private void cancelRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
    }

    private void startRefresh() {
        if (refreshTask == null) {
            refreshTask = new FeedRefreshTask();
            refreshTask.execute(feed);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feed_item_viewtiny);
        // Each instance keeps its own, which goes with the screen.
        rootView = this.getWindow().getDecorView().getRootView();

        ThemeHelper.applyTheme(getApplicationContext(), rootView);
        AdBannerManager.loadFacebookBanner(getApplicationContext(), rootView);

        app = (ApplicationClassApp) getApplication();

        feedFetcher = new FeedFetcher(app);
        feedDatabase = app.getDownloadManager();

        listView = (ListView) findViewById(android.R.id.list);
        loaderView = findViewById (R.id.loader);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        imageLoader = ImageLoader.getInstance();
        // Must run before loadFeed attaches the adapter, whose rows display their images through
        // this loader.
        imageLoader.init(app.getImageLoaderConfig());

        setupItemClicks();
        // Runs last, since it uses the action bar, list, loader view and download manager set
        // above, and may start a refresh that toggles the loader.
        loadFeed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feed_items_maintiny, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending refresh, so onCancelled runs instead of handleResult and the cursor is
        // not requeried.
        cancelRefresh();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // Has no effect while a refresh is already pending, since startRefresh checks
            // refreshTask.
            case R.id.option_refresh:
                startRefresh();
                return true;
        }

        // Items not handled here report false so other handlers may take them.
        return false;
    }
}
