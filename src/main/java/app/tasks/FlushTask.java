package app.tasks;

import app.media.VideoPlayer;

/** Runs one of several small jobs, chosen by {@code kind}. */
public final class FlushTask implements Runnable {
    public final int kind;
    public final Object target;

    public FlushTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 13: {
                // Progress ticker of the Android player: reports the position and comes back in
                // 200 ms while the media plays; play() starts it again after a pause.
                VideoPlayer player = (VideoPlayer) target;
                if (player.isPlaying()) {
                    if (player.listener != null) {
                        player.listener.onProgressUpdate(player.getCurrentPosition());
                    }
                    player.handler.postDelayed(this, 200);
                }
                break;
            }
        }
    }
}
