package com.evrirex.musicplayernew.MusicPlayer.util;

import android.graphics.drawable.Drawable;

/**
 * Resets a row's foreground (its ripple) while the row is dragged, so it is not drawn pressed.
 */
public class ForegroundUtils {

    public static void applyForeground(Drawable foreground) {
        if (foreground != null) {
            foreground.setState(new int[0]);
        }
    }
}
