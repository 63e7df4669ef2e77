/*
 * Robolectric tests for SettingsActivity's list of nested screens. Each test opens a screen by
 * calling the entry's preference click listener directly, then finds the fragment in
 * fragment_container. Back pops the fragment manager's back stack. shown runs pending fragment
 * transactions first, so a fragment that was just committed is already attached when it is looked
 * up.
 */
package se.meltafen.vrtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.media.SettingsDetailFragment;
import app.media.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * The five entries of the list. The first test pairs each with the key at the same index of
	 * firstKeys.
	 */
	private static final String[] SUB_SCREENS = { "pref_general_nested_key", "pref_vrdisplay_nested_key",
			"pref_headset_nested_key", "pref_controls_nested_key", "pref_debug_nested_key" };

	private static Fragment shown(SettingsActivity activity) {
		// Fragment commits are asynchronous; without this, findFragmentById could return the
		// previous fragment.
		activity.getFragmentManager().executePendingTransactions();
		return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static PreferenceFragment open(SettingsActivity activity, String key) {
		PreferenceFragment list = (PreferenceFragment) shown(activity);
		// Calls the entry's listener rather than clicking its list row, then returns whatever
		// fragment shows afterwards.
		list.findPreference(key).getOnPreferenceClickListener().onPreferenceClick(list.findPreference(key));
		return (PreferenceFragment) shown(activity);
	}

	@Test
	public void eachEntryOpensItsScreenAndBackReturnsToTheList() {
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		// The key of one preference expected on each screen, in the order of SUB_SCREENS.
		String[] firstKeys = { "pref_IP", "pref_showEnv2", "pref_hideBackButton", "pref_control_next",
				"pref_gl_version_override" };
		for (int i = 0; i < SUB_SCREENS.length; i++) {
			PreferenceFragment detail = open(activity, SUB_SCREENS[i]);
			assertTrue(detail instanceof SettingsDetailFragment);
			assertTrue(SUB_SCREENS[i], detail.findPreference(firstKeys[i]) != null);
			// Popping returns to the list before the next screen opens, so each detail is pushed
			// onto an otherwise empty back stack.
			back(activity);
			assertTrue(shown(activity) instanceof SettingsFragment);
		}
		// Once every screen is popped, the back stack is empty and popping returns false.
		assertFalse(back(activity));
	}

	/** Back as the framework's Activity handles it (Robolectric's shadow only finishes). */
	private static boolean back(SettingsActivity activity) {
		return activity.getFragmentManager().popBackStackImmediate();
	}

	@Test
	public void generalScreenShowsTheAddressAndLocksProPreferences() {
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		PreferenceFragment general = open(activity, "pref_general_nested_key");
		assertTrue(general.findPreference("pref_IP").getSummary().toString().startsWith("My IP: "));
		// Pro-only preferences are shown but disabled, both on the general screen and on the
		// controls screen.
		assertFalse(general.findPreference("pref_startinvr").isEnabled());
		back(activity);
		PreferenceFragment controls = open(activity, "pref_controls_nested_key");
		assertFalse(controls.findPreference("pref_control_next").isEnabled());
		assertFalse(controls.findPreference("pref_control_previous").isEnabled());
		assertFalse(controls.findPreference("pref_control_open_filebrowser").isEnabled());
	}

	@Test
	public void debugScreenShowsTheGlVersion() {
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		ConfigurationInfo info = new ConfigurationInfo();
		// reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower,
		// so 0x30001 is 3.1.
		info.reqGlEsVersion = 0x30001;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
		PreferenceFragment debug = open(activity, "pref_debug_nested_key");
		assertEquals("Device reports: OpenGL ES 3.1", debug.findPreference("pref_gl_version_override").getSummary());
	}
}
