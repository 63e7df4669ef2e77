package se.meltafen.vrtv;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import subtitle.Button;

/** The subtitle view of the 2D player; its button draws the text. */
public class TextImageView extends FrameLayout {
    public Button button;

    public TextImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows a subtitle written as HTML (line breaks as &lt;br&gt;). */
    public void setText(String text) {
        if (button != null && button.enabled && button.textView != null) {
            button.textView.setGravity(button.gravity);
            button.textView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        }
    }
}
