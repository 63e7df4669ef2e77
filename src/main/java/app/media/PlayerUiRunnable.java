/*
 * A Runnable whose action code picks one UI step on a RegularPlayerActivity: 0 resumes playback, 1
 * enters sticky immersive mode, 2 slides the controls in, 3 hides them, 4 hides the top bar, and
 * any other value hides the bottom bar. It changes views, so it has to run on the UI thread.
 */
package app.media;

import android.view.View;

import se.meltafen.vrtv.R;
import se.meltafen.vrtv.RegularPlayerActivity;

public final class PlayerUiRunnable implements Runnable {
    public final int action;
    public final RegularPlayerActivity activity;

    public PlayerUiRunnable(RegularPlayerActivity activity, int action) {
        super();
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                if (activity.player != null) {
                    activity.player.play();
                    // A saved position above 0 is applied once, then reset to 0 so a later resume
                    // does not seek again.
                    if(activity.playbackState.lastPos > 0) {
                        activity.player.seekTo(activity.playbackState.lastPos);
                        activity.playbackState.lastPos =0;
                    }
                    activity.playPauseButton.setImageResource(R.drawable.ic_pause_circle_white_64dp);
                }
                break;
            case 1:
                // Hides the status and navigation bars; the layout flags make content lay out as
                // if they were hidden, so the view does not jump when they reappear.
                activity.rootContainer.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                break;
            case 2:
                activity.controlsContainer.setVisibility(View.VISIBLE);
                // Slides the controls back to their resting position over 200 ms. Clearing the
                // listener stops a listener left by an earlier animation on this view from running
                // when this one ends.
                activity.controlsContainer.animate()
                        .translationY(0)
                        .setDuration(200)
                        .setListener(null);
                break;
            case 3:
                activity.hideControls();
                break;
            case 4:
                // Hides the bar at once, with no animation: transparent, shifted up by its own
                // height, and GONE so it takes no space.
                activity.topBar.setAlpha(0);
                activity.topBar.setTranslationY(-activity.topBar.getHeight());
                activity.topBar.setVisibility(View.GONE);
                break;
            default:
                activity.bottomBar.setAlpha(0);
                activity.bottomBar.setTranslationY(-activity.bottomBar.getHeight());
                activity.bottomBar.setVisibility(View.GONE);
                break;
        }
    }
}
