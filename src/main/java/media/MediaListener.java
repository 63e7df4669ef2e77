package media;

/**
 * Playback events for the VR renderer, sent by PlaybackController: the media was released, a new
 * one is ready again, and the playback position moved on.
 */
public interface MediaListener {
    void onRelease();

    void onResume();

    void onPositionChanged(long position);
}
