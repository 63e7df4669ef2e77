package app.media;

import playback.MediaHandle;

/**
 * Told by PlaybackController when its media is ready (a handle) and when it is released (null).
 */
public interface MediaListener {
    void onMediaReady(MediaHandle handle);
}
