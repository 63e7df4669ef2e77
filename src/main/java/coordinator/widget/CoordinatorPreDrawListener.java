/*
 * Pre-draw hook that, before each frame is drawn, asks the coordinator layout to recompute its
 * children by calling onChildViewsChanged(0), and always returns true so the draw proceeds.
 */
package coordinator.widget;

import android.view.ViewTreeObserver;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class CoordinatorPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final CoordinatorLayout coordinatorLayout;

    public CoordinatorPreDrawListener(CoordinatorLayout coordinatorLayout) {
        this.coordinatorLayout = coordinatorLayout;
    }

    @Override
    public final boolean onPreDraw() {
        coordinatorLayout.onChildViewsChanged(0);
        return true;
    }

}
