/*
 * Runs the now-playing screen: a sliding panel that holds a collapsed mini player and an expanded
 * full player, both driven by a media controller. The base class calls onControllerConnected,
 * onMetadataChanged, onPlaybackStateChanged and onQueueChanged. These fill the titles, seek bars,
 * blurred background and album-art pager, and a handler-driven loop refreshes the shown position
 * once a second. The shuffle flag, repeat mode, song list and song index are read from and written
 * to SettingsStore. Swiping the pager sends skip commands, while programmatic pager moves only
 * record the index. Menu and dialog actions report back to the calling activity through a shared
 * result intent. The overridden setContentView must run before any controller callback, because
 * the callbacks use the views and the pager adapter it creates.
 */
package com.evrirex.musicplayernew.MusicPlayer.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evrirex.musicplayernew.R;
import com.evrirex.musicplayernew.MusicPlayer.adapter.NowPlayingPagerAdapter;
import com.evrirex.musicplayernew.MusicPlayer.helpers.MediaLibrary;
import com.evrirex.musicplayernew.MusicPlayer.helpers.SleepTimerDialog;
import com.evrirex.musicplayernew.MusicPlayer.model.Playlist;
import com.evrirex.musicplayernew.MusicPlayer.model.Song;
import com.evrirex.musicplayernew.MusicPlayer.preferences.SettingsStore;
import com.evrirex.musicplayernew.MusicPlayer.util.FontUtils;
import com.evrirex.musicplayernew.MusicPlayer.util.MediaUtils;
import com.evrirex.musicplayernew.tinytunes.AdBannerManager;
import com.evrirex.musicplayernew.tinytunes.AdRotator;
import com.evrirex.musicplayernew.tinytunes.ThemeHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import jp.wasabeef.blurry.Blurry;

import java.util.ArrayList;
import java.util.List;

public class PlaybackActivity extends BaseMediaActivity {
    /**
     * Created lazily and shared by both dialog callbacks, so extras from earlier actions stay set
     * when a later action calls setResult.
     */
    Intent resultIntent;
    public View decorView;

    private ImageView backgroundArtView;
    private ImageView expandButton;
    private ImageView playButton;
    private TextView titleView;
    private TextView subtitleView;
    private SeekBar progressBar;
    private ImageView addToPlaylistButton;
    private ImageView playlistButton;
    private ImageView menuButton;
    private ViewPager albumArtPager;
    private ImageView fullPlayButton;
    private SeekBar fullProgressBar;
    private TextView fullTitleView;
    private TextView fullArtistView;
    private TextView currentDurationView;
    private TextView fullDurationView;
    private ImageView shuffleButton;
    private ImageView repeatButton;

    private SlidingUpPanelLayout slidingPanel;

    private NowPlayingPagerAdapter albumArtAdapter;

    /**
     * Last state received from the controller; read by the progress loop and by playClick, which
     * ignores taps while it is still null.
     */
    private PlaybackStateCompat playbackState;
    /**
     * Page last reported by onPageSelected, including programmatic moves, so the next swipe is
     * compared against the synced index. It also picks the song for the delete, ringtone and
     * add-to-playlist actions.
     */
    private int currentIndex;
    private String TAG = "PlaybackActivity";
    
    // Dynamic playlist
    public static ArrayList<Song> queueItems = new ArrayList<>();
    /**
     * Counts track changes toward the next interstitial ad; see onTrackAdvanced.
     */
    private int songPlayCount;
    /**
     * Created with the activity on the main thread, so posted runnables run there and may touch
     * views.
     */
    private Handler handler = new Handler();
    /**
     * True from the user's drag until the pager is idle. Syncing the pager to the stored index
     * clears it first, so programmatic page moves never skip tracks, even during a swipe's settle.
     */
    private boolean pageScrolling = false;

