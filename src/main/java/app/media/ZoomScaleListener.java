/*
 * Pinch-zoom handler for TouchImageView: each scale event multiplies its currentScale, clamps it
 * between minScale and maxScale, applies the same effective factor to the view's matrix and then
 * calls fixTranslation.
 */
package app.media;

import android.view.ScaleGestureDetector;

import se.meltafen.vrtv.TouchImageView;

public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final TouchImageView touchImageView;

    public ZoomScaleListener(TouchImageView tov) {
        super();
        this.touchImageView = tov;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        float mScaleFactor = detector.getScaleFactor();
        float origScale = touchImageView.currentScale;
        touchImageView.currentScale *= mScaleFactor;
        float maxScale = touchImageView.maxScale;
        if (touchImageView.currentScale > maxScale) {
            touchImageView.currentScale = maxScale;
            // Rescales the factor so that the matrix matches the clamped scale: at scale 2 with
            // max 3, a factor of 2 becomes 1.5.
            mScaleFactor = maxScale / origScale;
        } else {
            float minScale = touchImageView.minScale;
            if (touchImageView.currentScale < minScale) {
                touchImageView.currentScale = minScale;
                mScaleFactor = minScale / origScale;
            }
        }
        // Scale around the view center while the content fits the view, else around the focus point
        if (touchImageView.origWidth * touchImageView.currentScale <= touchImageView.viewWidth ||
                touchImageView.origHeight * touchImageView.currentScale <= touchImageView.viewHeight) {
            touchImageView.matrix.postScale(mScaleFactor, mScaleFactor,
                    touchImageView.viewWidth / 2, touchImageView.viewHeight / 2);
        } else {
            touchImageView.matrix.postScale(mScaleFactor, mScaleFactor,
                    detector.getFocusX(),
                    detector.getFocusY());
        }
        // Called after each postScale so that the view can adjust the translation left behind by
        // scaling around a point.
        touchImageView.fixTranslation();
        return true;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        // Sets the view's mode field to 2 when a pinch starts; returning true accepts the gesture
        // so that onScale events follow.
        touchImageView.mode = 2;
        return true;
    }
}
