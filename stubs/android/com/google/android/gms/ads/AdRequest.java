// Stand-in for the ad service's request (com.google.android.gms.ads): built and handed to AdView,
// which does nothing with it.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            // The request carries nothing, whereas the real builder also takes keywords and test
            // devices.
            return new AdRequest();
        }
    }
}
