package playback;

/**
 * The media that PlaybackController has ready. state is 1 while it is ready and 0 once it has been
 * released.
 */
public final class MediaHandle {
    public int state;
}
