package app.tasks;

import app.diskcache.CacheExecutor;
import app.media.ShakeDetector;
import app.media.VideoPlayer;
import se.meltafen.vrtv.DisplayActivity;

/** Runs one of several small jobs, chosen by {@code kind}, like app.task.DispatchTask. */
public final class FlushTask implements Runnable {
    /**
     * Selects the job in run(): 1 rewrites a disk cache's journal, 13 ticks the Android player's
     * progress, 15 recentres the VR player's view after a shake.
     */
    public final int kind;
    public final Object target;

    public FlushTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                // The journal has grown by more than 1000 lines since it was last written, so it is
                // written anew with one line per entry.
                ((CacheExecutor) target).cache.rebuildJournal();
                break;
            case 13: {
                // Progress ticker of the Android player: reports the position and comes back in
                // 200 ms while the media plays; play() starts it again after a pause. A second
                // play() while it runs leaves one ticker.
                VideoPlayer player = (VideoPlayer) target;
                if (player.isPlaying()) {
                    if (player.listener != null) {
                        player.listener.onProgressUpdate(player.getCurrentPosition());
                    }
                    player.handler.removeCallbacks(this);
                    player.handler.postDelayed(this, 200);
                }
                break;
            }
            case 15: {
                // A shake seen by the VR player's detector: the current head orientation becomes
                // straight ahead, unless the detector has been stopped since.
                DisplayActivity activity = ((ShakeDetector) target).activity;
                if (activity != null) {
                    activity.renderContext.recenter();
                }
                break;
            }
            default:
                break;
        }
    }
}
