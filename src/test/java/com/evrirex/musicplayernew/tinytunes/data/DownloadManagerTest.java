/*
 * Checks that adding songs to the download queue stores rows and system download requests only for
 * songs whose URL resolves. AsyncTasks run inline, so resolving and enqueueing are finished when
 * addSongs returns. Robolectric's ShadowDownloadManager exposes each request so its URI and
 * headers can be checked.
 */
package com.evrirex.musicplayernew.tinytunes.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.tinytunes.model.Song;
import com.evrirex.musicplayernew.tinytunes.model.Source;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private final ApplicationClassApp app = (ApplicationClassApp) RuntimeEnvironment.getApplication();
    private final DownloadManager queue = app.getDownloadManager();

    /**
     * Builds a minimal Song with only its source, title and URL set.
     */
    private static Song song(Source source, String title, String url) {
        Song song = new Song();
        song.setSource(source);
        song.setTitle(title);
        song.setUrl(url);
        return song;
    }

    @Test
    public void downloadRequestsCarryTheResolvedUrlAndSkipUnresolvedSongs() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // BeeMp3s reads the URL from the song's page; nothing answers there, so it resolves to "".
        queue.addSongs(DownloadManager.DOWNLOAD_QUEUE, Arrays.asList(song(Source.BEE_MP3S, "Gone", "http://127.0.0.1:1/page"),
                song(Source.FMA, "Tune", "http://fma.test/tune.mp3")));

        Cursor stored = queue.query("downloads");
        // Only the FMA song is stored, because the BeeMp3s song's URL resolves to an empty string
        // and is skipped.
        assertEquals(1, stored.getCount());
        stored.moveToFirst();
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(android.app.DownloadManager.class));
        // The stored row's download_id is the system DownloadManager's request id, which links the
        // row to its request.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(stored.getLong(stored.getColumnIndex("download_id"))));
        assertEquals("http://fma.test/tune.mp3", request.getUri().toString());
        // The request carries a User-Agent header in addition to the resolved URI.
        assertTrue(request.getRequestHeaders().toString().contains("User-Agent"));
    }
}
