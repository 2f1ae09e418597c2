// Stand-in for Facebook Audience Network 4.99 (com.facebook.ads), whose AAR classes fail JVM verification
// under Robolectric (no stack-map frames). No ad server is reached: the error a failed load reports.
package com.facebook.ads;

public class AdError {

    public static final AdError NETWORK_ERROR = new AdError();
}
