// Stand-in for Facebook Audience Network 4.99 (com.facebook.ads), whose AAR classes fail JVM verification
// under Robolectric (no stack-map frames). No ad server is reached: the banner size (width -1 = full width, height in dp).
package com.facebook.ads;

public class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize(-1, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
