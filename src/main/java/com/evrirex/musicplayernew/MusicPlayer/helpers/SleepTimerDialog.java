/*
 * Builds the app's MaterialDialog prompts: a sleep-timer dialog plus simple dialogs for creating,
 * renaming, deleting and choosing playlists and deleting songs. In the sleep timer, a seek bar
 * picks 1 to 120 minutes, set by dragging or by preset buttons. The positive button schedules an
 * AlarmManager broadcast to SleepTimerReceiver and saves the end time through SettingsStore. When
 * the dialog is reopened, that saved time drives a countdown shown on the cancel button.
 * Cancelling rebuilds the same PendingIntent to clear the alarm and saves 0, which marks "no
 * timer". The playlist and song dialogs return results only through the library callbacks their
 * callers pass in.
 */
package com.evrirex.musicplayernew.MusicPlayer.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evrirex.musicplayernew.MusicPlayer.SleepTimerReceiver;
import com.evrirex.musicplayernew.MusicPlayer.model.Playlist;
import com.evrirex.musicplayernew.MusicPlayer.model.Song;
import com.evrirex.musicplayernew.MusicPlayer.preferences.SettingsStore;
import com.evrirex.musicplayernew.MusicPlayer.util.MediaUtils;
import com.evrirex.musicplayernew.R;

import java.util.ArrayList;

public class SleepTimerDialog {

    public static void showSleepTimerDialog(Context context) {

        // Passing true to customView wraps the custom layout in a scroll view, and the dialog is
        // shown before any view lookups so that its buttons and custom views exist.
        MaterialDialog dialog = new MaterialDialog.Builder(context).title(R.string.sleep_timer).customView(R.layout.dg_sleep_timer_player, true).positiveText(R.string.set_timer).negativeText(R.string.cancel_timer).show();

        View cancelTimerButton = dialog.getActionButton(DialogAction.NEGATIVE);
        View setTimerButton = dialog.getActionButton(DialogAction.POSITIVE);

        TextView text = (TextView) dialog.findViewById(R.id.textSleepTimer);
        SeekBar seekbar = (SeekBar) dialog.findViewById(R.id.seekBarTimer);
        // The bar itself allows 0 to 120, but TimerSeekListener pushes 0 back up to 1, so the
        // usable range is 1 to 120 minutes.
        seekbar.setMax(120);
        seekbar.setProgress(1);
        seekbar.setOnSeekBarChangeListener(new TimerSeekListener(context, text));

        //Set Timer Button
        setTimerButton.setOnClickListener(new SetTimerClick(seekbar,context,dialog));

        //Show the remaining time of an active timer, hide the cancel button if none is set
        long timeSet = SettingsStore.getInstance().loadSleepTimer(context);
        // The duration is the saved end time minus now, for example an end time 90,000 ms away
        // gives a 90 second countdown ticking every 1000 ms. A past end time gives a non-positive
        // duration, and CountDownTimer.start then calls onFinish at once, which hides the cancel
        // button.
        CountDownTimer t = new DialogCountDownTimer(timeSet - System.currentTimeMillis(), 1000, context, dialog, cancelTimerButton);
        // The value 0 is the "no timer" marker written by CancelTimerClick, so in that case the
        // countdown is never started.
        if (timeSet == 0)
            cancelTimerButton.setVisibility(View.GONE);
         else
            t.start();

        //Dialog dismiss listener
        // Stops the countdown when the dialog closes, so it no longer rewrites the button label of
        // a dismissed dialog.
        dialog.setOnDismissListener(new TimerDismissListener(t));
        // The cancel button and the dismiss listener share the same timer instance t, so either
        // one can stop the countdown.
        cancelTimerButton.setOnClickListener(new CancelTimerClick(context,t,cancelTimerButton));

        //Set onClick listeners for preset buttons
        dialog.findViewById(R.id.btn15).setOnClickListener(new Preset15Click(seekbar));
        dialog.findViewById(R.id.btn30).setOnClickListener(new Preset30Click(seekbar));
        dialog.findViewById(R.id.btn45).setOnClickListener(new Preset45Click(seekbar));
        dialog.findViewById(R.id.btn60).setOnClickListener(new Preset60Click(seekbar));
        dialog.findViewById(R.id.btn75).setOnClickListener(new Preset75Click(seekbar));
        dialog.findViewById(R.id.btn90).setOnClickListener(new Preset90Click(seekbar));
        dialog.findViewById(R.id.btn105).setOnClickListener(new Preset105Click(seekbar));
        dialog.findViewById(R.id.btn120).setOnClickListener(new Preset120Click(seekbar));
    }

