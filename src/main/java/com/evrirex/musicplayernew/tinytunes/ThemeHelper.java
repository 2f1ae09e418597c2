package com.evrirex.musicplayernew.tinytunes;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.evrirex.musicplayernew.R;

public class ThemeHelper {

    /**
     * Gives every toolbar under view the app's primary colour with white title text.
     */
    public static void applyTheme(Context context, View view) {
        if (view instanceof Toolbar) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            ((Toolbar) view).setTitleTextColor(ContextCompat.getColor(context, R.color.tintColorWhite));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTheme(context, group.getChildAt(i));
            }
        }
    }

    public static void showAd(Context context) {
        StartAppHelper.showStartAppAd(context);
    }
}
