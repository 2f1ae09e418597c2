package com.evrirex.musicplayernew.MusicPlayer.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.y;

import com.a.a.g_2;
import com.a.a.h.a.c;
import com.a.a.h.b.g;
import com.evrirex.musicplayernew.MusicPlayer.main.MainActivity;
import com.evrirex.musicplayernew.MusicPlayer.main.MusicService;
import com.evrirex.musicplayernew.R;

/**
 * One builder is shared by every call and created only on the first call with updateArt set. The
 * notification is posted later from ArtworkTarget with id 1.
 */
public class PlaybackNotification {
    private static y.a_2 builder;

    /**
     * Does nothing when updateArt is false. playbackState decides whether the middle action shows
     * Pause or Play.
     */
    public static void showNotification(Context context, MediaSessionCompat mediaSession, final int playbackState, boolean updateArt) {
        if (updateArt) {
            if (builder == null) {
                builder = new y.a_2(context);

                builder.f(1);

                Intent notificationIntent = new Intent(context, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.a(pendingIntent);

                builder.a(R.mipmap.ic_launcher).e(android.support.v4.b.c.c(context, R.color.colorAccent));

                y.b_2 style = new y.b_2();

                style.b(mediaSession.c()).b(1, 2).b(true).b(MediaButtonReceiver.a(context, PlaybackStateCompat.ACTION_STOP));

                builder.a(style);

                builder.a(false);
            }

            // Cleared on every call before Previous, Play/Pause and Next are added again in that
            // order.
            builder.v.clear();

            android.support.v4.a.af.a_2 action = new android.support.v4.a.af.a_2(
                    android.R.drawable.ic_media_previous,
                    "Previous",
                    MediaButtonReceiver.a(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
            builder.a(action);

            // Both branches send ACTION_PLAY_PAUSE; only the icon and label follow the current
            // state.
            if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
                action = new android.support.v4.a.af.a_2(
                        android.R.drawable.ic_media_pause,
                        "Pause",
                        MediaButtonReceiver.a(context, PlaybackStateCompat.ACTION_PLAY_PAUSE));
            } else {
                action = new android.support.v4.a.af.a_2(
                        android.R.drawable.ic_media_play,
                        "Play",
                        MediaButtonReceiver.a(context, PlaybackStateCompat.ACTION_PLAY_PAUSE));
            }

            builder.a(action);

            action = new android.support.v4.a.af.a_2(
                    android.R.drawable.ic_media_next,
                    "Next",
                    MediaButtonReceiver.a(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
            builder.a(action);

            MediaMetadataCompat metadata = mediaSession.d().c();

            MediaDescriptionCompat description = metadata.a();

            builder.a(description.b());
            builder.b(description.c());
            builder.d(description.b());

            // the notification is posted once the album art has been loaded
            g_2.b(context)
                    .a(Uri.parse(metadata.c(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)))
                    .j()
                    .a()
                    .a(new ArtworkTarget(128, 128, context));
        }
    }

    /**
     * Loads artwork at 128 by 128. context must be the MusicService, because both callbacks cast
     * it to call startForeground.
     */
    static class ArtworkTarget extends g<Bitmap> {

        final Context context;

        ArtworkTarget(int width, int height, Context context) {
            super(width, height);
            this.context = context;
        }

        @Override
        public void a(Bitmap resource, c<? super Bitmap> glideAnimation) {
            // Success and fallback both post with id 1, so each post replaces the same
            // notification.
            builder.a(resource);
            ((MusicService) context).startForeground(1, builder.a());
        }

        @Override
        public void a(Exception e, Drawable errorDrawable) {
            super.a(e, errorDrawable);

            // fall back to the default artwork
            g_2.b(context)
                    .a(R.drawable.default_artoo)
                    .j()
                    .a(128, 128)
                    .a()
                    .a(new g<Bitmap>() {
                        @Override
                        public void a(Bitmap bitmap, c<? super Bitmap> glideAnimation) {
                            builder.a(bitmap);
                            ((MusicService) context).startForeground(1, builder.a());
                        }
                    });
        }
    }


}
