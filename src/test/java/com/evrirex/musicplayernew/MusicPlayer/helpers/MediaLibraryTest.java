/*
 * Runs MediaLibrary against an in-process media store stub under Robolectric. The stub is
 * installed fresh before each test with four tracks spread over three folders, two albums, two
 * artists and one genre, with one track left without a genre. The tests cover folder grouping,
 * album, artist, genre and path lookups, the playlist list with its built-in "Recently added"
 * entry, and empty results once the storage permission is denied.
 */
package com.evrirex.musicplayernew.MusicPlayer.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.evrirex.musicplayernew.MusicPlayer.model.Playlist;
import com.evrirex.musicplayernew.MusicPlayer.model.Song;
import com.evrirex.musicplayernew.MusicPlayer.model.TrackTags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.media.MediaStoreProvider;
import stubs.media.MediaStoreProvider.Track;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A singleton, so it is shared across tests. Only the store behind it is replaced in each
     * setUp.
     */
    private final MediaLibrary library = MediaLibrary.getInstance();
    private MediaStoreProvider store;
    /**
     * Ids kept from setUp so the playlist test can build "Mix" from real rows.
     */
    private long red, green;

    @Before
    public void setUp() {
        // Granted before any query, since the last test shows the library returns nothing without
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        store = MediaStoreProvider.install();
        // The last argument orders "Recently added": the values 300, 200, 100 and 50 are expected
        // to list Blue, Green, Red, Gold.
        store.addSong(new Track("Blue", "Ann", "Sky", "Jazz", 185000, "/sdcard/Music/blue.mp3", 300));
        red = store.addSong(new Track("Red", "Ann", "Fire", "Rock", 60000, "/sdcard/Music/red.mp3", 100));
        green = store.addSong(new Track("Green", "Bob", "Sky", "Jazz", 90000, "/sdcard/Music/Live/green.mp3", 200));
        // No genre and a folder of its own, so Gold must not show under any genre.
        store.addSong(new Track("Gold", "Bob", "Sky", null, 1000, "/sdcard/Podcasts/gold.mp3", 50));
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) titles.add(song.getTitle());
        return titles;
    }

    @Test
    public void foldersGroupByParentAndEachEntryListsItsSongs() {
        List<TrackTags> folders = library.getFolders(app);
        // Three folders are expected: Live, Music and Podcasts, one per parent directory.
        assertEquals(3, folders.size());
        assertEquals("Live", folders.get(0).getTitle());
        assertEquals("Music", folders.get(1).getTitle());
        // A folder's path is its parent directory. Its count of 2 is Blue and Red only, because
        // Green in the nested Live folder is not counted under Music.
        assertEquals("/sdcard/", folders.get(1).getPath());
        assertEquals(2, folders.get(1).getSongCount());

        // Index 1 is Sky, the album whose three songs the next line expects.
        long sky = library.getAlbums(app).get(1).getId();
        assertEquals(Arrays.asList("Blue", "Gold", "Green"), titles(library.getSongsByAlbum(app, sky)));
        long bob = library.getArtists(app).get(1).getId();
        assertEquals(Arrays.asList("Gold", "Green"), titles(library.getSongsByArtist(app, bob)));
        // Jazz comes first, and Gold's null genre adds no entry.
        long jazz = library.getGenres(app).get(0).getId();
        assertEquals(Arrays.asList("Blue", "Green"), titles(library.getSongsByGenre(app, jazz)));
        // A folder path lists only the songs directly in that folder, so Green in Music/Live is
        // left out.
        assertEquals(Arrays.asList("Blue", "Red"), titles(library.searchSongs(app, "/sdcard/Music")));
        assertEquals(4, library.getAllSongs(app).size());
        // "/sdcard/Musical" shares the "/sdcard/Music" prefix. The unchanged result shows the
        // search matches whole folders, not bare string prefixes.
        store.addSong(new Track("Clip", "Bob", "Reel", "Jazz", 1000, "/sdcard/Musical/clip.mp3", 60));    // a sibling folder
        assertEquals(Arrays.asList("Blue", "Red"), titles(library.searchSongs(app, "/sdcard/Music")));
    }

    @Test
    public void playlistsStartWithRecentlyAddedNewestFirst() {
        long mix = store.addPlaylist("Mix", red, green);
        ArrayList<Playlist> playlists = library.getPlaylists(app, false);
        // The built-in entry uses id -1 and counts every song in the store.
        assertEquals(-1L, playlists.get(0).getId());
        assertEquals("Recently added", playlists.get(0).getName());
        assertEquals(4, playlists.get(0).getSongCount());
        assertEquals("Mix", playlists.get(1).getName());
        assertEquals(2, playlists.get(1).getSongCount());
        assertEquals(Arrays.asList("Blue", "Green", "Red", "Gold"), titles(library.getSongsByPlaylist(app, -1L)));
        // Red was added first, yet it is expected second in the playlist.
        assertEquals(red, library.getSongsByPlaylist(app, mix).get(1).getId());
        // With true, only stored playlists are returned, so "Recently added" is left out.
        assertEquals(1, library.getPlaylists(app, true).size());
    }

    @Test
    public void withoutStoragePermissionTheTabsAreEmpty() {
        // Overrides the grant made in setUp for this test only.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(library.getAlbums(app).isEmpty());
        assertTrue(library.getFolders(app).isEmpty());
        assertTrue(library.getPlaylists(app, false).isEmpty());
    }
}
