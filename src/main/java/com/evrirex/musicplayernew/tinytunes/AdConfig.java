/*
 * Global mutable ad settings: the on/off switch, the interval and running counter that AdRotator
 * reads and changes, and the StartApp and Facebook ids.
 */
package com.evrirex.musicplayernew.tinytunes;

public class AdConfig {

    public static boolean adsEnabled = true;

    public static String testModeFlagA = "false";
    public static String testModeFlagB = "false";
    public static String emptyString = "";


    public static int adInterval = 3; //ad interval

    /**
     * Starts at 1, so with adInterval 3 the first ad comes on the third call.
     */
    public static int adCounter = 1;

    public static String startAppId = "YOUR_STARTAPP_ID";
    public static String startAppKey = "YOUR_STARTAPP_KEY";

    public static String facebookAppId = "YOUR_FACEBOOK_APP_ID";
    public static String facebookBannerPlacementId = "YOUR_FACEBOOK_BANNER_PLACEMENT_ID";
    public static String facebookInterstitialPlacementId = "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID";
    public static String facebookNativePlacementId =
            "YOUR_FACEBOOK_NATIVE_PLACEMENT_ID";

}
