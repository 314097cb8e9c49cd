// Stand-in for the ad service: it shows no ad, and the screens' ad container stays empty.
package com.mivorio.dev763603.app856348;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    static void loadAd(Activity activity, LinearLayout container) {
    }

    static void reset() {
    }
}
