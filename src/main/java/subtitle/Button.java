package subtitle;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import se.meltafen.vrtv.TextImageView;

/** Draws the subtitle text of a TextImageView in a text view inside it. */
public final class Button {
    public final Context context;
    public final TextImageView view;
    public TextView textView;
    public int gravity = Gravity.CENTER;
    /** Text is shown only while enabled. */
    public boolean enabled;

    public Button(Context context, TextImageView view) {
        this.context = context;
        this.view = view;
    }

    /** Puts a fresh text view, white with a dark shadow, into the subtitle view. */
    public void init() {
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setShadowLayer(3, 1, 1, Color.BLACK);
        view.removeAllViews();
        view.addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }
}
