package net.mivorio.dev459376.app637018;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Builds and starts the intents of list entries.
 */
final class IntentLauncher {

    private IntentLauncher() {
    }

    /**
     * The intent for one entry of a string array of activity class names, each relative to the
     * package.
     */
    static Intent createIntent(Context context, int classesResId, int position) {
        String[] classes = context.getResources().getStringArray(classesResId);
        return new Intent().setClassName(context, context.getPackageName() + "." + classes[position]);
    }

    static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
