/*
 * Loads Facebook Audience Network ads and falls back to StartApp when a load fails. An
 * interstitial shows itself as soon as it loads, and on error a StartApp ad is shown instead. Each
 * banner is added to a container found in the given view, and its listener adds a StartApp banner
 * to that same container if loading fails. The static fields hold the latest container, ad and
 * context, and every load call overwrites them.
 */
package com.evrirex.musicplayernew.tinytunes;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.evrirex.musicplayernew.R;

public class AdBannerManager {

    public static RelativeLayout adContainer;
    public static AdView bannerAd;
    public static InterstitialAd interstitialAd;
    public static Context appContext;

    /**
     * Creates a fresh interstitial on every call and shows it in onAdLoaded, so calling this
     * brings up a visible ad as soon as the network answers instead of preloading one for later.
     */
    public static void loadInterstitialAd(final Context context) {
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_1");
        interstitialAd = new InterstitialAd(context, AdConfig.facebookInterstitialPlacementId);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                interstitialAd.show();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // A failed Facebook load shows a StartApp ad for the same context.
                StartAppHelper.showStartAppAd(context);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }
        });
        // The listener is set before loadAd, so both the loaded and the error callbacks are
        // caught.
        interstitialAd.loadAd();
        appContext = context;
    }

    public static void loadFacebookBanner(final Context context, View view) {
        // The view must hold a RelativeLayout with this id, or the cast or addView throws.
        adContainer = (RelativeLayout) view.findViewById(R.id.fbadViewContainer);
        bannerAd = new AdView(context, AdConfig.facebookBannerPlacementId, AdSize.BANNER_HEIGHT_50);
        adContainer.addView(bannerAd);
        bannerAd.loadAd();
        appContext = context;
        // On error this listener adds a StartApp banner into fbadViewContainer, beside the failed
        // AdView.
        bannerAd.setAdListener(new FacebookBannerListener(context, view));
    }

    /**
     * Follows the same steps as loadFacebookBanner with the same Facebook placement, but it uses
     * admobViewContainer, and its listener's fallback targets that container.
     */
    public static void loadAdmobBanner(final Context context, View view) {
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_2");
        adContainer = (RelativeLayout) view.findViewById(R.id.admobViewContainer);
        bannerAd = new AdView(context, AdConfig.facebookBannerPlacementId, AdSize.BANNER_HEIGHT_50);
        adContainer.addView(bannerAd);
        bannerAd.loadAd();
        appContext = context;
        bannerAd.setAdListener(new AdmobBannerListener(context, view));
    }

    /**
     * Keeps the context and the root view so that a failed banner can be replaced by a StartApp
     * banner in fbadViewContainer. A successful load needs no action.
     */
    static class FacebookBannerListener implements AdListener {

        final Context context;
        final View view;

        FacebookBannerListener(Context context, View view) {
            this.context = context;
            this.view = view;
        }

        @Override
        public void onAdLoaded(Ad ad) {

        }

        @Override
        public void onError(Ad ad, AdError adError) {
            StartAppHelper.loadStartAppBanner(context, view, R.id.fbadViewContainer);
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
    }

    /**
     * Mirrors FacebookBannerListener, but its StartApp fallback goes into admobViewContainer.
     */
    static class AdmobBannerListener implements AdListener {

        final Context context;
        final View view;

        AdmobBannerListener(Context context, View view) {
            this.context = context;
            this.view = view;
        }

        @Override
        public void onAdLoaded(Ad ad) {

        }

        @Override
        public void onError(Ad ad, AdError adError) {
            StartAppHelper.loadStartAppBanner(context, view, R.id.admobViewContainer);
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
    }

}
