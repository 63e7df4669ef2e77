// Stand-in for the Google VR SDK written for this JVM host (the real SDK is a device runtime
// that can't be had here).
package com.google.vr.ndk.base;

import android.view.View;

/** Controls the overlay UI of a GvrLayout. Holds the settings button view of that overlay. */
public class GvrUiLayout {
    private final View settingsButton;

    GvrUiLayout(View settingsButton) {
        this.settingsButton = settingsButton;
    }

    /** Shows (VISIBLE) or hides (GONE) the settings button. */
    public void setSettingsButtonEnabled(boolean enabled) {
        settingsButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
}
