package com.evrirex.musicplayernew.MusicPlayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrirex.musicplayernew.MusicPlayer.model.Song;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class MediaUtilsTest {

    @Test
    public void timesAreFormattedAsMinutesAndSeconds() {
        assertEquals("0:00", MediaUtils.formatDuration(999));
        assertEquals("3:05", MediaUtils.formatDuration(185000));
        assertEquals("59:59", MediaUtils.formatTime(3599000L));
        assertEquals("2:00:00", MediaUtils.formatTime(7200000L));
    }

    @Test
    public void filterMatchesTitleOrArtistIgnoringCase() {
        ArrayList<Song> songs = new ArrayList<>(Arrays.asList(new Song(1, "Blue Sky", "Ann", 0, 0, null),
                new Song(2, "Red", "Sky Band", 0, 0, null), new Song(3, "Green", null, 0, 0, null)));
        assertEquals(2, MediaUtils.filterSongs(songs, "sKY").size());
        assertEquals(3, MediaUtils.filterSongs(songs, "").size());
        assertEquals(0, MediaUtils.filterSongs(songs, "gold").size());
    }

    @Test
    public void savedEqualizerStringsAreChecked() {
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isNumeric("12"));
        assertFalse(StringUtils.isNumeric("-1"));
        assertFalse(StringUtils.isNumeric(null));
    }
}
