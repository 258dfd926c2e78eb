/*
 * A preference fragment that inflates the podcast preference screen and shows the chosen entry of
 * each list preference as its summary, refreshing that summary on changes while the fragment is
 * resumed.
 */
package net.mivorio.dev459376.app637018;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		if (getPreferenceManager() == null) {
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		}

		// Inflating into the current screen and setting the result builds the preference tree from
		// the resource.
		PreferenceScreen preferenceScreen = getPreferenceManager().inflateFromResource(getPreferenceManager().getContext(), R.xml.podcast_preferences, getPreferenceScreen());
		setPreferenceScreen(preferenceScreen);

		// The key must match the one getDefaultPlayMode reads, so both sides use the same stored
		// value.
		playModePreference = (ListPreference) getPreferenceManager()
				.findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			// The listener is registered only between onResume and onPause, so changes are handled
			// only while the fragment is visible.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The summary is set again on every resume because changes made while paused were not
		// heard.
		playModePreference.setSummary(playModePreference.getEntry().toString());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// findPreference returns null for keys not on this screen, and instanceof is false for
		// null, so such keys are skipped.
		Preference pref = findPreference(key);

		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}

	}

}
