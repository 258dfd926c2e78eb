/*
 * Robolectric tests of the home screen's two-entry list, and of the Up button on the home screen,
 * the podcast list and the episode screen. The second test passes true to
 * AppDriver.bindRealServices, and tearDown passes false after every test so that setting does not
 * carry into the next test.
 */
package net.mivorio.dev459376.app637018;

import static net.mivorio.dev459376.app637018.AppDriver.bindRealServices;
import static net.mivorio.dev459376.app637018.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @After
    public void tearDown() {
        bindRealServices(false);
    }

    @Test
    public void homeListShowsBothEntriesAndATapOpensEach() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler);
        // Exactly two rows are expected, one per entry. Their titles and target screens are
        // checked in the same order by the loop below.
        assertEquals(2, list.getChildCount());

        String[] titles = {"Podcast", "News"};
        Class<?>[] screens = {Podcast25134.class, Rss79380.class};
        for (int i = 0; i < 2; i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.itemTitle);
            assertEquals(titles[i], title.getText().toString());
            list.getChildAt(i).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the activity started by its own click.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void upGoesHomeFromAListAndBackFromADetailScreen() {
        bindRealServices(true);
        Podcast25134 podcast = Robolectric.buildActivity(Podcast25134.class).setup().get();
        idle();
        ActionBar actionBar = podcast.getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // On the list screen, Up starts HomeActivity explicitly and finishes the list.
        assertTrue(podcast.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(), shadowOf(podcast).getNextStartedActivity().getComponent().getClassName());
        assertTrue(podcast.isFinishing());

        Activity episode = Robolectric.buildActivity(Podcast25134_Episode.class).setup().get();
        idle();
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // On the episode screen, Up starts nothing and only finishes, so whatever screen lies
        // below it is shown again.
        assertNull(shadowOf(episode).getNextStartedActivity());
        assertTrue(episode.isFinishing());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home has no Up flag. Selecting the home item there returns without finishing the
        // activity.
        assertEquals(0, home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertFalse(home.isFinishing());
    }
}
