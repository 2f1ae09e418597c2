package com.evrirex.musicplayernew.MusicPlayer.util;

/**
 * Checks on the strings saved for the equalizer.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True when every character is a digit; false for null.
     */
    public static boolean isNumeric(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
