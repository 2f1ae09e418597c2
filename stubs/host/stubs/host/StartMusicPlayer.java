/*
 * Start driver of the music player: does the device's part and starts the launcher. It fills the
 * media store stand-in from -Dsongs (a folder of audio files or a songs file, as
 * MediaStoreProvider reads them), grants storage permission, lets MusicService be bound as the
 * system binds it for the screen's MediaBrowser, starts MainActivity, writes a PNG of the screen
 * (-Dpng, default target/music-player.png) and prints the visible text. Not a test; run it with
 * mvn -q test -Dtest=StartMusicPlayer -Dsurefire.failIfNoSpecifiedTests=false -Dsongs=PATH
 */
package stubs.host;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserServiceCompat;

import com.evrirex.musicplayernew.MusicPlayer.main.MainActivity;
import com.evrirex.musicplayernew.MusicPlayer.main.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.media.MediaStoreProvider;
import stubs.session.MediaSessionService;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {MediaSessionService.Manager.class, MediaSessionService.Controller.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMusicPlayer {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File songs = new File(System.getProperty("songs", ""));
        if (!songs.exists()) {
            throw new IllegalArgumentException("-Dsongs=PATH names no songs file or folder: " + songs.getAbsolutePath());
        }
        MediaStoreProvider store = MediaStoreProvider.install();
        int count = songs.isDirectory() ? store.loadFolder(songs) : store.loadSongsFile(songs);
        System.out.println(count + " songs from " + songs);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bindMusicService(app);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        Screen.capture(controller.get(), new File(System.getProperty("png", "target/music-player.png")));
    }

    /** The system's part of bindService: the service is created once and its binder handed over. */
    public static MusicService bindMusicService(Application app) {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(bind));
        return service;
    }

    /** Lets the screen's background loads finish and their results reach the main thread. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
