/*
 * Tests ad rotation and the feed screen's banner fallback under Robolectric. Before each test, the
 * static ad counter, toggle and interstitial are reset to known values. The first test calls
 * AdRotator.rotateAds repeatedly and uses the running toast count as its measure of ads shown. The
 * second test opens FeedActivity for the first stored feed and inspects the children of the banner
 * container.
 */
package com.evrirex.musicplayernew.tinytunes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.R;
import com.facebook.ads.AdView;
import com.startapp.android.publish.ads.banner.Banner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // These fields are static, so resetting them gives every test the same starting counter,
        // toggle and interstitial, whatever an earlier test left behind.
        AdConfig.adsEnabled = true;
        AdConfig.adCounter = 1;
        AdRotator.showFacebookNext = false;
        AdBannerManager.interstitialAd = null;
    }

    /**
     * Idling the main looper runs anything rotateAds posted before toasts are counted; the
     * returned count is the running total for the test, not the number for this call.
     */
    private int rotate() {
        AdRotator.rotateAds(app);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.shownToastCount();
    }

    /** The app started StartApp, so its ad (a toast here) shows: first from ThemeHelper, then as the failed interstitial's fallback. */
    @Test
    public void everyThirdCallShowsAnAdAlternatingThemeHelperAndInterstitial() {
        int[] shown = new int[6];
        boolean[] interstitial = new boolean[6];
        for (int i = 0; i < 6; i++) {
            shown[i] = rotate();
            interstitial[i] = AdBannerManager.interstitialAd != null;
        }
        // The totals rise only at the third and sixth calls (0, 0, 1, 1, 1, 2), so with the
        // counter starting at 1 an ad appears on every third call.
        assertArrayEquals(new int[] {0, 0, 1, 1, 1, 2}, shown);
        assertArrayEquals(new boolean[] {false, false, false, false, false, true}, interstitial);
        assertEquals("StartApp ad", ShadowToast.getTextOfLatestToast());

        // Disabled: ThemeHelper's ad every time, whatever the toggle says.
        AdConfig.adsEnabled = false;
        // The toggle is set and the interstitial cleared so that the next three calls show these
        // values have no effect once ads are disabled.
        AdRotator.showFacebookNext = true;
        AdBannerManager.interstitialAd = null;
        rotate();
        rotate();
        // The total goes from 2 to 3, which is one ad over these three calls, and no interstitial
        // is created.
        assertEquals(3, rotate());
        assertNull(AdBannerManager.interstitialAd);
    }

    @Test
    public void feedScreensFailedBannerGetsTheStartAppBannerInItsContainer() {
        // The intent needs a real feed id, so the first row's _id is read and the cursor closed
        // before the activity is built.
        Cursor feeds = ((ApplicationClassApp) app).getDownloadManager().getFeeds();
        feeds.moveToFirst();
        Intent intent = new Intent(app, FeedActivity.class)
                .putExtra("feed_id", feeds.getInt(feeds.getColumnIndex("_id"))).putExtra("feed_title", "Top");
        feeds.close();
        FeedActivity activity = Robolectric.buildActivity(FeedActivity.class, intent).setup().get();
        RelativeLayout container = (RelativeLayout) activity.findViewById(R.id.fbadViewContainer);
        // The banner container is only filled once the main looper has run the posted work.
        shadowOf(Looper.getMainLooper()).idle();
        // The failed AdView stays at index 0 and the StartApp Banner is added after it, making two
        // children.
        assertEquals(2, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertTrue(container.getChildAt(1) instanceof Banner);
    }
}