    /**
     * Looks up every view once after the layout is set; the view fields stay null until
     * setContentView has run.
     */
    private void bindViews() {
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        backgroundArtView = (ImageView) findViewById(R.id.imgBackgroundArt);
        // Assigned before ThemeHelper.applyTheme so the theme is applied to the window's root view.
        decorView = getWindow().getDecorView().getRootView();
        ThemeHelper.applyTheme(getApplicationContext(), decorView);
        AdRotator.rotateAds(getApplicationContext());
        expandButton = (ImageView) findViewById(R.id.imgExpand);
        playButton = (ImageView) findViewById(R.id.btnPlay);
        titleView = (TextView) findViewById(R.id.textTitle);
        subtitleView = (TextView) findViewById(R.id.textSubtitle);
        progressBar = (SeekBar) findViewById(R.id.songProgressBar);
        addToPlaylistButton = (ImageView) findViewById(R.id.btnAddToPlaylist);
        playlistButton = (ImageView) findViewById(R.id.btnPlaylist);
        menuButton = (ImageView) findViewById(R.id.btnMenu);
        albumArtPager = (ViewPager) findViewById(R.id.pager_album_art);
        fullPlayButton = (ImageView) findViewById(R.id.btnPlayFull);
        fullProgressBar = (SeekBar) findViewById(R.id.songFullProgressBar);
        fullTitleView = (TextView) findViewById(R.id.textTitleFull);
        fullArtistView = (TextView) findViewById(R.id.textArtistFull);
        currentDurationView = (TextView) findViewById(R.id.textDurationNow);
        fullDurationView = (TextView) findViewById(R.id.textDurationFull);
        shuffleButton = (ImageView) findViewById(R.id.btnShuffle);
        repeatButton = (ImageView) findViewById(R.id.btnRepeat);
        // All six text views share the same typeface, which is fetched by name from FontUtils.
        titleView.setTypeface(FontUtils.getTypeface(this, "Roboto-Regular"));
        subtitleView.setTypeface(FontUtils.getTypeface(this, "Roboto-Regular"));
        fullTitleView.setTypeface(FontUtils.getTypeface(this, "Roboto-Regular"));
        fullArtistView.setTypeface(FontUtils.getTypeface(this, "Roboto-Regular"));
        currentDurationView.setTypeface(FontUtils.getTypeface(this, "Roboto-Regular"));
        fullDurationView.setTypeface(FontUtils.getTypeface(this, "Roboto-Regular"));
    }
    
    @SuppressLint("CommitTransaction")
    private void initControls() {
        initEmpty();        

        albumArtAdapter = new NowPlayingPagerAdapter(getSupportFragmentManager());
        albumArtPager.setAdapter(albumArtAdapter);
        // Keeps three pages on each side of the current one alive, so nearby album-art pages are
        // not rebuilt while swiping.
        albumArtPager.setOffscreenPageLimit(3);

        // Shuffle on shows the accent tint at full opacity, and off shows white at half opacity;
        // onQueueChanged and shuffleClick use the same pair.
        if(SettingsStore.getInstance().loadShuffle(this)) {
            shuffleButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            shuffleButton.setAlpha(1f);
        }
        else {
            shuffleButton.setColorFilter(ContextCompat.getColor(this, R.color.tintColorWhite));
            shuffleButton.setAlpha(.5f);
        }

        // Repeat modes are 0, 1 and 2, styled the same way as in repeatClick; any other stored
        // value leaves the layout's default look.
        switch (SettingsStore.getInstance().loadRepeat(this)) {
            case 0:
                repeatButton.setImageResource(R.drawable.ic_repeat_black_24dpoo);
                repeatButton.setColorFilter(ContextCompat.getColor(this, R.color.tintColorWhite));
                repeatButton.setAlpha(.5f);
                break;
            case 1:
                repeatButton.setImageResource(R.drawable.ic_repeat_black_24dpoo);
                repeatButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                repeatButton.setAlpha(1f);
                break;
            case 2:
                repeatButton.setImageResource(R.drawable.ic_repeat_one_black_24dpoo);
                repeatButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                repeatButton.setAlpha(1f);
                break;
        }
        progressBar.setPadding(0,0,0,0);
    }
    
    private void initEmpty() {
    }

