/*
 * Runs each search provider against the local song sites and compares songs through line(). line()
 * joins title, artist, album, duration, bitrate, size, URL and source type with '|', so one
 * assertEquals shows every field. A "null" in an expected line means the provider left that field
 * unset. The tests also cover result totals, page 2, download-URL lookups, a failed Mp3Direct
 * search and Mp3Direct parsing on its own.
 */
package com.evrirex.musicplayernew.tinytunes.provider2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrirex.musicplayernew.tinytunes.model.Song;
import com.evrirex.musicplayernew.tinytunes.model.Source;
import com.evrirex.musicplayernew.tinytunes.util.result.SearchResult;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.sites.SongSites;

/** Each provider against the song-site stand-in (see stubs.sites.SongSites for the hosts setting). */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    @BeforeClass
    public static void startSites() throws Exception {
        SongSites.start();
    }

    @SuppressWarnings("unchecked")
    private static List<Song> songs(SearchResult result) {
        // Asserting success first makes a failed search fail here, not later at the cast or at a
        // null list.
        assertTrue(result.isSuccess());
        return (List<Song>) result.getData().get("songs");
    }

    private static String line(Song s) {
        return s.getTitle() + "|" + s.getArtist() + "|" + s.getAlbum() + "|" + s.getDuration() + "|" + s.getBitrate()
                + "|" + s.getSize() + "|" + s.getUrl() + "|" + s.getSourceType();
    }

    @Test
    public void beeMp3sReadsRowsPagesAndDetailPage() {
        SearchProvider bee = Source.BEE_MP3S.provider;
        SearchResult first = bee.search("love", 1);
        assertEquals(5, songs(first).size());
        // The boxed 2 is an Integer, so the provider must store "total" as an Integer; a Long 2
        // would not be equal.
        assertEquals(2, first.getData().get("total"));
        assertEquals("Summer Love|The Paper Kites|null|3:41|320 kbps|null|http://beemp3s.org/download?id=1|BEE_MP3S",
                line(songs(first).get(0)));
        List<Song> second = songs(bee.search("love", 2));
        assertEquals("Love and Thunder", second.get(1).getTitle());
        assertEquals(1, bee.search("drive", 1).getData().get("total"));
        // The download URL for song 7 is looked up from its download?id= URL. An id the sites do
        // not know (99) gives null for this provider.
        assertEquals("http://beemp3s.org/songs/7.mp3", bee.getDownloadUrl(second.get(1)));
        second.get(1).setUrl("http://beemp3s.org/download?id=99");
        assertNull(bee.getDownloadUrl(second.get(1)));
    }

    @Test
    public void freeMusicArchiveReadsPlayItems() {
        // FMA is searched with a null page.
        List<Song> songs = songs(Source.FMA.provider.search("summer love", null));
        assertEquals(1, songs.size());
        assertEquals("Summer Love|The Paper Kites|Harbour Lights|null|null|null|http://freemusicarchive.org/songs/1.mp3|FMA",
                line(songs.get(0)));
        // For FMA, the download URL is the song's own URL, unchanged.
        assertEquals(songs.get(0).getUrl(), Source.FMA.provider.getDownloadUrl(songs.get(0)));
    }

    @Test
    public void mp3ClanPostsFormAndSplitsArtist() {
        // The expected line shows the title and the artist as separate fields.
        List<Song> songs = songs(Source.MP3CLAN.provider.search("night drive", 1));
        assertEquals(3, songs.size());
        assertEquals("Midnight Drive|Sunday Static|null|3:52|null|null|http://mp3clan.com/songs/8.mp3|MP3CLAN",
                line(songs.get(0)));
    }

    @Test
    public void mp3DirectReadsJsonpAndAsksForTheSong() throws Exception {
        SearchProvider direct = Source.MP3DIRECT.provider;
        List<Song> songs = songs(direct.search("paper", 1));
        assertEquals(3, songs.size());
        // The song URL stays relative (track/1); getDownloadUrl turns it into the file URL. An
        // unknown track gives an empty string here, not null as BeeMp3s gives.
        assertEquals("Summer Love|The Paper Kites|null|null|null|8.44MB|track/1|MP3DIRECT", line(songs.get(0)));
        assertEquals("https://db.mp3.direct/songs/1.mp3", direct.getDownloadUrl(songs.get(0)));
        songs.get(0).setUrl("track/99");
        assertEquals("", direct.getDownloadUrl(songs.get(0)));
        // a size that is not a number fails the whole search
        SearchResult failed = direct.search("static heart", 1);
        // Even a failed search keeps a "songs" entry, an empty list, in its data.
        assertFalse(failed.isSuccess());
        assertEquals(0, ((List<?>) failed.getData().get("songs")).size());
        // an entry without a size is kept, with no size
        List<Song> parsed = ((Mp3DirectProvider) direct).parseResults("cb({\"results\":[{\"title\":\"Kite\",\"url\":\"track/3\"},"
                + "{\"title\":\"Tide\",\"size\":\"5242880\",\"url\":\"track/4\"}]})");
        // Both entries go into one string, so one assertion shows both titles and sizes.
        assertEquals("Kite null, Tide 5MB", parsed.get(0).getTitle() + " " + parsed.get(0).getSize() + ", "
                + parsed.get(1).getTitle() + " " + parsed.get(1).getSize());
    }
}
