/*
 * Wraps the StartApp SDK. It sets up the SDK with the ids in AdConfig, places a banner into a
 * given container, and shows a StartApp ad. AdBannerManager uses it as the fallback when a
 * Facebook ad fails.
 */
package com.evrirex.musicplayernew.tinytunes;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class StartAppHelper {

    public static void initStartApp(Context context){
        StartAppSDK.init(context, AdConfig.startAppId, AdConfig.startAppKey);
    }

    /**
     * resId must name a RelativeLayout inside view, or the cast or addView throws.
     */
    public static void loadStartAppBanner(Context context, View view, int resId) {
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(resId);
        Banner startAppBanner = new Banner(context);
        // The banner wraps its content and is centred horizontally, so it sits in the middle of
        // the container.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayout.addView(startAppBanner, layoutParams);
    }

    public static void showStartAppAd(Context context){
        StartAppAd.showAd(context);
    }
}
