package app.callback;

import android.os.Handler;
import android.os.Message;

import app.media.VlcPlayer;

/** Handles the messages of one player's handler, chosen by {@code kind}. */
public final class HandlerCallback implements Handler.Callback {
    public final int kind;
    public final Object target;

    public HandlerCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (kind == 1 && msg.what == 1) {
            // libVLC reported an error: that playback is stopped.
            ((VlcPlayer) target).stop();
            return true;
        }
        return false;
    }
}
