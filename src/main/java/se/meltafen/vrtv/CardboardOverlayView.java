/*
 * Horizontal layout holding two equal halves, one LabeledThumbnailView per eye. The halves are
 * configured identically except for opposite depth offsets, and each private setter applies the
 * same value to both halves so the eyes stay in sync.
 */
package se.meltafen.vrtv;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.media.LabeledThumbnailView;

public class CardboardOverlayView extends LinearLayout {

//Public Fields
    public final LabeledThumbnailView leftView;
    public final LabeledThumbnailView rightView;

//Constructors
    public CardboardOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // One params object is shared by both children. MATCH_PARENT with weight 1 on each splits
        // the width equally between the two eyes.
        LinearLayout.LayoutParams eyeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        eyeParams.setMargins(0, 0, 0, 0);
        leftView = new LabeledThumbnailView(context, attrs);
        leftView.setLayoutParams(eyeParams);
        addView(leftView);
        rightView = new LabeledThumbnailView(context, attrs);
        rightView.setLayoutParams(eyeParams);
        addView(rightView);
        setDepthOffset(0.008f);
        setColor(Color.rgb(255, 255, 255));
        setVisibility(VISIBLE);
    }

//Private Methods
    private void setColor(int color) {
        leftView.thumbnailView.setColorFilter(color);
        leftView.labelView.setTextColor(color);
        rightView.thumbnailView.setColorFilter(color);
        rightView.labelView.setTextColor(color);
    }

    private void setDepthOffset(float offset) {
        leftView.offset = offset;
        // The right eye gets the negated value, so 0.008 gives +0.008 on the left and -0.008 on
        // the right.
        rightView.offset = -offset;
    }

    private void setText(String text) {
        // Html.fromHtml renders markup, so tags in the text appear as formatting rather than
        // literally.
        leftView.labelView.setText(Html.fromHtml(text));
        rightView.labelView.setText(Html.fromHtml(text));
    }

    private void setTextAlpha(float alpha) {
        leftView.labelView.setAlpha(alpha);
        rightView.labelView.setAlpha(alpha);
    }

}
