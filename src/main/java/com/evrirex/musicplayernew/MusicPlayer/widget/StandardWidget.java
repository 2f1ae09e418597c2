package com.evrirex.musicplayernew.MusicPlayer.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.evrirex.musicplayernew.R;
import com.evrirex.musicplayernew.MusicPlayer.model.Song;
import com.evrirex.musicplayernew.MusicPlayer.preferences.SettingsStore;
import com.evrirex.musicplayernew.MusicPlayer.util.MediaUtils;
import com.evrirex.musicplayernew.MusicPlayer.main.MainActivity;
import com.evrirex.musicplayernew.MusicPlayer.main.MusicService;

/**
 * The standard player widget
 */
public class StandardWidget extends AppWidgetProvider {
    private String logTag = "StandardWidget";

    /**
     * When an action is received, update the widget
     *
     * @param context The context
     * @param intent The intent bundle
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        String action = intent.getAction();

        if (action != null) {
            // get all running widget instances of THIS widget

            ComponentName cn = new ComponentName(context.getPackageName(), getClass().getName());
            // IDs of every placed instance of this widget.
            int[] widgets = mgr.getAppWidgetIds(cn);

            // Actions match case-insensitively; the mode is set before the direct onUpdate call
            // that reads it.
            if (action.equalsIgnoreCase("com.evrirex.musicplayernew.update.metadata")) {
                updateMode = 1;
                onUpdate(context, mgr, widgets);
            }
            else if (action.equalsIgnoreCase("com.evrirex.musicplayernew.update.state")) {
                updateMode = 2;
                onUpdate(context, mgr, widgets);
            }
        }
        else {
            Log.d(logTag , "onReceive: no action");
        }

        // For custom actions super does nothing; for the system update broadcast it calls onUpdate
        // with updateMode still 0, so every part is refreshed.
        super.onReceive(context, intent);

        Log.d(logTag, "onReceive");
    }

    /**
     * Update a widget
     *
     * @param context The context
     * @param mgr The widget manager
     * @param appWidgetIds Widget ID's
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
        super.onUpdate(context, mgr, appWidgetIds);

        Log.d(logTag, "onUpdate");

        // Every path pushes to all instances of this provider: by component name, or for the play
        // state alone, to appWidgetIds, which onReceive reads for all of them.
        ComponentName cn = new ComponentName(context, StandardWidget.class);
        ComponentName compName = new ComponentName(context, MusicService.class);
        AppWidgetManager man = AppWidgetManager.getInstance(context);

        // updateAppWidget replaces the whole remote layout, so a new RemoteViews is built each
        // time and the click bindings are applied again.
        RemoteViews play = new RemoteViews(context.getPackageName(), R.layout.widget_standard_player);

        bindControls(context, play, compName);

        if (updateMode == 1) {
            // The whole layout is replaced, so the play state goes along with the song.
            updatePlayPauseIcon(context, play);
            updateMetadata(context, play, man, cn);
        }
        else if (updateMode == 2) {
            updatePlayPauseIcon(context, play);
            // Only mode 2 pushes here, since updateMetadata, which pushes on the other paths, is
            // skipped. A partial update keeps the title, artist and art already shown.
            man.partiallyUpdateAppWidget(appWidgetIds, play);
        }
        else {
            updatePlayPauseIcon(context, play);
            updateMetadata(context, play, man, cn);
        }
    }

    /**
     * What the next update refreshes: 1 the metadata, 2 the play state, otherwise both
     */
    private int updateMode;

    /**
     * Update the play/pause button depending on the state
     *
     * @param context The context
     * @param play The remote widget
     */
    private void updatePlayPauseIcon(Context context, RemoteViews play) {
        Log.d(logTag, "update widget state");

        // Only the playing state shows the pause icon; every other state shows play.
        if (SettingsStore.getInstance().loadSongState(context) == PlaybackStateCompat.STATE_PLAYING) {
            play.setImageViewResource(R.id.imgPlayPause,
                    R.drawable.ic_pause_black_48dpoo);
        } else {
            play.setImageViewResource(R.id.imgPlayPause,
                    R.drawable.ic_play_arrow_black_48dpoo);
        }
    }

