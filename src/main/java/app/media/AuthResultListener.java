/*
 * Handles the answer to the authentication prompt raised by DialogCallbacks. Button 1 either
 * leaves Daydream VR or, when no Daydream API is held, opens AuthActivity for the current item's
 * uri with request code 4. Any other button stops the player.
 */
package app.media;

import android.content.Intent;

import com.google.vr.ndk.base.DaydreamApi;

import app.bravedor.render.ActionListener;
import se.meltafen.vrtv.AuthActivity;
import se.meltafen.vrtv.DisplayActivity;

public final class AuthResultListener implements ActionListener {
    public final DialogCallbacks parent;

    @Override
    public final void onAction(int which) {
        DisplayActivity activity = this.parent.activity;
        // While Daydream is active the method returns after leaving VR and dropping the API
        // handle, so AuthActivity starts only on a call made while daydreamApi is null.
        if (which == 1) {
            DaydreamApi daydreamApi = activity.daydreamApi;
            if (daydreamApi != null) {
                daydreamApi.exitFromVr(activity, 3, null);
                activity.daydreamApi.close();
                activity.daydreamApi = null;
                return;
            }

            activity.startActivityForResult((new Intent(activity.context,
                    AuthActivity.class)).putExtra("path",
                    activity.mediaPlayer.currentItem.uri), 4);
        } else {
            activity.mediaPlayer.stop();
        }

    }

    public AuthResultListener(DialogCallbacks parent) {
        this.parent = parent;
    }

}
