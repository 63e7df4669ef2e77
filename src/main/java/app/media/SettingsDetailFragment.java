/*
 * Loads one preference screen from XML, chosen by the "pref" argument, then adjusts it: the
 * general screen shows the Wi-Fi IP, the general and controls screens disable some entries when
 * the flavor string is not "pro", and the debug screen shows the GL version. An unmatched key
 * leaves the screen empty.
 */
package app.media;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.format.Formatter;

import app.bravedor.render.GlUtils;
import se.meltafen.vrtv.KeyMappingPreference;
import se.meltafen.vrtv.R;

/**
 * Fragment which shows one nested preference screen, chosen by the "pref" argument.
 */
public class SettingsDetailFragment extends PreferenceFragment {

    public SettingsDetailFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The argument must be present, because a switch on a null String throws
        // NullPointerException.
        String pref = getArguments().getString("pref");

        switch (pref) {
            case "pref_general_nested_key":
                addPreferencesFromResource(R.xml.pref_general);
                WifiManager wm = (WifiManager) super.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                EditTextPreference prefip = (EditTextPreference) findPreference("pref_IP");
                prefip.setSummary("My IP: " + ip);
                if (!"pro".equals(getString(R.string.flavor))) {
                    CheckBoxPreference pref1 = (CheckBoxPreference) findPreference("pref_startinvr");
                    pref1.setEnabled(false);
                }
                break;
            case "pref_vrdisplay_nested_key":
                addPreferencesFromResource(R.xml.pref_vrdisplay);
                break;
            case "pref_headset_nested_key":
                addPreferencesFromResource(R.xml.pref_headset);
                break;
            case "pref_controls_nested_key":
                addPreferencesFromResource(R.xml.pref_controls);

                // Disable interface controls if it's not Pro
                if (!"pro".equals(getString(R.string.flavor))) {
                    KeyMappingPreference pref1 = (KeyMappingPreference) findPreference("pref_control_open_filebrowser");
                    pref1.setEnabled(false);
                    pref1 = (KeyMappingPreference) findPreference("pref_control_next");
                    pref1.setEnabled(false);
                    pref1 = (KeyMappingPreference) findPreference("pref_control_previous");
                    pref1.setEnabled(false);
                }
                break;
            case "pref_debug_nested_key": {
                addPreferencesFromResource(R.xml.pref_debug);

                // Display GL version information
                Preference pref2 = findPreference("pref_gl_version_override");
                int glVersion = GlUtils.getGlVersion(super.getActivity());
                // The major version is in the high 16 bits and the minor in the low 16; for
                // example, 0x00030002 reads "OpenGL ES 3.2".
                int glMajor = (glVersion & 0xffff0000) >> 16;
                int glMinor = glVersion & 0x0000ffff;
                pref2.setSummary("Device reports: OpenGL ES " + glMajor + "." + glMinor);
                break;
            }
        }
    }

    /**
     * Behaves like the no-argument constructor; the int is not stored.
     */
    public SettingsDetailFragment(int i) {}
}
