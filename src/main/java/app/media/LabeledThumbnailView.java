/*
 * Custom ViewGroup that places a small thumbnail above a bold, shadowed label, sizing both by
 * fixed fractions of its own bounds instead of measuring the children. The public offset shifts
 * both children sideways by that fraction of the width. Callers change it and then call refresh so
 * that onLayout runs again.
 */
package app.media;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class LabeledThumbnailView extends ViewGroup {

    public final ImageView thumbnailView;
    public final TextView labelView;
    /**
     * Fraction of the width added to both children's left edges; 0 puts the thumbnail at 44%
     * across and the label at the left edge.
     */
    public float offset;

    public LabeledThumbnailView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        thumbnailView = new ImageView(ctx, attrs);
        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        thumbnailView.setAdjustViewBounds(true);
        addView(thumbnailView);

        labelView = new TextView(ctx, attrs);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
        labelView.setTypeface(labelView.getTypeface(), Typeface.BOLD);
        labelView.setGravity(Gravity.CENTER);
        labelView.setShadowLayer(3.0f, 0.0f, 0.0f, Color.DKGRAY);
        addView(labelView);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float width = right - left;
        // Example at 1000x500 with offset 0: the thumbnail box runs from 440,185 to 560,245 and
        // the label box from 0,325 to 1000,500, the bottom 35%; offset 0.1 moves both right by
        // 100.
        float thumbLeft = (int) ((offset + 0.44f) * width);
        float height = bottom - top;
        float thumbTop = (int) (0.37f * height);
        thumbnailView.layout((int) thumbLeft, (int) thumbTop,
                (int) (width * 0.12f + thumbLeft), (int) (0.12f * height + thumbTop));

        float labelLeft = offset * width;
        float labelTop = 0.65f * height;
        labelView.layout((int) labelLeft, (int) labelTop,
                (int) (labelLeft + width), (int) (height * 0.35000002f + labelTop));
    }

    /** "Loading…" under the thumbnail while loading, no label after. */
    public void setLoading(boolean loading) {
        labelView.setText(loading ? "Loading…" : "");
    }

    /** Lays the children out again and redraws them. */
    public void refresh() {
        requestLayout();
        invalidate();
    }
}
