package app.media;

/** Events a player reports to its user interface, on the main thread. */
public interface VideoPlayerListener {
    void onVideoSizeChanged(int width, int height);

    /** The playback position in ms, while playing. */
    void onProgressUpdate(long time);

    /** The media is ready to show: the user interface starts playback. */
    void onFirstFrame();

    default void onPlaybackCompleted() {
    }

    default void onSeek() {
    }

    default void onSeekComplete() {
    }
}
