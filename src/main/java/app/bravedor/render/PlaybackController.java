package app.bravedor.render;

import android.app.Activity;
import android.net.Uri;
import android.view.Surface;

import java.io.File;
import java.util.Arrays;

import app.media.MediaItem;
import app.media.MimeUtils;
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
        player.setPlayerListener(this);
        player.setVideoSurface(surface);
        // As in the 2D player: a location with a scheme is loaded as a Uri, a bare path opened.
        Uri uri = Uri.parse(currentItem.uri);
        if (uri.getScheme() != null) {
            player.loadMedia(activity, uri);
        } else {
            player.open(currentItem.uri);
        }
    }

    /**
     * The media file step places after (+1) or before (-1) item in its local folder, by name;
     * folders and other files are skipped. Null past either end and for items outside a local
     * folder.
     */
    public MediaItem getAdjacentItem(MediaItem item, int step) {
        Uri uri = Uri.parse(item.uri);
        if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
            return null;
        }
        File file = new File(uri.getScheme() == null ? item.uri : uri.getPath());
        File[] files = file.getParentFile() == null ? null : file.getParentFile().listFiles(
                f -> f.isFile() && (f.equals(file) || isMedia(MimeUtils.getMimeType(f.getName()))));
        if (files == null) {
            return null;
        }
        Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        int index = Arrays.asList(files).indexOf(file);
        if (index < 0 || index + step < 0 || index + step >= files.length) {
            return null;
        }
        String name = files[index + step].getName();
        String folder = item.uri.substring(0, item.uri.lastIndexOf('/') + 1);
        return new MediaItem(folder + (uri.getScheme() == null ? name : Uri.encode(name)), name, item.type, item.local,
                item.parent);
    }

    private static boolean isMedia(String mimeType) {
        return mimeType != null && (mimeType.startsWith("video/") || mimeType.startsWith("audio/") || mimeType.startsWith("image/"));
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
            ((VideoPlayer) playerControl).selectAudioTrack(track);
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
}