    /**
     * Update the current metadata for a widget
     *
     * @param context The context
     * @param bar The widget
     * @param man The widget manager
     * @param cn The component name
     */
    private void updateMetadata(final Context context, final RemoteViews bar,
                                final AppWidgetManager man, ComponentName cn) {
        Log.d(logTag, "update widget metadata");

        Song song =
                SettingsStore.getInstance().loadSongObject(context);
        // With no stored song the views are still pushed, so the bindings and icon set earlier
        // reach the widget.
        if (song == null) {
            man.updateAppWidget(cn, bar);
            return;
        }

        // The text is not pushed here; it goes out with the art when the image callback updates
        // the widget with these same views.
        bar.setTextViewText(R.id.textTitle, song.getTitle());
        bar.setTextViewText(R.id.textArtist, song.getArtist());

        // Load the album art as a bitmap into the widget, at the fallback's size, since the bitmap
        // travels with the views to the host
        Glide.with(context)
                .load(MediaUtils.getAlbumArtUri(song.getAlbumId()))
                .asBitmap()
                .override(128, 128)
                .centerCrop()
                .into(new WidgetArtTarget(bar, man, cn, context));
    }

    /**
     * Build an album art target
     */
    class WidgetArtTarget extends SimpleTarget<Bitmap> {
        /**
         * Held so the image callbacks can push the same RemoteViews that already carries the text,
         * icon and click bindings.
         */
        final RemoteViews views;
        final AppWidgetManager manager;
        final ComponentName name;
        final Context context;

        WidgetArtTarget(RemoteViews views, AppWidgetManager manager, ComponentName name,
                        final Context context) {
            this.views = views;
            this.manager = manager;
            this.name = name;
            this.context = context;
        }

        @Override
        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> anim) {
            views.setImageViewBitmap(R.id.imgArt, bitmap);
            manager.updateAppWidget(name, views);
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            // Bitmaps set on RemoteViews travel with the views to the host, so the fallback art is
            // requested at a fixed 128x128.
            super.onLoadFailed(e, errorDrawable);

            // Fall back to the default art
            Glide.with(context)
                    .load(R.drawable.default_artoo)
                    .asBitmap()
                    .override(128, 128)
                    .centerCrop()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap,
                                      GlideAnimation<? super Bitmap> anim) {
                            // Same push as the main target, with the bundled art in place of the
                            // album art.
                            views.setImageViewBitmap(R.id.imgArt, bitmap);
                            manager.updateAppWidget(name, views);
                        }
                    });
        }
    }

    /**
     * Bind all intent controls to the widget
     *
     * @param context The context
     * @param widget The widget
     * @param cn The component name
     */
    private void bindControls(Context context, RemoteViews widget, ComponentName cn) {

        // previous

        widget.setOnClickPendingIntent(R.id.imgPrevious, PendingIntent.getService(context,
                0xc,
                new Intent(context, MusicService.class)
                        .setAction("com.evrirex.musicplayernew.ACTION_PREVIOUS")
                        .setComponent(cn), 0));

        // play/pause

        widget.setOnClickPendingIntent(R.id.imgPlayPause, PendingIntent.getService(context,
                0xd,
                new Intent(context, MusicService.class)
                        .setAction("com.evrirex.musicplayernew.ACTION_PLAY_PAUSE")
                        .setComponent(cn), 0));

        // next

        widget.setOnClickPendingIntent(R.id.imgNext, PendingIntent.getService(context,
                0xb,
                new Intent(context, MusicService.class)
                        .setAction("com.evrirex.musicplayernew.ACTION_NEXT")
                        .setComponent(cn), 0));

        // album art
        // Starts the main activity

        widget.setOnClickPendingIntent(R.id.imgArt, PendingIntent.getActivity(
                context,
                0, new Intent(context, MainActivity.class), 0));
    }
}
