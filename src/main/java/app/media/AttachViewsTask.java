/*
 * Deferred view attach that VlcPlayer.setSurfaces posts to the main looper; it does nothing if
 * release has already set the player's mediaPlayer to null.
 */
package app.media;

import org.videolan.libvlc.interfaces.IVLCVout;

public final class AttachViewsTask implements Runnable {

    public final VlcPlayer player;
    public final IVLCVout vout;

    public AttachViewsTask(VlcPlayer player, IVLCVout vout) {
        this.player = player;
        this.vout = vout;
    }

    @Override
    public final void run() {
        if (player.mediaPlayer != null) {
            vout.attachViews(player);
        }
    }
}
