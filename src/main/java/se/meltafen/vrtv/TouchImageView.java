package se.meltafen.vrtv;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import app.media.ZoomScaleListener;

/**
 * An image view that fits its image, zooms it with two fingers between minScale and maxScale
 * (ZoomScaleListener) and pans it with one, keeping it inside the view. A tap is a click.
 */
public class TouchImageView extends ImageView {
    /** 0 none, 1 drag, 2 zoom. */
    public int mode;
    public final Matrix matrix = new Matrix();
    /** The zoom over the fitted size. */
    public float currentScale = 1f;
    public float minScale = 1f;
    public float maxScale = 3f;
    /** The image's size when fitted into the view, at scale 1. */
    public float origWidth;
    public float origHeight;
    public int viewWidth;
    public int viewHeight;
    private final ScaleGestureDetector scaleDetector;
    private float lastX, lastY, downX, downY;
    private Drawable fitted;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener(this));
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        Drawable image = getDrawable();
        // a zoomed image keeps its zoom through layouts
        if (image == null || image.getIntrinsicWidth() <= 0 || image.getIntrinsicHeight() <= 0
                || image == fitted && currentScale != 1f) {
            return;
        }
        // fit and centre the image, unzoomed
        fitted = image;
        float fit = Math.min(viewWidth / (float) image.getIntrinsicWidth(),
                viewHeight / (float) image.getIntrinsicHeight());
        origWidth = image.getIntrinsicWidth() * fit;
        origHeight = image.getIntrinsicHeight() * fit;
        currentScale = 1f;
        matrix.setScale(fit, fit);
        matrix.postTranslate((viewWidth - origWidth) / 2, (viewHeight - origHeight) / 2);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                mode = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == 1) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    fixTranslation();
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mode == 1 && Math.abs(x - downX) < 3 && Math.abs(y - downY) < 3) {
                    performClick();
                }
                mode = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mode = 0;
                break;
        }
        setImageMatrix(matrix);
        invalidate();
        return true;
    }

    /** Moves the image back so that it stays inside the view, or covers it when larger. */
    public void fixTranslation() {
        float[] values = new float[9];
        matrix.getValues(values);
        matrix.postTranslate(fix(values[Matrix.MTRANS_X], viewWidth, origWidth * currentScale),
                fix(values[Matrix.MTRANS_Y], viewHeight, origHeight * currentScale));
    }

    private static float fix(float translation, float viewSize, float contentSize) {
        float min = Math.min(0, viewSize - contentSize);
        float max = Math.max(0, viewSize - contentSize);
        return translation < min ? min - translation : translation > max ? max - translation : 0;
    }
}
