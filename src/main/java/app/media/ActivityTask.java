/*
 * Runs one of several UI actions on a DisplayActivity, chosen by an integer code fixed at
 * construction, so one Runnable class can be posted for each. Code 0 loads media, and 1 hands the
 * current intent to MainActivity and closes this activity. Code 2 applies the activity's
 * vrModeEnabled flag to the overlay and the stereo view, and any other code clears the player's
 * track selection with -1.
 */
package app.media;

import android.content.Intent;
import android.view.View;

import com.google.vr.sdk.base.GvrView;

import app.bravedor.render.PlaybackController;
import se.meltafen.vrtv.DisplayActivity;
import se.meltafen.vrtv.MainActivity;

public final class ActivityTask implements Runnable {
    /**
     * Selects the branch in run; codes above 3 reach the default branch, which does the same as
     * code 3.
     */
    public final int action;
    public final DisplayActivity activity;

    @Override
    public final void run() {
        switch(action) {
            case 0:
                this.activity.loadMedia();
                break;
            case 1:
                // Copies the current intent so its extras carry over to MainActivity. This activity then
                // finishes itself.
                this.activity.startActivity(
                        (new Intent(this.activity.getIntent()))
                                .setClass(this.activity, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                this.activity.finish();
                break;
            case 2:
                GvrView view = this.activity.glView;
                // The overlay is shown only outside VR mode: vrModeEnabled true hides it, false
                // shows it.
                this.activity.overlayView.setVisibility(this.activity.vrModeEnabled ? View.INVISIBLE : View.VISIBLE);
                // Stereo mode is left alone when there is no view or the shared destroyed flag is
                // set, so the change is never pushed to a torn-down view.
                if (view != null && !DisplayActivity.destroyed.get()) {
                    try {
                        view.setStereoModeEnabled(this.activity.vrModeEnabled);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 3:
                PlaybackController player = this.activity.mediaPlayer;
                // With no player there is no track selection to reset.
                if (player != null) {
                    player.selectTrack(-1);
                }
                break;
            default:
                player = this.activity.mediaPlayer;
                if (player != null) {
                    player.selectTrack(-1);
                }
        }

    }

    public ActivityTask(DisplayActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

}
