/*
 * Builds a media-style playback notification and shows it by moving MusicService into the
 * foreground once the album art has loaded. One static builder is shared by all calls. It is
 * configured on the first call with an intent that opens MainActivity, the app icon and accent
 * colour, and a MediaStyle tied to the session token. Each call with updateArt true replaces the
 * previous/play-pause/next actions and sets the title and text from the session's current
 * metadata. Glide then loads the art asynchronously, and ArtworkTarget sets the large icon and
 * posts the notification. With updateArt false the method does nothing.
 */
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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.evrirex.musicplayernew.MusicPlayer.main.MainActivity;
import com.evrirex.musicplayernew.MusicPlayer.main.MusicService;
import com.evrirex.musicplayernew.R;

public class PlaybackNotification {
    /**
     * Created once and reused. The content intent and the MediaStyle session token set at creation
     * stay from the first call, even if a later call passes another session.
     */
    private static NotificationCompat.Builder builder;

    /**
     * Expects the session to already hold metadata with an album-art URI string, and context must
     * be the MusicService, because the Glide targets cast it to that type.
     */
    public static void showNotification(Context context, MediaSessionCompat mediaSession, final int playbackState, boolean updateArt) {
        if (updateArt) {
            if (builder == null) {
                builder = new NotificationCompat.Builder(context);

                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                Intent notificationIntent = new Intent(context, MainActivity.class);
                // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one
                // PendingIntent and refresh its extras rather than create new ones.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);

                builder.setSmallIcon(R.mipmap.ic_launcher).setColor(ContextCompat.getColor(context, R.color.colorAccent));

                android.support.v4.media.app.NotificationCompat.MediaStyle style = new android.support.v4.media.app.NotificationCompat.MediaStyle();

                // The compact-view indexes refer to the order of the actions added below: 0 is
                // previous, 1 is play/pause and 2 is next. So the collapsed notification shows
                // play/pause and next.
                style.setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(1, 2).setShowCancelButton(true).setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP));

                builder.setStyle(style);

                builder.setShowWhen(false);
            }

            // Without clearing, every call would append three more buttons, and the compact
            // indexes 1 and 2 would keep pointing at the oldest pair.
            builder.mActions.clear();

            NotificationCompat.Action action = new NotificationCompat.Action(
                    android.R.drawable.ic_media_previous,
                    "Previous",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
            builder.addAction(action);

            // Only the icon and label depend on the state. Both branches send ACTION_PLAY_PAUSE,
            // so the session decides whether to play or pause.
            if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
                action = new NotificationCompat.Action(
                        android.R.drawable.ic_media_pause,
                        "Pause",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE));
            } else {
                action = new NotificationCompat.Action(
                        android.R.drawable.ic_media_play,
                        "Play",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE));
            }

            builder.addAction(action);

            action = new NotificationCompat.Action(
                    android.R.drawable.ic_media_next,
                    "Next",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
            builder.addAction(action);

            // The title, subtitle and art URI are all taken from this one metadata snapshot.
            MediaMetadataCompat metadata = mediaSession.getController().getMetadata();

            MediaDescriptionCompat description = metadata.getDescription();

            builder.setContentTitle(description.getTitle());
            builder.setContentText(description.getSubtitle());
            builder.setTicker(description.getTitle());

            // the notification is posted once the album art has been loaded
            Glide.with(context)
                    .load(Uri.parse(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)))
                    .asBitmap()
                    .centerCrop()
                    .into(new ArtworkTarget(128, 128, context));
        }
    }

    /**
     * Glide target sized 128x128. It reads the static builder when the bitmap arrives, so if
     * showNotification ran again in between, the newer text and actions are what gets posted.
     */
    static class ArtworkTarget extends SimpleTarget<Bitmap> {

        final Context context;

        ArtworkTarget(int width, int height, Context context) {
            super(width, height);
            this.context = context;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            // Reusing id 1 on every call replaces the existing notification instead of adding a
            // new one.
            builder.setLargeIcon(resource);
            ((MusicService) context).startForeground(1, builder.build());
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            // If the album-art URI cannot be loaded, the drawable resource is loaded in its place
            // at the same 128x128 size and posted the same way.
            super.onLoadFailed(e, errorDrawable);

            // fall back to the default artwork
            Glide.with(context)
                    .load(R.drawable.default_artoo)
                    .asBitmap()
                    .override(128, 128)
                    .centerCrop()
                    .into(new SimpleTarget<Bitmap>() {
                        // Mirrors the success path: sets the large icon, then posts under id 1 as
                        // the foreground notification.
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            builder.setLargeIcon(bitmap);
                            ((MusicService) context).startForeground(1, builder.build());
                        }
                    });
        }
    }


}
