/*
 * An activity that hosts PodcastPreferencesFragment under an app toolbar with an Up button, plus a
 * static helper that reads the default play mode from the default shared preferences, where the
 * fragment's list preference stores it.
 */
package net.mivorio.dev459376.app637018;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	/**
	 * Falls back to STREAM when nothing is stored; a stored value must be a PlayMode constant
	 * name, or valueOf throws IllegalArgumentException.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {
    	PlayMode playMode = PlayMode.STREAM;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	if (prefs != null) {
    		playMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
    	}
	    return playMode;
	}
	
    protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
        // Replacing the container's fragment on each onCreate keeps a single fragment instance.
        getSupportFragmentManager().beginTransaction()
			.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
			.commit();
        
    	toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
    	}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.show();
			// The Up arrow arrives as android.R.id.home, which onOptionsItemSelected answers by
			// finishing this activity.
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
        super.onStop();
        ActivityHelper.onActivityStopped(this); 
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // finish returns to whatever activity started this one, rather than to a declared
                // parent.
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }
	
}
