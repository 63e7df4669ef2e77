package app.bravedor.render;

import android.app.Activity;
import android.net.Uri;
import android.view.Surface;

import app.media.MediaItem;
import app.media.PlayerControl;
import app.media.VideoPlayer;
import app.media.VideoPlayerListener;
import playback.MediaHandle;

/**
 * Plays currentItem on one PlayerControl at a time. It tells the renderer (media.MediaListener)
 * when the media is released, ready again and moving on, and the listener (app.media.MediaListener)
 * a MediaHandle once the media is ready and null once it is released.
 */
public final class PlaybackController implements VideoPlayerListener {
    public final media.MediaListener renderer;
    public final app.media.MediaListener listener;
    public MediaItem currentItem;
    public PlayerControl playerControl;
    /** The handle of the media in playerControl, null until it is ready. */
    public MediaHandle handle;

    public PlaybackController(media.MediaListener renderer, app.media.MediaListener listener) {
        this.renderer = renderer;
        this.listener = listener;
    }

    /** Releases the player in use, then opens currentItem on player, which draws into surface. */
    public void open(Activity activity, PlayerControl player, Surface surface) {
        release();
        playerControl = player;
        player.init(activity);
        player.setEventListener2(this);
        player.setVideoSurface(surface);
        // As in the 2D player: a location with a scheme is loaded as a Uri, a bare path opened.
        Uri uri = Uri.parse(currentItem.uri);
        if (uri.getScheme() != null) {
            player.loadMedia(activity, uri);
        } else {
            player.open(currentItem.uri);
        }
    }

    public void pause() {
        if (playerControl != null) {
            playerControl.pause();
        }
    }

    public void stop() {
        if (playerControl != null) {
            playerControl.stop();
        }
    }

    /** Android's player picks the first audio track after track (-1: the first one). */
    public void selectTrack(int track) {
        if (playerControl instanceof VideoPlayer) {
            ((VideoPlayer) playerControl).selectVideoTrack(track);
        }
    }

    public void release() {
        if (playerControl == null) {
            return;
        }
        playerControl.release();
        playerControl = null;
        handle = null;
        renderer.onRelease();
        listener.onMediaReady(null);
    }

    /** The player reports the media ready to show: once set (libVLC) or prepared (Android's). */
    @Override
    public void onFirstFrame() {
        if (handle == null && playerControl != null) {
            handle = new MediaHandle();
            handle.state = 1;
            renderer.onResume();
            listener.onMediaReady(handle);
        }
    }

    @Override
    public void onProgressUpdate(long time) {
        renderer.onPositionChanged(time);
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
    }

    @Override
    public void onPlaybackCompleted() {
    }
}
