/*
 * Shows an ad on every adInterval-th call, alternating between ThemeHelper and a Facebook
 * interstitial.
 */
package com.evrirex.musicplayernew.tinytunes;

import android.content.Context;

public class AdRotator {

    static Boolean showFacebookNext = false;

    public static void rotateAds(Context context) {
        // With interval 3, calls one and two raise the counter to 2 and 3, and call three resets
        // it and shows an ad.
        if (AdConfig.adInterval == AdConfig.adCounter){
            AdConfig.adCounter = 1;
            if (AdConfig.adsEnabled){
                if (showFacebookNext){
                    AdBannerManager.loadInterstitialAd(context);
                }else{
                    ThemeHelper.showAd(context);

                }
                showFacebookNext = !showFacebookNext;
            }else{
                ThemeHelper.showAd(context);

            }
        }else{
            AdConfig.adCounter++;
        }
    }
}
