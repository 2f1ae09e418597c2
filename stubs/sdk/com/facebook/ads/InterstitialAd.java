// Stand-in for Facebook Audience Network 4.99 (com.facebook.ads), whose AAR classes fail JVM verification
// under Robolectric (no stack-map frames). No ad server is reached: an interstitial whose load always fails
// with a network error, reported on the main thread after loadAd returns; show() has nothing to show.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
        listener = adListener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(InterstitialAd.this, AdError.NETWORK_ERROR);
                }
            }
        });
    }

    /** No load succeeds here, so there is never a loaded ad to show. */
    public boolean show() {
        return false;
    }
}
