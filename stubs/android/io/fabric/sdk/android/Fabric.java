// Stand-in for the crash-reporting service's entry point, which no registry here serves:
// with() starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Returns nothing and accepts any objects, whereas the real with() takes kits and returns the
     * Fabric instance.
     */
    public static void with(Context context, Object... kits) {
    }
}
