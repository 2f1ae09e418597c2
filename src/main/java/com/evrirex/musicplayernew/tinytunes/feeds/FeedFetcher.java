/*
 * Streams one Feed's url through a pull parser and builds one ContentValues row per item element.
 * Those rows go to the download manager along with a new last-updated time. Nothing is handed over
 * unless the document parsed to its end with at least one item, so callers only need the boolean
 * result.
 */
package com.evrirex.musicplayernew.tinytunes.feeds;

import android.content.ContentValues;
import android.util.Xml;

import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.tinytunes.data.Feed;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Downloads a feed's RSS and stores its items (title, image url) in place of the old ones.
 */
public class FeedFetcher {
    private final ApplicationClassApp app;

    public FeedFetcher(ApplicationClassApp app) {
        this.app = app;
    }

    /**
     * @return false on any failure; the stored items are then left as they were
     */
    public boolean fetch(Feed feed) {
        try {
            // The cast holds for http and https urls; any other scheme gives a different
            // connection class, and the ClassCastException ends up in the catch below as false.
            HttpURLConnection connection = (HttpURLConnection) new URL(feed.getUrl()).openConnection();
            // Both values are milliseconds, so a server that never answers or stalls mid-read ends
            // the fetch after 15 seconds of waiting.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<ContentValues> items = new ArrayList<>();
            InputStream in = connection.getInputStream();
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser work the encoding out from the XML declaration
                // itself.
                parser.setInput(in, null);
                // Non-null only between an item's start tag and its end tag, so the channel's own
                // title and image elements are ignored.
                ContentValues item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // For text and other non-tag events this is null, which the equals calls below
                    // simply treat as no match.
                    String name = parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // Example: <item><title> A </title><enclosure url="u"/></item> adds one
                        // row with title "A" and feed_image "u".
                        items.add(item);
                        item = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(name)) {
                        item = new ContentValues();
                    } else if (item != null && "title".equals(name)) {
                        // nextText reads up to the matching end tag and leaves the parser there,
                        // so the loop's next event is whatever follows </title>.
                        item.put("title", parser.nextText().trim());
                    } else if (item != null && "image".equals(name)) {
                        // Put replaces an existing key, so the last image or url-bearing element
                        // of an item wins.
                        item.put("feed_image", parser.nextText().trim());
                    } else if (item != null && parser.getAttributeValue(null, "url") != null) {
                        // <enclosure url="..."/>, <media:thumbnail url="..."/>
                        item.put("feed_image", parser.getAttributeValue(null, "url"));
                    }
                }
                // The parser takes a cut-off document as ended: open tags or no items count as a failure.
                if (parser.getDepth() != 0 || items.isEmpty()) {
                    // Returning here still runs the finally block, so the stream and connection
                    // are closed on this path too.
                    return false;
                }
            } finally {
                in.close();
                connection.disconnect();
            }
            feed.setLastUpdated(new Date());
            app.getDownloadManager().replaceFeedItems(feed, items);
            return true;
        } catch (Exception e) {
            // Network errors, malformed XML, a bad url and failures while storing all end here as
            // false.
            return false;
        }
    }
}
