/*
 * Animator listener with two roles chosen by the constructor. For a RenderContext it settles the
 * context's animation state once a fade finishes. For a View it adds a hardware layer when the
 * fade starts and restores full transition alpha when it ends. The single cancelled flag means "a
 * cancel was seen" in the first role and "the layer was added here" in the second.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import app.transition.ViewUtils;
import app.view.ViewCompat;

import java.util.WeakHashMap;

public final class FadeListener extends AnimatorListenerAdapter {
	/**
	 * 0 for a RenderContext target and 1 for a View target; every value other than 0 is treated as
	 * a View in onAnimationEnd.
	 */
	public final int mode;

	public final Object target;

	/**
	 * Set by onAnimationCancel in mode 0, and by onAnimationStart in mode 1 when it adds a layer.
	 */
	public boolean cancelled = false;

	public FadeListener(RenderContext rc) {
		mode = 0;
		target = rc;
	}

	public FadeListener(View view) {
		mode = 1;
		target = view;
	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		switch (mode) {
			case 0:
				RenderContext rc = (RenderContext) target;
				// A cancelled animator still calls onAnimationEnd, so that end is skipped and the
				// flag is reset, letting the next run end normally.
				if (cancelled) {
					cancelled = false;
					return;
				}

				// An end value of 0 means fully faded out, so the state resets; any other value,
				// such as 1, marks state 2 and redraws the host view.
				if (((Float) rc.animator.getAnimatedValue()).floatValue() == 0) {
					rc.animationState = 0;
					rc.setState(0);
				}
				else {
					rc.animationState = 2;
					rc.hostView.invalidate();
				}
			break;
			default:
				View v = (View) target;
				// Alpha goes back to 1 whether the fade finished or was cancelled.
				ViewUtils.impl.setTransitionAlpha(v, 1);

				// Only a layer this listener added is removed; a layer the view already had stays.
				if (cancelled) {
				    v.setLayerType(View.LAYER_TYPE_NONE, null);
				}
			break;
		}
	}

	@Override
	public final void onAnimationStart(Animator animation) {
		switch (mode) {
			case 1:
				View view = (View) target;
				WeakHashMap viewMap = ViewCompat.viewMap;

				// A layer is added only for views with overlapping content that have no layer yet.
				if (view.hasOverlappingRendering() && view.getLayerType() == View.LAYER_TYPE_NONE) {
				    cancelled = true;
				    view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				}
			break;
			default:
				super.onAnimationStart(animation);
			break;
		}
	}

	@Override
	public final void onAnimationCancel(Animator animation) {
		switch (mode) {
			case 0:
				cancelled = true;
			break;
			default:
				super.onAnimationCancel(animation);
			break;
		}
	}
}
