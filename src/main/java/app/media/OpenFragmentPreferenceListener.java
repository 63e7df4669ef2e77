/*
 * Click handler for one top-level settings entry: it opens a SettingsDetailFragment for the stored
 * key in fragment_container and adds it to the back stack, so Back returns to the list.
 */
package app.media;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.Preference;

import se.meltafen.vrtv.R;

public final class OpenFragmentPreferenceListener implements Preference.OnPreferenceClickListener {

    public final String prefKey;
    public final FragmentManager fragmentManager;

    public OpenFragmentPreferenceListener(String prefKey, FragmentManager fragmentManager) {
        super();
        this.prefKey = prefKey;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final Fragment fragment = new SettingsDetailFragment(0);
        final Bundle args = new Bundle();
        // SettingsDetailFragment.onCreate chooses its screen from this "pref" argument.
        args.putString("pref", prefKey);
        fragment.setArguments(args);
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        ft.addToBackStack(SettingsDetailFragment.class.getSimpleName());
        ft.commit();
        // Returning true marks the click as handled.
        return true;
    }

}
