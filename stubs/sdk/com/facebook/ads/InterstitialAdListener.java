// Stand-in for Facebook Audience Network 4.99 (com.facebook.ads), whose AAR classes fail JVM verification
// under Robolectric (no stack-map frames). No ad server is reached: the callbacks of an interstitial load.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
