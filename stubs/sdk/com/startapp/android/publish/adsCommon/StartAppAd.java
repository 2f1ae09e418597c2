// Stand-in for StartApp's full-screen ad (com.startapp.android.publish.adsCommon.StartAppAd). No ad
// server is reached: after StartAppSDK.init, showAd shows a plain labelled placeholder as a toast.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class StartAppAd {

    public static void showAd(Context context) {
        if (StartAppSDK.appId == null) {
            Log.w("StartAppAd", "showAd called before StartAppSDK.init");
            return;
        }
        Toast.makeText(context, "StartApp ad", Toast.LENGTH_LONG).show();
    }
}
