package net.mivorio.dev459376.app637018;

import android.content.Context;

/**
 * Names a feed screen by its entry in the home list (R.array.activity_000_classes and _titles).
 */
public final class FeedHelper {

    private FeedHelper() {
    }

    /**
     * Position of the context's class in R.array.activity_000_classes, or -1 when it is not
     * listed there.
     */
    public static int getFeedId(Context context) {
        String name = context.getClass().getName();
        String prefix = context.getPackageName() + ".";
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if (name.equals(prefix + classes[i]))
                return i;
        }
        return -1;
    }

    /**
     * The home list's title of the entry feedId, or the app's name for an unknown id.
     */
    public static String getFeedTitle(Context context, int feedId) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (feedId >= 0 && feedId < titles.length)
            return titles[feedId];
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