    private void bindListeners() {
        // Swaps the controls between the two panel states: collapsed shows the mini bar's play
        // button, progress and titles, and expanded shows the playlist, add and menu buttons.
        // Other states, such as dragging or anchored, leave visibility as it was.
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if(newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    progressBar.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    titleView.setVisibility(View.GONE);
                    subtitleView.setVisibility(View.GONE);
                    playlistButton.setVisibility(View.VISIBLE);
                    addToPlaylistButton.setVisibility(View.VISIBLE);
                    menuButton.setVisibility(View.VISIBLE);
                    expandButton.setImageResource(R.drawable.ic_expand_more_white_48dpoo);
                }
                if(newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    progressBar.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.VISIBLE);
                    subtitleView.setVisibility(View.VISIBLE);
                    playlistButton.setVisibility(View.GONE);
                    addToPlaylistButton.setVisibility(View.GONE);
                    menuButton.setVisibility(View.GONE);
                    expandButton.setImageResource(R.drawable.ic_expand_less_white_48dpoo);
                }
            }
        });


        albumArtPager.addOnPageChangeListener(pageChangeListener);

        // Only the release of the thumb sends a seek, so dragging does not flood the session. The
        // progress is in milliseconds because onMetadataChanged sets the bar's max to the track
        // duration.
        fullProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MediaControllerCompat.getMediaController(PlaybackActivity.this).getTransportControls().seekTo(seekBar.getProgress());
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new popup menu is built on every tap. Each item maps to the same action as its
                // dedicated button, and returning false reports the click as not consumed.
                PopupMenu popupMenu = new PopupMenu(PlaybackActivity.this, v);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_add_to_playlist:
                                addCurrentToPlaylist();
                                break;
                            case R.id.menu_set_as_ringtone:
                                setCurrentAsRingtone();
                                break;
                            case R.id.menu_delete_song:
                                deleteCurrentSong();
                                break;
                            default:
                                break;
                        }
                        return false;
                    }
                });
                popupMenu.inflate(R.menu.song_in_playback_menu_player);
                popupMenu.show();
            }
        });

        addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCurrentToPlaylist();
            }
        });
    }

    /**
     * Counts skips and swipes, and every fifth call loads an interstitial. For example, counts 1
     * through 4 do nothing, and the fifth loads the ad and resets the count to 0.
     */
    private void onTrackAdvanced() {
        songPlayCount++;
        if (songPlayCount >= 5) {
            AdBannerManager.loadInterstitialAd(getApplicationContext());
            songPlayCount = 0;
        }
    }

    /**
     * An empty queue is ignored, since the callback's constructor reads the current song from
     * queueItems.
     */
    private void addCurrentToPlaylist() {
        if(queueItems == null || queueItems.size() == 0) {
            return;
        }
        final String callerName = getClass().getSimpleName();
        // The list passed to the callback is the same one shown in the dialog, so the chosen
        // position maps straight to a playlist.
        final ArrayList<Playlist> playlists = MediaLibrary.getInstance().getPlaylists(this, true);
        SleepTimerDialog.showChoosePlaylistDialog(this, playlists, new AddToPlaylistCallback(playlists, callerName));
    }

    private void deleteCurrentSong() {
        if(queueItems == null || queueItems.size() == 0) {
            return;
        }

        // Captured now, so the dialog deletes the song that was current when it opened.
        final Song song = queueItems.get(currentIndex);

        SleepTimerDialog.showDeleteSongDialog(this, song,
                new DeleteSongCallback(song, this.getClass().getSimpleName()));
    }

    /**
     * Empty in this class; called after a deletion from the dialog callback or from a queue-screen
     * result.
     */
    public void onSongDeleted() {
    }

    /**
     * Empty in this class; called after a song is added to a playlist or after a queue-screen
     * result about playlists.
     */
    public void onPlaylistUpdated() {
    }

    private void setCurrentAsRingtone() {
        if(queueItems == null || queueItems.size() == 0) {
            return;
        }

        final Song song = queueItems.get(currentIndex);
        MediaUtils.setAsRingtone(this, song);
    }

    @Override
    protected void onMetadataChanged(MediaMetadataCompat metadata) {
        // Without metadata every text is cleared, both bars go to 0 and both time labels read
        // 0:00. Nothing is loaded into the background view in that case.
        if(metadata == null) {
            Log.d(TAG, "Metadata is null");
            titleView.setText("");
            subtitleView.setText("");
            fullTitleView.setText("");
            fullArtistView.setText("");
            progressBar.setProgress(0);
            fullProgressBar.setProgress(0);
            currentDurationView.setText("0:00");
            fullDurationView.setText("0:00");
            return;
        }
        Log.d(TAG, "Metadata changed");

        // The pager is compared with the stored song index, not with currentIndex, because the
        // stored index follows the player even when the pager was never swiped.
        int pagerIndex = albumArtPager.getCurrentItem();
        int loadedSongIndex = SettingsStore.getInstance().loadSongIndex(this);

        // Moves the pager to the stored index with a smooth scroll. This is not a drag, so the
        // flag is cleared and the page-selected handler only records the index.
        if(pagerIndex != loadedSongIndex) {   
        	pageScrolling = false;
        	albumArtPager.setCurrentItem(loadedSongIndex, true);
        }
        final String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
        final String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
        // Becomes the max of both seek bars, so their progress and seekTo values share the same
        // millisecond scale.
        final int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        titleView.setText(title);
        fullTitleView.setText(title);
        subtitleView.setText(artist);
        fullArtistView.setText(artist);
        progressBar.setMax(duration);
        fullProgressBar.setMax(duration);
        fullDurationView.setText(MediaUtils.formatDuration(duration));
        // Load the album art and show it blurred as the background
        Glide.with(this)
                .load(Uri.parse(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)))
                .asBitmap()
                .dontAnimate()
                .centerCrop()
                .error(R.drawable.default_artoo)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // On success the bitmap is blurred with radius 25 after sampling it down
                        // by 2, off the main thread, into the background view.
                        Blurry.with(PlaybackActivity.this).radius(25).sampling(2).async().from(resource).into(backgroundArtView);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        // On failure the blurred background is built from the error drawable given
                        // to Glide's error(), which is the default art resource.
                        Blurry.with(PlaybackActivity.this).radius(25).sampling(2).async().from(((BitmapDrawable) errorDrawable).getBitmap())
                                .into(backgroundArtView);
                    }
                });
    }

    @Override
    protected void onControllerConnected(MediaControllerCompat mediaController) {
        // The order matters: the queue is loaded and the pager moved first, then metadata sets the
        // titles and seek bar max, and only then does the state start the progress loop. Passing
        // null works because this class reloads the list from SettingsStore instead of using the
        // argument.
        onQueueChanged(null);
        onMetadataChanged(mediaController.getMetadata());
        onPlaybackStateChanged(mediaController.getPlaybackState());
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackStateCompat state) {
        if(state == null) {
            Log.d(TAG, "State is null");
            return;
        }
        Log.d(TAG, "State changed");
        playbackState = state;
        // Always draws the position at least once, even when paused, so a seek or track change
        // while paused still updates the bars.
        startProgressUpdates();
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            playButton.setImageResource(R.drawable.ic_pause_black_48dpoo);
            fullPlayButton.setImageResource(R.drawable.ic_pause_black_48dpoo);            
        }
        else {
            playButton.setImageResource(R.drawable.ic_play_arrow_black_48dpoo);
            fullPlayButton.setImageResource(R.drawable.ic_play_arrow_black_48dpoo);            
            // Stops the loop that startProgressUpdates just began, so a paused or stopped player
            // shows one fixed position instead of ticking.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
        super.onQueueChanged(queue);
        queueItems = SettingsStore.getInstance().loadSongList(getApplicationContext());
        // Runs before the pager is moved so the adapter already reports the new page count,
        // letting the pager reach the stored index.
        albumArtAdapter.notifyDataSetChanged();
        
        // The same sync as in onMetadataChanged: the flag is cleared so the move is not taken as a
        // swipe and sends no skip command.
        if(albumArtPager.getCurrentItem() != SettingsStore.getInstance().loadSongIndex(this)){
        	pageScrolling = false;
        	albumArtPager.setCurrentItem(SettingsStore.getInstance().loadSongIndex(this), true);
        }

        // The shuffle flag may have been changed by the session or another screen, so the button
        // style is refreshed from storage.
        if(SettingsStore.getInstance().loadShuffle(this)) {
            shuffleButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            shuffleButton.setAlpha(1f);
        }
        else {
            shuffleButton.setColorFilter(ContextCompat.getColor(this, R.color.tintColorWhite));
            shuffleButton.setAlpha(.5f);
        }
    }

    private void startProgressUpdates() {
        if(playbackState != null) {
            // Clears any pending tick so that only one loop runs at a time, whatever the number of
            // state changes.
            handler.removeCallbacksAndMessages(null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The reported position is only correct at the moment of the last update, so
                    // while playing the elapsed time is added. For example, position 60000 ms,
                    // updated 2500 ms ago at speed 1.0, shows 62500 ms. In the error state 0 is
                    // shown, and in other states the stored position is used unchanged.
                    long currentPosition = playbackState.getPosition();
                    if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                        // Extrapolate the position from the last reported update
                        long timeDelta = SystemClock.elapsedRealtime() -
                                playbackState.getLastPositionUpdateTime();
                        currentPosition += (int) timeDelta * playbackState.getPlaybackSpeed();
                    }
                    else if(playbackState.getState() == PlaybackStateCompat.STATE_ERROR) {
                        currentPosition = 0;
                    }
                    progressBar.setProgress((int)currentPosition);
                    fullProgressBar.setProgress((int)currentPosition);
                    currentDurationView.setText(MediaUtils.formatDuration((int) currentPosition));
                    // Reposts itself every second; the loop ends through
                    // removeCallbacksAndMessages in onPlaybackStateChanged or onStop.
                    handler.postDelayed(this, 1000);
                }
            });
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "onPageSelected call");
            if(pageScrolling) {
                Log.d(TAG,"play new song after onPageSelected call");
                // Only the direction is compared: a swipe from page 3 to 4 sends skipToNext, and
                // from 4 to 3 sends skipToPrevious. If the page is the same, no skip is sent, but
                // the call still counts toward the ad.
                if (currentIndex < position) {
                    MediaControllerCompat.getMediaController(PlaybackActivity.this).getTransportControls().skipToNext();
                } else if (currentIndex > position) {
                    MediaControllerCompat.getMediaController(PlaybackActivity.this).getTransportControls().skipToPrevious();
                }
                onTrackAdvanced();
            }
            currentIndex = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.d(TAG, "onPageScrollStateChanged call: "+ state);
            // Settling leaves the flag unchanged, so a drag that settles on a new page still
            // counts as a user swipe until the pager goes idle or is synced to the stored index.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                pageScrolling = false;
            }
            else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                pageScrolling = true;
            }
        }
    };

    /**
     * Toggles between expanded and collapsed; any state other than expanded, including anchored,
     * expands.
     */
    public void expandClick(View view) {
        if(slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        else {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    /**
     * Only expands the panel; a tap while it is expanded does nothing.
     */
    public void miniPanelClick(View view) {
        if(slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    public void nextClick(View view) {
        MediaControllerCompat.getMediaController(this).getTransportControls().skipToNext();
        onTrackAdvanced();
    }

    // Gets results back from other activities
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 is the one used by showCurrentListClick to open the queue screen.
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 10) {
            if(resultCode == RESULT_OK) {
                // The received data is passed on as this activity's result, unless the runtime
                // class is named MainActivity (case ignored). The same check is used in the dialog
                // callbacks.
                if(!getClass().getSimpleName().equalsIgnoreCase("MainActivity")) {
                    setResult(RESULT_OK, data);
                }
                // The delete flag is checked first, so if it is set, the playlist flags are not
                // looked at.
                if(data.getBooleanExtra("action_delete_song", false)) {
                    onSongDeleted();
                }
                else if(data.getBooleanExtra("action_add_song_to_playlist", false) 
                        || data.getBooleanExtra("action_add_all_song_to_playlist",false) 
                        || data.getBooleanExtra("action_remove_song_from_playlist", false)) {
                    onPlaylistUpdated();
                }
            }
        }
    }

    // When the back button is pressed
    @Override
    public void onBackPressed() {
        // Back first collapses an expanded or anchored panel, and only a collapsed or hidden panel
        // lets the activity close.
        if(slidingPanel != null && (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the once-a-second progress loop while the screen is not visible; it restarts on
        // the next playback state change.
        handler.removeCallbacksAndMessages(null);
    }

    public void playClick(View view) {
        if(playbackState != null) {
            // The toggle uses the last received state, so a tap before any state update arrives
            // sends nothing.
            if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                MediaControllerCompat.getMediaController(this).getTransportControls().pause();
            }
            else {
                MediaControllerCompat.getMediaController(this).getTransportControls().play();
            }
        }
    }

    public void previousClick(View view) {
        MediaControllerCompat.getMediaController(this).getTransportControls().skipToPrevious();
        onTrackAdvanced();
    }

    public void repeatClick(View view) {
        // Cycles 0 to 1 to 2 and back to 0, saving each step and restyling the button. Only the
        // stored value changes here; no command is sent to the session. An unknown stored value is
        // left as it is.
        switch (SettingsStore.getInstance().loadRepeat(this)) {
            case 0:
                SettingsStore.getInstance().saveRepeat(this, 1);
                repeatButton.setImageResource(R.drawable.ic_repeat_black_24dpoo);
                repeatButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                repeatButton.setAlpha(1f);
                break;
            case 1:
                SettingsStore.getInstance().saveRepeat(this, 2);
                repeatButton.setImageResource(R.drawable.ic_repeat_one_black_24dpoo);
                repeatButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                repeatButton.setAlpha(1f);
                break;
            case 2:
                SettingsStore.getInstance().saveRepeat(this, 0);
                repeatButton.setImageResource(R.drawable.ic_repeat_black_24dpoo);
                repeatButton.setColorFilter(ContextCompat.getColor(this, R.color.tintColorWhite));
                repeatButton.setAlpha(.5f);
                break;
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Binding, setup and listeners run in this order after the layout is inflated, because
        // each step uses fields set by the one before.
        super.setContentView(layoutResID);
        bindViews();
        initControls();
        bindListeners();
    }

    public void showCurrentListClick(View v) {
        Intent intent = new Intent(this, QueueActivity.class);
        startActivityForResult(intent, 10);
    }

    public void shuffleClick(View view) {
        // Toggles the stored flag, then sends a custom session command with no extras or result
        // receiver, so the session learns of the change as well.
        if(SettingsStore.getInstance().loadShuffle(this)) {
            SettingsStore.getInstance().saveShuffle(this, false);
            shuffleButton.setColorFilter(ContextCompat.getColor(this, R.color.tintColorWhite));
            shuffleButton.setAlpha(.5f);
            MediaControllerCompat.getMediaController(this).sendCommand("command_shuffle_off", null, null);
        }
        else {
            SettingsStore.getInstance().saveShuffle(this, true);
            shuffleButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            shuffleButton.setAlpha(1f);
            MediaControllerCompat.getMediaController(this).sendCommand("command_shuffle_on", null, null);
        }
    }
    
    /**
     * Runs when the delete dialog's button is pressed, for the song captured when the dialog
     * opened.
     */
    class DeleteSongCallback implements MaterialDialog.SingleButtonCallback {
        final Song song;
        final String callerName;
        DeleteSongCallback(Song song, String callerName) {
            this.song = song;
            this.callerName = callerName;
        }
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            // The song is deleted through MediaUtils, then its id is sent in the song_id extra of
            // a custom command so the session hears of the deletion.
            MediaUtils.deleteSong(PlaybackActivity.this, song.getId());
            Bundle extras = new Bundle();
            extras.putLong("song_id", song.getId());
            MediaControllerCompat.getMediaController(PlaybackActivity.this).sendCommand("command_delete_song", extras, null);

            onSongDeleted();

            // Marks the deletion in the shared result intent, except when the runtime class is
            // named MainActivity.
            if(!callerName.equalsIgnoreCase("MainActivity")) {
                if(resultIntent == null) {
                    resultIntent = new Intent();
                }
                setResult(RESULT_OK, resultIntent.putExtra("action_delete_song", true));
            }
        }
    }
    
    /**
     * playlists holds those shown in the dialog, and selectedIndex indexes into it.
     */
    class AddToPlaylistCallback implements MaterialDialog.ListCallback {
        final ArrayList<Playlist> playlists;
        final String callerName;
        final long songId;
        
        AddToPlaylistCallback(ArrayList<Playlist> playlists, String callerName) {
            this.playlists = playlists;
            this.callerName = callerName;
            // Reads the current song when the dialog opens; addCurrentToPlaylist returns early on
            // an empty queue before getting here.
            this.songId = queueItems.get(currentIndex).getId();
        }
        
        @Override
        public void onSelection(MaterialDialog dialog, View itemView, int selectedIndex, CharSequence text) {
            // The song is the one current when the dialog was opened, even if the track changed
            // since.
            MediaUtils.addSongToPlaylist(PlaybackActivity.this, songId,
                    playlists.get(selectedIndex).getId());
            onPlaylistUpdated();

            // Adds the playlist flag to the shared result intent, which may already carry a delete
            // flag from an earlier action.
            if (!callerName.equalsIgnoreCase("MainActivity")) {
                if (resultIntent == null) {
                    resultIntent = new Intent();
                }
                setResult(RESULT_OK, resultIntent.putExtra("action_add_song_to_playlist", true));
            }
        }
    }
}
