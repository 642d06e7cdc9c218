// Stand-in for the ad service's banner view (com.google.android.gms.ads), which no registry here
// serves: an empty View with only the members the app calls. It loads and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    /**
     * Ignores the size, whereas the real AdView throws IllegalStateException when a size is set a
     * second time.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }
}