    /**
     * The input starts empty, and the callback receives whatever text the user typed when they
     * press save.
     */
    public static void showNewPlaylistDialog(Context context, MaterialDialog.InputCallback callback) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.new_playlist))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .positiveText(context.getString(R.string.save_button))
                .negativeText(context.getString(R.string.cancel_button))
                .input(context.getString(R.string.playlist_name), "", callback)
                .show();
    }

    /**
     * The title joins the rename_title string, the current playlist name in quotes, and the to
     * string; the input itself still starts empty, not prefilled with the old name.
     */
    public static void showRenamePlaylistDialog(Context context, Playlist playlist, MaterialDialog.InputCallback callback) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.rename_title) + " \"" + playlist.getName() + "\" " + context.getString(R.string.to))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .positiveText(context.getString(R.string.save_button))
                .negativeText(context.getString(R.string.cancel_button))
                .input(context.getString(R.string.playlist_name), "", callback)
                .show();
    }

    /**
     * Only the positive button has a callback, so the negative button just closes the dialog
     * without telling the caller.
     */
    public static void showDeletePlaylistDialog(Context context, Playlist playlist, MaterialDialog.SingleButtonCallback onClickListener) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_playlist_title))
                .content("\"" + playlist.getName() + "\" " + context.getString(R.string.delete_playlist_warning))
                .positiveText(context.getString(R.string.delete_button))
                .negativeText(context.getString(R.string.cancel_button))
                .onPositive(onClickListener)
                .show();
    }

    public static void showDeleteSongDialog(Context context, Song song, MaterialDialog.SingleButtonCallback onClickListener) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_song_title))
                .content("\"" + song.getTitle() + "\" " + context.getString(R.string.delete_song_warning))
                .positiveText(context.getString(R.string.delete_button))
                .negativeText(context.getString(R.string.cancel_button))
                .onPositive(onClickListener)
                .show();
    }

    /**
     * names[i] is taken from playlists.get(i), so the position passed to the list callback indexes
     * straight back into the same playlists list; an empty list shows a dialog with no items.
     */
    public static void showChoosePlaylistDialog(Context context, ArrayList<Playlist> playlists, MaterialDialog.ListCallback callback) {
        CharSequence[] names = new CharSequence[playlists.size()];

        for (int i = 0; i < playlists.size(); i++) {
            names[i] = playlists.get(i).getName();
        }

        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.choose_playlist))
                .items(names)
                .itemsCallback(callback)
                .show();
    }

    /**
     * Each preset listener holds the dialog's seek bar and sets it to a fixed minute count; this
     * one sets 120, the bar's maximum.
     */
    static class Preset120Click implements View.OnClickListener {
        final SeekBar seekbar;

        Preset120Click(SeekBar seekbar) {
            this.seekbar = seekbar;
        }

        @Override
        public void onClick(View v) {
            seekbar.setProgress(120);
        }
    }

    static class Preset105Click implements View.OnClickListener{
        final SeekBar seekbar;

        Preset105Click(SeekBar seekbar) {
            this.seekbar = seekbar;
        }

        @Override
        public void onClick(View v) {
            seekbar.setProgress(105);
        }
    }

    static class Preset90Click implements View.OnClickListener{
        final SeekBar seekbar;

        Preset90Click(SeekBar seekbar) {
            this.seekbar = seekbar;
        }

        @Override
        public void onClick(View v) {
            seekbar.setProgress(90);
        }
    }

    static class Preset75Click implements View.OnClickListener{
        final SeekBar seekbar;

        Preset75Click(SeekBar seekbar) {
            this.seekbar = seekbar;
        }

        @Override
        public void onClick(View v) {
            seekbar.setProgress(75);
        }
    }

    static class Preset60Click implements View.OnClickListener{
        final SeekBar seekbar;

        Preset60Click(SeekBar seekbar) {
            this.seekbar = seekbar;
        }

        @Override
        public void onClick(View v) {
            seekbar.setProgress(60);
        }
    }

    static class Preset45Click implements View.OnClickListener{
        final SeekBar seekbar;

        Preset45Click(SeekBar seekbar) {
            this.seekbar = seekbar;
        }

        @Override
        public void onClick(View v) {
            seekbar.setProgress(45);
        }
    }

    static class Preset30Click implements View.OnClickListener{
        final SeekBar seekbar;

        Preset30Click(SeekBar seekbar) {
            this.seekbar = seekbar;
        }

        @Override
        public void onClick(View v) {
            seekbar.setProgress(30);
        }
    }

    /**
     * The smallest preset, 15 minutes, still lies above the 1-minute floor enforced by
     * TimerSeekListener.
     */
    static class Preset15Click implements View.OnClickListener{
        final SeekBar seekbar;

        Preset15Click(SeekBar seekbar) {
            this.seekbar = seekbar;
        }

        @Override
        public void onClick(View v) {
            seekbar.setProgress(15);
        }
    }

    static class CancelTimerClick implements View.OnClickListener{
        final Context context;
        final CountDownTimer timer;
        final View cancelTimerButton;

        CancelTimerClick(Context context, CountDownTimer timer, View cancelTimerButton) {
            this.context = context;
            this.timer = timer;
            this.cancelTimerButton = cancelTimerButton;
        }

        @Override
        public void onClick(View v) {
            // Uses the same request code, 1234, and the same SleepTimerReceiver intent as
            // SetTimerClick, so AlarmManager matches and removes the alarm set there.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1234, new Intent(context,
                    SleepTimerReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
            // Cancels the PendingIntent itself in addition to the alarm registration.
            alarmIntent.cancel();
            timer.cancel();
            cancelTimerButton.setVisibility(View.GONE);
            // Saving 0 makes the next opening of the dialog hide the cancel button. The dialog
            // itself stays open after cancelling.
            SettingsStore.getInstance().saveSleepTimer(context, 0L);
        }
    }

    static class TimerDismissListener implements DialogInterface.OnDismissListener{
        final CountDownTimer timer;

        TimerDismissListener(CountDownTimer timer) {
            this.timer = timer;
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            // SetTimerClick also dismisses the dialog, so this listener runs after a timer is set
            // as well as when the user closes the dialog.
            timer.cancel();
        }
    }

    static class DialogCountDownTimer extends CountDownTimer{
        final Context context;
        final MaterialDialog dialog;
        final View cancelTimerButton;

        DialogCountDownTimer(long millisInFuture, long countDownInterval, Context context, MaterialDialog dialog, View cancelTimerButton) {
            super(millisInFuture, countDownInterval);
            this.context = context;
            this.dialog = dialog;
            this.cancelTimerButton = cancelTimerButton;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Rewrites the negative button label each second as the cancel_timer text followed by
            // the remaining time, formatted by MediaUtils.formatTime, in parentheses.
            dialog.setActionButton(DialogAction.NEGATIVE, context.getString(R.string.cancel_timer) + " (" + MediaUtils.formatTime(millisUntilFinished) + ")");
        }

        @Override
        public void onFinish() {
// Only hides the button; the saved end time is left as is, so a later opening computes a
// non-positive duration and hides the button again.
cancelTimerButton.setVisibility(View.GONE);        }
    }

    static class SetTimerClick implements View.OnClickListener {
        final SeekBar seekbar;
        final Context context;
        final MaterialDialog dialog;

        SetTimerClick(SeekBar seekbar,Context context, MaterialDialog dialog) {
            this.seekbar = seekbar;
            this.context = context;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // Progress is a count of minutes, kept at 1 or more by TimerSeekListener.
            int minutes = seekbar.getProgress();
            // Casting to long first makes the whole product long arithmetic; for example, 45
            // minutes gives 45 × 60 × 1000 = 2,700,000 ms.
            long millis = (long) minutes * 60 * 1000;

            //Set alarm
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1234, new Intent(context,
                    SleepTimerReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);

            // From KitKat on, set() may be delivered inexactly or batched, so setExact is used to
            // fire on time. RTC_WAKEUP counts in wall-clock time and wakes the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //noinspection WrongConstant
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, alarmIntent);
            } else {
                //noinspection WrongConstant
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, alarmIntent);
            }

            //Close dialog after setting timer
            dialog.dismiss();
            //Store the end time to preferences
            SettingsStore.getInstance().saveSleepTimer(context, System.currentTimeMillis() + millis);
            //Send a toast saying that timer was set
            Toast.makeText(context, context.getString(R.string.sleep_timer_set), Toast.LENGTH_SHORT).show();
        }
    }

    static class TimerSeekListener implements SeekBar.OnSeekBarChangeListener {
        final Context context;
        final TextView text;

        TimerSeekListener(Context context, TextView text) {
            this.context = context;
            this.text = text;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Dragging to 0 calls setProgress(1), which re-enters this method with progress 1 and
            // then sets the label to "1" plus the min string.
            if (progress < 1) {
                seekBar.setProgress(1);
            } else {
                text.setText(Integer.toString((progress)) + " " + context.getString(R.string.min));
            }
        }

        /**
         * Touch tracking needs no handling; the interface requires this method and the next one.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }
}
