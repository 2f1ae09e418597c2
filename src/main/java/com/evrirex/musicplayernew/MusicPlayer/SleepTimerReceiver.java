/*
 * Resets the stored sleep-timer value to 0 on each broadcast it receives, then starts MusicService
 * with an intent whose action asks it to stop.
 */
package com.evrirex.musicplayernew.MusicPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrirex.musicplayernew.MusicPlayer.main.MusicService;
import com.evrirex.musicplayernew.MusicPlayer.preferences.SettingsStore;

public class SleepTimerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SettingsStore.getInstance().saveSleepTimer(context, 0L);

        Intent stopIntent = new Intent(context, MusicService.class);
        stopIntent.setAction("com.evrirex.musicplayernew.ACTION_STOP");
        context.startService(stopIntent);
    }
}
