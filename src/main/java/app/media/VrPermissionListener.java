/*
 * Serves a DisplayActivity in two roles. As an ActionListener, button 1 leaves Daydream VR when it
 * is active, and otherwise requests read access to external storage with request code 1. As a
 * MediaListener, a non-null handle is stored and marks media ready, and both panels are refreshed
 * and taken out of loading before the overlay is updated. A null handle marks media not ready and
 * shows loading on both panels.
 */
package app.media;

import com.google.vr.ndk.base.DaydreamApi;

import app.bravedor.render.ActionListener;
import compat.PermissionHelper;
import playback.MediaHandle;
import se.meltafen.vrtv.DisplayActivity;

public final class VrPermissionListener implements ActionListener, MediaListener {
    public final DisplayActivity activity;

    @Override
    public void onAction(final int which) {
        // Any other button does nothing.
        if (which == 1) {
            DisplayActivity activity = this.activity;
            DaydreamApi daydreamApi = activity.daydreamApi;
            // The exit path returns early and releases the Daydream API, so the permission request
            // happens only while daydreamApi is null.
            if (daydreamApi != null) {
                daydreamApi.exitFromVr(activity, 2, null);
                this.activity.daydreamApi.close();
                this.activity.daydreamApi = null;
                return;
            }

            PermissionHelper.requestPermissions(this.activity.context, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 1);
        }

    }

    @Override
    public void onMediaReady(final MediaHandle handle) {
        DisplayActivity activity;
        if (handle != null) {
            activity = this.activity;
            activity.mediaHandle = handle;
            activity.mediaReady = true;
            activity.primaryPanel.refresh();
            this.activity.primaryPanel.setLoading(false);
            this.activity.secondaryPanel.refresh();
            this.activity.secondaryPanel.setLoading(false);
            this.activity.updateOverlay();
        } else {
            activity = this.activity;
            // mediaHandle keeps its previous value; only the ready flag and the loading state
            // change.
            activity.mediaReady = false;
            activity.primaryPanel.setLoading(true);
            this.activity.secondaryPanel.setLoading(true);
        }

    }

    public VrPermissionListener(DisplayActivity activity) {
        this.activity = activity;
    }

}
