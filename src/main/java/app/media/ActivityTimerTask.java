/*
 * Timer task that starts playback when it fires, with the target and behaviour chosen by an action
 * code. Codes 0 and 1 call playMedia on the DisplayActivity's renderer, and any other code treats
 * the target as a VideoRenderer. Code 1 also turns frameTime from a start timestamp into an
 * elapsed time.
 */
package app.media;

import android.os.SystemClock;

import java.util.TimerTask;

import app.bravedor.render.VideoRenderer;
import se.meltafen.vrtv.DisplayActivity;

public final class ActivityTimerTask extends TimerTask {
    public final int action;
    /**
     * Typed as Object because the default branch casts it to VideoRenderer rather than
     * DisplayActivity; a code that does not match the target throws ClassCastException in run.
     */
    public final Object activity;

    @Override
    public final void run() {
        switch(action) {
            case 0:
                ((DisplayActivity)activity).renderer.playMedia();
                break;
            case 1:
                DisplayActivity displayActivity = (DisplayActivity)activity;
                displayActivity.renderer.playMedia();
                // frameTime must hold an elapsedRealtime reading before this runs; for example,
                // set at 1000 ms and fired at 1250 ms, it becomes 250.
                displayActivity.frameTime = SystemClock.elapsedRealtime() - displayActivity.frameTime;
                break;
            default:
                ((VideoRenderer)activity).playMedia();
        }

    }

    public ActivityTimerTask(int action, Object activity) {
        this.action = action;
        this.activity = activity;
    }

    /**
     * Always builds an action-1 task.
     */
    public ActivityTimerTask(DisplayActivity activity, long delay) {
        this.action = 1;
        this.activity = activity;
    }

}
