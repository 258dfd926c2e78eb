package net.mivorio.dev459376.app637018;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void a() {
		if (this.a_4 == null) {
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		}

		PreferenceScreen preferenceScreen = this.a_4.a(d_3, this.a_4.b);
		android.support.v7.preference.c preferenceManager = this.a_4;
		boolean result = preferenceScreen != preferenceManager.b;
		if (result) {
			if (preferenceManager.b != null) {
				preferenceManager.b.l();
			}
			preferenceManager.b = preferenceScreen;
		}
		if (result && preferenceScreen != null) {
			b = true;
			if (c_3 && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}

		playModePreference = (ListPreference) this.a_4
				.b.b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences prefs = android.support.v7.preference.c.a(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		playModePreference.a((CharSequence) playModePreference.f().toString());

		SharedPreferences prefs = android.support.v7.preference.c.a(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		Preference pref = a(key);

		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}

	}

}
