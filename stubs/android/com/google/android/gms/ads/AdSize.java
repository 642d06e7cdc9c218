// Stand-in for the ad service's banner sizes (com.google.android.gms.ads): the two the app names.
package com.google.android.gms.ads;

public class AdSize {

    /**
     * These sizes carry no width or height, whereas the real BANNER is 320x50 dp.
     */
    public static final AdSize BANNER = new AdSize();
    public static final AdSize SMART_BANNER = new AdSize();
}
