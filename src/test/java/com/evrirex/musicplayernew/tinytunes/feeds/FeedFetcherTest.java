/*
 * Checks that a feed refresh that fails leaves the feed's stored items and its last-updated time
 * as an earlier successful fetch left them. A failure here is an HTTP error, a cut-off document,
 * an HTML page or a refused connection, and each must make fetch return false. A local HttpServer
 * answers every path with the status and body last put in the test's fields, so fetch() sets them
 * just before each FeedFetcher request. setUp takes the first feed the app's DownloadManager
 * already holds, and each fetch points that feed's URL at the server.
 */
package com.evrirex.musicplayernew.tinytunes.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.tinytunes.data.DownloadManager;
import com.evrirex.musicplayernew.tinytunes.data.Feed;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FeedFetcherTest {
    /**
     * Two items give their image in two forms, a plain image element and a media:thumbnail url
     * attribute. assertStoredItems expects each item's own image in feed_image, not the channel
     * image.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
            + "<channel><title>Top songs</title><image><url>http://x/channel.png</url></image>"
            + "<item><title>1: Ann Lee - Blue Sky</title><image>http://x/1.png</image></item>"
            + "<item><title>2: Bo - Red</title><media:thumbnail url=\"http://x/2.png\"/></item>"
            + "</channel></rss>";

    private HttpServer server;
    private int status;
    private String body;
    private ApplicationClassApp app;
    private DownloadManager downloads;
    private int feedId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the bound port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler reads status and body when a request arrives, not when it is created, so
        // each request gets what fetch() set last. The content length is the UTF-8 byte count,
        // which differs from the string length for non-ASCII text.
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        app = (ApplicationClassApp) RuntimeEnvironment.getApplication();
        downloads = app.getDownloadManager();
        // Uses the first feed row already in the database; if there were none, getInt on the empty
        // cursor would fail.
        Cursor feeds = downloads.getFeeds();
        feeds.moveToFirst();
        feedId = feeds.getInt(feeds.getColumnIndex("_id"));
        feeds.close();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The fields must be set before the request, since the server thread reads them during
     * FeedFetcher.fetch.
     */
    private boolean fetch(int status, String body, String url) {
        this.status = status;
        this.body = body;
        Feed feed = downloads.getFeed(feedId);
        feed.setUrl(url);
        return new FeedFetcher(app).fetch(feed);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/charts/top.rss";
    }

    private void assertStoredItems() {
        Cursor items = downloads.getFeedCursor(feedId);
        assertEquals(2, items.getCount());
        items.moveToFirst();
        assertEquals("1: Ann Lee - Blue Sky", items.getString(items.getColumnIndex("title")));
        assertEquals("http://x/1.png", items.getString(items.getColumnIndex("feed_image")));
        items.moveToNext();
        assertEquals("2: Bo - Red", items.getString(items.getColumnIndex("title")));
        assertEquals("http://x/2.png", items.getString(items.getColumnIndex("feed_image")));
        items.close();
    }

    @Test
    public void failedFetchKeepsStoredItems() {
        assertTrue(fetch(200, RSS, url()));
        Date updated = downloads.getFeed(feedId).getLastUpdated();

        assertFalse(fetch(404, "gone", url()));
        // Keeps the RSS up to the last item, then adds an item cut off mid-title, so the XML ends
        // inside open elements.
        assertFalse(fetch(200, RSS.substring(0, RSS.lastIndexOf("<item>")) + "<item><title>2: Bo", url()));
        assertFalse(fetch(200, "<html><body>Busy</body></html>", url()));
        // The same valid RSS, but sent to port 1 on the loopback address, where nothing normally
        // listens, so the connection is refused.
        assertFalse(fetch(200, RSS, "http://127.0.0.1:1/charts/top.rss"));

        // After the four failures, the two items from the first fetch must still be stored.
        assertStoredItems();
        assertEquals(updated, downloads.getFeed(feedId).getLastUpdated());
    }
}
