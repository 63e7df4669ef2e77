package panel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import se.meltafen.vrtv.RegularPlayerActivity;

/** Ends a hiding animation, chosen by {@code kind}. */
public final class EnvironmentPanel extends AnimatorListenerAdapter {
    public final int kind;
    public final Object target;

    public EnvironmentPanel(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        switch (kind) {
            case 3:
                // a faded-out bar
                ((View) target).setVisibility(View.GONE);
                break;
            case 4: {
                // the 2D player's controls, slid out: the next tap shows them again
                RegularPlayerActivity activity = (RegularPlayerActivity) target;
                activity.controlsContainer.setVisibility(View.GONE);
                activity.controlsVisible = false;
                break;
            }
        }
    }
}
