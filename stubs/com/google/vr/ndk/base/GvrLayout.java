// Stand-in for the Google VR SDK written for this JVM host (the real SDK is a device runtime
// that can't be had here).
package com.google.vr.ndk.base;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.vr.sdk.base.GvrView;

/**
 * Layout that hosts a presentation view with a UI layer on top. The view tree is:
 *
 * <pre>
 * GvrLayout (FrameLayout)
 *   child 0: FrameLayout (implementation layout)
 *     child 0: FrameLayout (presentation container; holds the view given to setPresentationView)
 *     child 1: FrameLayout (UI layer)
 *       child 0: ImageButton back button, content description "Back"
 *       child 1: View alignment marker
 *       child 2: ImageButton settings button, content description "Settings"
 * </pre>
 *
 * onResume, onPause and shutdown are forwarded to the presentation view when it is a GvrView.
 */
public class GvrLayout extends FrameLayout {
    private final FrameLayout presentationContainer;
    private final GvrUiLayout uiLayout;
    /** The presentation view when it is a GvrView, else null. */
    private GvrView presentationView;

    public GvrLayout(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        int buttonSize = Math.round(48 * density);

        FrameLayout implLayout = new FrameLayout(context);
        presentationContainer = new FrameLayout(context);
        FrameLayout uiLayer = new FrameLayout(context);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageResource(android.R.drawable.ic_menu_revert);
        backButton.setContentDescription("Back");

        View alignmentMarker = new View(context);
        alignmentMarker.setBackgroundColor(Color.WHITE);

        ImageButton settingsButton = new ImageButton(context);
        settingsButton.setImageResource(android.R.drawable.ic_menu_preferences);
        settingsButton.setContentDescription("Settings");

        uiLayer.addView(backButton, new LayoutParams(buttonSize, buttonSize, Gravity.TOP | Gravity.START));
        uiLayer.addView(alignmentMarker, new LayoutParams(
                Math.max(1, Math.round(2 * density)), Math.round(40 * density),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        uiLayer.addView(settingsButton, new LayoutParams(buttonSize, buttonSize, Gravity.TOP | Gravity.END));

        implLayout.addView(presentationContainer, matchParent());
        implLayout.addView(uiLayer, matchParent());
        addView(implLayout, matchParent());

        uiLayout = new GvrUiLayout(settingsButton);
    }

    private static LayoutParams matchParent() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Puts view in the presentation container, replacing any earlier presentation view. */
    public void setPresentationView(View view) {
        presentationContainer.removeAllViews();
        presentationView = view instanceof GvrView ? (GvrView) view : null;
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            presentationContainer.addView(view, matchParent());
        }
    }

    public GvrUiLayout getUiLayout() {
        return uiLayout;
    }

    public void onResume() {
        if (presentationView != null) {
            presentationView.onResume();
        }
    }

    public void onPause() {
        if (presentationView != null) {
            presentationView.onPause();
        }
    }

    public void shutdown() {
        if (presentationView != null) {
            presentationView.shutdown();
        }
    }
}
