// Stand-in for Facebook Audience Network 4.99 (com.facebook.ads), whose AAR classes fail JVM verification
// under Robolectric (no stack-map frames). No ad server is reached: the ad objects the app creates.
package com.facebook.ads;

public interface Ad {
}
