// Stand-in for StartApp's SDK entry point (com.startapp.android.publish.adsCommon.StartAppSDK), whose
// SDK no registry serves. init records the app id it registers; StartAppAd shows nothing before it.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {

    static String appId;

    public static void init(Context context, String devId, String applicationId) {
        appId = applicationId;
    }
}
