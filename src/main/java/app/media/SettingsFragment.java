/*
 * Shows the top-level settings list and gives each of its five nested entries an
 * OpenFragmentPreferenceListener that opens the matching detail screen. The key string for each
 * entry must match both the nested_preferences XML and a case in SettingsDetailFragment. A key
 * missing from the XML makes findPreference return null and the listener setup throw.
 */
package app.media;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import se.meltafen.vrtv.R;

/**
 * A PreferenceFragment which shows a list of Preference.
 * When touch a Preference, it will open a detail fragment.
 */
public class SettingsFragment extends PreferenceFragment {

    public SettingsFragment() {}

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML must be loaded before any findPreference call, or every lookup returns null.
        addPreferencesFromResource(R.xml.nested_preferences);

        // get the nested preferences
        final Preference nestedPref = findPreference("pref_general_nested_key");
        // The key is passed again so the detail fragment opens the same nested screen.
        nestedPref.setOnPreferenceClickListener(new OpenFragmentPreferenceListener("pref_general_nested_key", getFragmentManager()));
        final Preference nestedPref1 = findPreference("pref_vrdisplay_nested_key");
        nestedPref1.setOnPreferenceClickListener(new OpenFragmentPreferenceListener("pref_vrdisplay_nested_key", getFragmentManager()));
        final Preference nestedPref2 = findPreference("pref_headset_nested_key");
        nestedPref2.setOnPreferenceClickListener(new OpenFragmentPreferenceListener("pref_headset_nested_key", getFragmentManager()));
        final Preference nestedPref3 = findPreference("pref_controls_nested_key");
        nestedPref3.setOnPreferenceClickListener(new OpenFragmentPreferenceListener("pref_controls_nested_key", getFragmentManager()));
        final Preference nestedPref4 = findPreference("pref_debug_nested_key");
        nestedPref4.setOnPreferenceClickListener(new OpenFragmentPreferenceListener("pref_debug_nested_key", getFragmentManager()));
    }

    /**
     * Behaves like the no-argument constructor; the int is not stored.
     */
    public SettingsFragment(int i) {}
}
