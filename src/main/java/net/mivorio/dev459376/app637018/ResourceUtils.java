package net.mivorio.dev459376.app637018;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads theme attributes and resources.
 */
final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * Whether each row needs a footer binding of its own. The footer binding is never attached to
     * a parent, so one instance serves every row.
     */
    static boolean needsPerItemBinding() {
        return false;
    }

    /**
     * The theme the intent's activity runs with: its ThemeResourceId extra, else the theme the
     * manifest gives it (or the application's), else 0.
     */
    static int getThemeId(Context context, Intent intent) {
        int themeId = intent.getIntExtra("ThemeResourceId", 0);
        if (themeId == 0 && intent.getComponent() != null) {
            try {
                themeId = context.getPackageManager().getActivityInfo(intent.getComponent(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                themeId = 0;
            }
        }
        return themeId;
    }

    /**
     * The resource an attribute of the context's theme refers to, or 0.
     */
    static int getResourceIdAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * An android.resource URI for a resource, as image loaders take it.
     */
    static String getResourceUri(Context context, int resId) {
        Resources res = context.getResources();
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + res.getResourcePackageName(resId)
                + "/" + res.getResourceTypeName(resId) + "/" + res.getResourceEntryName(resId);
    }

    /**
     * The string an attribute of the context's theme holds, or null.
     */
    static String getStringAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            CharSequence string = value.coerceToString();
            return string != null ? string.toString() : null;
        }
        return null;
    }

    static int getColorAttr(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /**
     * 1 when the given theme is light (it wants dark text), 0 when it is dark.
     */
    static int getThemeValue(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[]{R.attr.isLightTheme});
        boolean light = array.getBoolean(0, true);
        array.recycle();
        return light ? 1 : 0;
    }

    /**
     * The text colour for a getThemeValue result: near-black on a light theme, near-white on a dark
     * one.
     */
    static int toColor(int themeValue) {
        return themeValue == 1 ? 0xDF000000 : 0xDFFFFFFF;
    }
}
