// Stand-in for Facebook Audience Network 4.99 (com.facebook.ads), whose AAR classes fail JVM verification
// under Robolectric (no stack-map frames). No ad server is reached, so the test devices the app names are not needed.
package com.facebook.ads;

public class AdSettings {

    public static void addTestDevice(String deviceHash) {
    }
}
