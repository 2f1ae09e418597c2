package com.evrirex.musicplayernew.MusicPlayer.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.evrirex.musicplayernew.MusicPlayer.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SettingsStore store = SettingsStore.getInstance();

    @Test
    public void savedQueueAndPlayerStateComeBack() {
        store.saveQueue(context, new ArrayList<>(Arrays.asList(
                new Song(7, "Blue", "Ann", 1, 3, "/m/blue.mp3"), new Song(9, "Red", "Bob", 2, 4, null))));
        store.saveSongIndex(context, 1);
        store.saveSleepTimer(context, 123456789L);

        ArrayList<Song> queue = store.loadSongList(context);
        assertEquals(2, queue.size());
        assertEquals("Red", queue.get(1).getTitle());
        assertEquals(4, queue.get(1).getAlbumId());
        assertArrayEquals(new long[]{7, 9}, store.loadSongIds(context));
        assertEquals(1, store.loadSongIndex(context));
        assertEquals(123456789L, store.loadSleepTimer(context));
    }

    @Test
    public void nothingSavedGivesTheDefaults() {
        assertNull(store.loadSongList(context));
        assertNull(store.loadSongIds(context));
        assertEquals(-1, store.loadSongIndex(context));
        assertEquals(2, store.loadSongState(context));
        assertEquals(0, store.loadSongPosition(context));
        assertEquals(0, store.loadRepeat(context));
        assertEquals("", store.loadEqualizerPreset(context));
        assertEquals(0L, store.loadSleepTimer(context));
    }
}
