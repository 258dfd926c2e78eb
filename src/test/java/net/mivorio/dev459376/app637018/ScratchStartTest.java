package net.mivorio.dev459376.app637018;

import android.content.Context;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchStartTest {
    @Test
    public void t() {
        Context c = RuntimeEnvironment.getApplication();
        System.err.println("A");
        for (int i = 0; i < 2; i++) {
            Intent in = IntentLauncher.createIntent(c, R.array.activity_000_classes, i);
            System.err.println("theme " + ResourceUtils.getThemeId(c, in) + " " + in);
        }
        System.err.println("B");
        System.err.println("C");
        Context w = new android.view.ContextThemeWrapper(c, R.style.AppTheme);
        System.err.println("tt " + ResourceUtils.getResourceIdAttr(w, R.attr.toolbar_theme));
        System.err.println("D " + ResourceUtils.getThemeValue(w, ResourceUtils.getResourceIdAttr(w, R.attr.toolbar_theme)));
        System.err.println("E " + ResourceUtils.getThemeValue(w, 0));
        android.view.LayoutInflater.from(w).inflate(R.layout.list_title_01, null);
        System.err.println("F");
        android.view.LayoutInflater.from(w).inflate(R.layout.home_activity, null);
        System.err.println("G");
        HomeActivity h = org.robolectric.Robolectric.buildActivity(HomeActivity.class).create().get();
        System.err.println("H");
        org.robolectric.Robolectric.buildActivity(HomeActivity.class).setup().get();
        System.err.println("I");
    }
}
