/*
 * Stand-in for the ad service, which is not part of this build: no ad is shown, and an
 * interstitial goes straight on to what was to follow it.
 */
package net.mivorio.dev459376.app637018;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {

    private AdHelper() {
    }

    static void setupBanner(Activity activity, LinearLayout adLayout) {
    }

    static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.launch();
    }

    static void resetInterstitial() {
    }
}
