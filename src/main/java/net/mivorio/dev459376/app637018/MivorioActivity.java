package net.mivorio.dev459376.app637018;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every screen: sets the content view and the toolbar, hands the toolbar colours to the
 * subclass, shows Up when a parent screen is reachable and reports the screen to analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether one of an activity's parent classes is an activity of this app. An instance is
     * shared by all instances of one activity class, and keeps its answer per tag.
     */
    public static class ParentChecker {

        private final Map<String, Boolean> answers = new HashMap<>();

        public boolean isReachable(MivorioActivity activity, String tag) {
            Boolean reachable = answers.get(tag);
            if (reachable == null) {
                reachable = false;
                PackageManager packageManager = activity.getPackageManager();
                for (String name : activity.getParentClassNamesArray()) {
                    try {
                        packageManager.getActivityInfo(
                                new ComponentName(activity, activity.getPackageName() + "." + name), 0);
                        reachable = true;
                        break;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not an activity of this app
                    }
                }
                answers.put(tag, reachable);
            }
            return reachable;
        }
    }

    /**
     * Toolbar colours picked from a screen's header image are not part of this app, so every
     * screen takes its toolbar colours from its theme.
     */
    protected static boolean isAutomaticBackgroundColorEnabled(Context context) {
        return false;
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /**
     * A detail screen goes Up by closing itself, back to the list that opened it; any other screen
     * goes Up to the home list.
     */
    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Whether the screen colours its window itself; this base colours no window.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A screen opened with a ThemeResourceId extra takes that theme.
        int themeId = getIntent().getIntExtra("ThemeResourceId", 0);
        if (themeId != 0) {
            setTheme(themeId);
        }
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        if (isToolbarEnabled() && !isAutomaticBackgroundColorEnabled(this)) {
            onToolbarColorsFromTheme();
        }
    }

    protected void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    protected void setToolbarTitle(String title) {
        setTitle(title);
    }

    protected boolean usingToolbarColorsFromTheme() {
        return !isAutomaticBackgroundColorEnabled(this);
    }

    /**
     * Takes the toolbar colours from the theme: colorPrimary as background, and the text colour of
     * the toolbar_theme as foreground.
     */
    protected void onToolbarColorsFromTheme() {
        int background = ResourceUtils.getColorAttr(this, R.attr.colorPrimary);
        int toolbarTheme = ResourceUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        int foreground = ResourceUtils.toColor(ResourceUtils.getThemeValue(this, toolbarTheme));
        onToolbarColorsReady(background, foreground);
    }

    protected void onToolbarColorsReady(int background, int foreground) {
        onToolbarSwatchReady(background, foreground);
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Ends a subclass's onCreateOptionsMenu; the menu is shown only when show is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (!isDetailActivity()) {
                Intent home = new Intent(this, HomeActivity.class);
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(home);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHelper.onActivityStarted(this, getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityHelper.onActivityStopped(this);
    }
}
