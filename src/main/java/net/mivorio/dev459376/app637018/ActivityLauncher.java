package net.mivorio.dev459376.app637018;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity once an interstitial ad is done with.
 */
final class ActivityLauncher {

    private final Activity activity;
    private final Intent intent;

    ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    void launch() {
        IntentLauncher.launch(activity, intent);
    }
}
