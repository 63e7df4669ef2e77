package se.meltafen.vrtv;

import android.app.Activity;
import android.os.Bundle;

import app.media.SettingsFragment;

/** Hosts the settings list; each sub-screen replaces it on the back stack. */
public class SettingsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().add(R.id.fragment_container, new SettingsFragment()).commit();
	}
}
