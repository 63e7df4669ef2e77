/*
 * Lazily builds one shared KeyMap from the default shared preferences. The first call to
 * instance() copies every Integer preference whose key starts with KeyMap.PREFIX into its
 * mappings. Later calls return that same map and don't read the preferences again.
 */
package app.media;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

import base.KeyMap;
import se.meltafen.vrtv.VRTVApplication;

/** The key mappings of the app, read once from the saved pref_control_* values. */
public final class KeyMappings {
	private static KeyMap instance;

	public static synchronized KeyMap instance() {
		if (instance == null) {
			instance = new KeyMap();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VRTVApplication.context);
			// Keys without the prefix and values that aren't Integers are skipped, so the cast
			// below cannot fail.
			for (Map.Entry<String, ?> entry : preferences.getAll().entrySet())
				if (entry.getKey().startsWith(KeyMap.PREFIX) && entry.getValue() instanceof Integer)
					instance.mappings.put(entry.getKey(), (Integer) entry.getValue());
		}
		return instance;
	}
}
