/*
 * Start driver of tinytunes: does the device's part and starts the launcher. It fills the media
 * store stand-in from -Dsongs (a folder of audio files or a songs file, as MediaStoreProvider reads
 * them), grants storage permission, starts the song-site stand-in (SongSites), lets
 * MusicPlaybackService be bound as the system binds it, answers the search box's searchable setup
 * (SearchService), starts tinytunes' MainActivity, writes a
 * PNG of the screen (-Dpng, default target/tinytunes.png) and prints the visible text. Not a test;
 * run it with
 * mvn -q test -Dtest=StartTinyTunes -Dsurefire.failIfNoSpecifiedTests=false -Dsongs=PATH
 * (pom.xml's argLine points the song sites' host names at 127.0.0.1 with -Djdk.net.hosts.file).
 */
package stubs.host;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;

import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.tinytunes.MainActivity;
import com.evrirex.musicplayernew.tinytunes.service.MusicPlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.media.MediaStoreProvider;
import stubs.search.SearchService;
import stubs.sites.SongSites;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = SearchService.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTinyTunes {

    @Test
    public void start() throws Exception {
        ApplicationClassApp app = (ApplicationClassApp) RuntimeEnvironment.getApplication();
        File songs = new File(System.getProperty("songs", "songs"));
        MediaStoreProvider store = MediaStoreProvider.install();
        int count = songs.isDirectory() ? store.loadFolder(songs) : store.loadSongsFile(songs);
        System.out.println(count + " songs from " + songs);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SongSites.start();
        bindPlaybackService(app);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartMusicPlayer.settle();
        Screen.capture(activity, new File(System.getProperty("png", "target/tinytunes.png")));
    }

    /** The system's part of startService/bindService: the service is created once and its binder handed over. */
    public static MusicPlaybackService bindPlaybackService(ApplicationClassApp app) {
        MusicPlaybackService service = Robolectric.setupService(MusicPlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlaybackService.class),
                service.onBind(new Intent(app, MusicPlaybackService.class)));
        return service;
    }
}
