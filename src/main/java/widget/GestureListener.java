package widget;

import android.view.MotionEvent;
import android.view.View;

import se.meltafen.vrtv.RegularPlayerActivity;

/** Touch handling chosen by {@code kind}; the touch goes on to the view. */
public final class GestureListener implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    public GestureListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (kind == 1) {
            // A touch on the 2D player's play/pause button keeps its controls shown.
            ((RegularPlayerActivity) target).scheduleAutoHide(3000);
        }
        return false;
    }
}
