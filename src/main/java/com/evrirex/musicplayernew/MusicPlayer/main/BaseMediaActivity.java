/*
 * Base screen that connects to MusicService through a MediaBrowserCompat and passes media-session
 * events to hooks that subclasses override. onCreate builds the browser only when
 * READ_EXTERNAL_STORAGE is already held, or on devices older than M. Otherwise
 * onRequestPermissionsResult builds and connects it after a grant. onStart connects and onStop
 * disconnects. On connection, onConnected creates a MediaControllerCompat, registers
 * controllerCallback, attaches the controller to the activity and calls onControllerConnected. A
 * static counter shared by every subclass tracks started screens and sends a broadcast when it
 * moves between zero and one.
 */
package com.evrirex.musicplayernew.MusicPlayer.main;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evrirex.musicplayernew.R;

import java.util.List;

public class BaseMediaActivity extends AppCompatActivity {

    /**
     * Null until the storage permission is held, so onStart, onStop and the permission result all
     * check for null before using it.
     */
    private MediaBrowserCompat mediaBrowser;
    // Number of started activities, used to tell whether the app is in the foreground
    private static int activityCount = 0;
    private String logTag = "BaseActivity";

    /**
     * Runs once the browser has bound to MusicService, because the session token is available only
     * from this point on.
     */
    private MediaBrowserCompat.ConnectionCallback connectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    super.onConnected();
                    Log.d(logTag, "MediaBrowserCompat connected");
                    try {
                        // If the constructor throws RemoteException, no controller is attached and
                        // onControllerConnected is not called.
                        MediaControllerCompat mediaController =
                                new MediaControllerCompat(BaseMediaActivity.this,
                                        mediaBrowser.getSessionToken());
                        mediaController.registerCallback(controllerCallback);
                        // Attaching the controller to the activity lets onStop find it again with
                        // getMediaController, so it can unregister controllerCallback.
                        MediaControllerCompat.setMediaController(BaseMediaActivity.this, mediaController);
                        onControllerConnected(mediaController);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Log.e(logTag,
                                "Error when onConnected in MediaBrowserCompat.ConnectionCallback call");
                    }
                }
            };

    /**
     * Each override calls the activity's matching protected method, so subclasses receive session
     * changes without touching the controller.
     */
    private MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    super.onMetadataChanged(metadata);
                    BaseMediaActivity.this.onMetadataChanged(metadata);
                }

                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    super.onPlaybackStateChanged(state);
                    BaseMediaActivity.this.onPlaybackStateChanged(state);
                }

                @Override
                public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
                    super.onQueueChanged(queue);
                    BaseMediaActivity.this.onQueueChanged(queue);
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ge permissoin for android new version, to build and run and allow permission for app
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is the one onRequestPermissionsResult handles; the browser stays
                // null here and is built there after a grant.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            } else {
                mediaBrowser = new MediaBrowserCompat(this,
                        new ComponentName(this, MusicService.class), connectionCallback, null);
            }
        } else {
            mediaBrowser = new MediaBrowserCompat(this,
                    new ComponentName(this, MusicService.class), connectionCallback, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 1 is handled; any other code matches no case and does nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // On denial an indefinite Snackbar stays up, and its action asks again, which
                    // sends the answer back into this method.
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.allow_storage_explain),
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(getString(R.string.grant), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                                != PackageManager.PERMISSION_GRANTED) {
                                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                                        }
                                    }
                                }
                            })
                            .show();

                } else {
                    Toast.makeText(this, getString(R.string.thank_for_allow_permission), Toast.LENGTH_SHORT).show();

                    // onStart has already run by the time the result arrives, so connect() is called
                    // here as well. The null check keeps a second grant from creating another
                    // browser.
                    if (mediaBrowser == null) {
                        mediaBrowser = new MediaBrowserCompat(this,
                                new ComponentName(this, MusicService.class), connectionCallback, null);
                        mediaBrowser.connect();
                    }

                    // Called after the browser has been created and asked to connect, so overrides
                    // can rely on mediaBrowser being set.
                    onPermissionGranted(requestCode);
                }
                return;
            }
        }
    }

    /** The Up arrow returns to the screen this one was opened from. */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Empty hook that subclasses override to react to a grant; it is not called when the
     * permission was already held at onCreate.
     */
    protected void onPermissionGranted(int requestCode) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        if(mediaBrowser != null) {
            mediaBrowser.connect();
        }

        // activityCount is static, so it counts started screens across all subclasses; opening a
        // second screen over a first takes it from 1 to 2 before the first stops, and sends
        // nothing.
        activityCount++;

        // Only the step from 0 to 1 broadcasts, with the extra set to false.
        if(activityCount == 1) {
            Intent intent = new Intent("com.musicapps.musicplayer.broadcast_foreground_background");
            intent.putExtra("foreground_background_result", false);
            sendBroadcast(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The controller exists only if onConnected succeeded, so the null check is needed;
        // unregistering comes before the disconnect below.
        if(MediaControllerCompat.getMediaController(this) != null) {
            MediaControllerCompat.getMediaController(this).unregisterCallback(controllerCallback);
        }

        if(mediaBrowser != null) {
            mediaBrowser.disconnect();
        }

        // Keeps the counter from going below zero.
        if(activityCount > 0) {
            activityCount--;
        }

        // When the last started screen stops, the broadcast carries true.
        if(activityCount == 0) {
            Intent intent = new Intent("com.musicapps.musicplayer.broadcast_foreground_background");
            intent.putExtra("foreground_background_result", true);
            sendBroadcast(intent);
        }
    }

    /**
     * Empty defaults called from controllerCallback and connectionCallback; subclasses override
     * only the ones they need.
     */
    protected void onMetadataChanged(MediaMetadataCompat metadata) {
    }


    protected void onControllerConnected(MediaControllerCompat controller) {
    }

    protected void onPlaybackStateChanged(PlaybackStateCompat state) {
    }

    protected void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
    }

}
