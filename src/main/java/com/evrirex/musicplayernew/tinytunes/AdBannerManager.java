package com.evrirex.musicplayernew.tinytunes;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.a_2;
import com.facebook.ads.c;
import com.facebook.ads.d;
import com.facebook.ads.e;
import com.facebook.ads.f;
import com.facebook.ads.g;
import com.facebook.ads.h;
import com.facebook.ads.j;
import com.evrirex.musicplayernew.R;

/**
 * Keeps the latest banner, interstitial and context in static fields. Each load call replaces
 * them, so only the most recent ad is referenced.
 */
public class AdBannerManager {

    public static RelativeLayout adContainer;
    public static g bannerAd;
    public static h interstitialAd;
    public static Context appContext;

    public static void loadInterstitialAd(final Context context) {
        e.a("YOUR_TEST_DEVICE_HASH_1");
        interstitialAd = new h(context, AdConfig.facebookInterstitialPlacementId);
        interstitialAd.a(new j() {
            @Override
            public void a(a_2 ad) {
                interstitialAd.b();
            }

            @Override
            public void a(a_2 ad, c adError) {
                // When the two-argument callback with an error fires, a StartApp full-screen ad is
                // shown instead.
                StartAppHelper.showStartAppAd(context);
            }

            @Override
            public void b(a_2 ad) {

            }

            @Override
            public void c(a_2 ad) {

            }

            @Override
            public void d(a_2 ad) {

            }

            @Override
            public void e(a_2 ad) {

            }
        });
        interstitialAd.a();
        appContext = context;
    }

    public static void loadFacebookBanner(final Context context, View view) {
        // findViewById returns null if the view lacks this id, so addView below would throw. The
        // id must name a RelativeLayout in the given view.
        adContainer = (RelativeLayout) view.findViewById(R.id.fbadViewContainer);
        bannerAd = new g(context, AdConfig.facebookBannerPlacementId, f.a);
        adContainer.addView(bannerAd);
        bannerAd.a();
        appContext = context;
        bannerAd.setAdListener(new FacebookBannerListener(context, view));
    }

    public static void loadAdmobBanner(final Context context, View view) {
        e.a("YOUR_TEST_DEVICE_HASH_2");
        adContainer = (RelativeLayout) view.findViewById(R.id.admobViewContainer);
        // This builds the same banner type and placement id as loadFacebookBanner. Only the
        // container id and the listener differ.
        bannerAd = new g(context, AdConfig.facebookBannerPlacementId, f.a);
        adContainer.addView(bannerAd);
        bannerAd.a();
        appContext = context;
        bannerAd.setAdListener(new AdmobBannerListener(context, view));
    }

    /**
     * On the error callback, puts a StartApp banner into the container that holds the banner that
     * failed.
     */
    static class FacebookBannerListener implements d {

        final Context context;
        final View view;

        FacebookBannerListener(Context context, View view) {
            this.context = context;
            this.view = view;
        }

        @Override
        public void a(a_2 ad) {

        }

        @Override
        public void a(a_2 ad, c adError) {
            StartAppHelper.loadStartAppBanner(context, view, R.id.fbadViewContainer);
        }

        @Override
        public void b(a_2 ad) {

        }

        @Override
        public void c(a_2 ad) {

        }
    }

    static class AdmobBannerListener implements d {

        final Context context;
        final View view;

        AdmobBannerListener(Context context, View view) {
            this.context = context;
            this.view = view;
        }

        @Override
        public void a(a_2 ad) {

        }

        @Override
        public void a(a_2 ad, c adError) {
            StartAppHelper.loadStartAppBanner(context, view, R.id.admobViewContainer);
        }

        @Override
        public void b(a_2 ad) {

        }

        @Override
        public void c(a_2 ad) {

        }
    }

}
