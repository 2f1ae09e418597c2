/*
 * Runs a search for "love" against the local song sites (SongSites), then clicks each sort menu
 * item and checks the app's search result list after each click. The list must be ordered by title
 * ignoring case, then by bitrate from high to low, then by size from high to low.
 */
package com.evrirex.musicplayernew.tinytunes.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evrirex.musicplayernew.R;
import com.evrirex.musicplayernew.tinytunes.SearchActivity;
import com.evrirex.musicplayernew.tinytunes.SearchActivityTest;
import com.evrirex.musicplayernew.tinytunes.model.Song;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.sites.SongSites;

@RunWith(RobolectricTestRunner.class)
public class SearchViewTest {
    @BeforeClass
    public static void startSites() throws Exception {
        SongSites.start();
    }

    private static float number(String value) {
        // Cuts everything from the first character that is neither a digit nor a dot, so "320
        // kbps" gives 320 and "8.44MB" gives 8.44. A null value counts as 0, which lets songs with
        // no bitrate or size sit at the end of a high-to-low order.
        return value == null ? 0 : Float.parseFloat(value.replaceAll("[^0-9.].*", ""));
    }

    @Test
    public void menuSortsByNameBitrateAndSize() throws Exception {
        SearchActivity activity = SearchActivityTest.search(SearchActivityTest.term("love"));
        // The list is read once and checked again after each click, so the sort must reorder this
        // same list in place.
        List<Song> results = SearchActivityTest.app().getSearchResults();

        shadowOf(activity).clickMenuItem(R.id.sort_name);
        List<String> names = new ArrayList<>();
        for (Song song : results) {
            names.add(song.getTitle().toLowerCase(Locale.US));
        }
        List<String> sorted = new ArrayList<>(names);
        // A null comparator sorts the lowercased titles in natural String order.
        sorted.sort(null);
        assertEquals(sorted, names);

        shadowOf(activity).clickMenuItem(R.id.sort_bitrate);
        assertEquals("320 kbps", results.get(0).getBitrate());
        for (int i = 1; i < results.size(); i++) {
            assertTrue(number(results.get(i - 1).getBitrate()) >= number(results.get(i).getBitrate()));
        }

        shadowOf(activity).clickMenuItem(R.id.sort_size);
        assertEquals("8.44MB", results.get(0).getSize());
        assertEquals("5.56MB", results.get(4).getSize());
        for (int i = 1; i < results.size(); i++) {
            assertTrue(number(results.get(i - 1).getSize()) >= number(results.get(i).getSize()));
        }
    }
}
