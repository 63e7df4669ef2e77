/*
 * Lists the player actions a remote-control key can be bound to, with NOT_MAPPED first so that its
 * ordinal is 0.
 */
package app.media;

public enum RemoteKey {
    NOT_MAPPED,
    VOLUME_UP,
    VOLUME_DOWN,
    FF,
    REW,
    SCREENSIZE_UP,
    SCREENSIZE_DOWN,
    NEXT,
    PREVIOUS,
    STOP,
    CALIBRATE_VIEW,
    RESET_VIEW,
    TOGGLE_SYNC,
    TOGGLE_MENU,
    TOGGLE_SUBTITLES,
    TOGGLE_SCREENLOCK,
    SUBTITLE_SIZE_UP,
    SUBTITLE_SIZE_DOWN,
    SCREENTYPE,
    VIDEOTYPE,
    PROJECTIONTYPE,
    PLAY_PAUSE,
    OPEN_FILEBROWSER,
    TRIGGER,
    SCROLL_DOWN,
    SCROLL_UP,
    FOCUS_LEFT,
    FOCUS_RIGHT,
    FOCUS_UP,
    FOCUS_DOWN,
    CLOSE_DIALOG,
    ZOOM_IN,
    ZOOM_OUT,
}
