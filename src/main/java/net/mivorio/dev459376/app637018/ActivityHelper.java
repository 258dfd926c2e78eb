/*
 * Stand-in for the analytics service, which is not part of this build: screens report their
 * starts and stops here, and nothing is recorded.
 */
package net.mivorio.dev459376.app637018;

import android.app.Activity;

final class ActivityHelper {

    private ActivityHelper() {
    }

    static void onActivityStarted(Activity activity, String activityType) {
    }

    static void onActivityStopped(Activity activity) {
    }
}
