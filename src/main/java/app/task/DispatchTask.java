/*
 * Runs one job selected by kind, casting target and payload to the types that job expects. A
 * mismatched pair throws ClassCastException only when run() executes, not at construction.
 */
package app.task;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import app.diskcache.CacheExecutor;
import app.tasks.FlushTask;

import com.google.vr.ndk.base.GvrLayout;
import com.google.vr.ndk.base.GvrUiLayout;

import app.bravedor.render.VideoRenderer;

import java.io.IOException;
import java.io.Writer;

import app.media.PlayerControl;

import se.meltafen.vrtv.DisplayActivity;

/** Runs one of several small jobs, chosen by {@code kind}. */
public final class DispatchTask implements Runnable {
    /**
     * Selects the job in run(): 2 appends a line to a disk cache's journal, 5 starts the renderer's
     * player, 6 applies the preferences that hide GvrLayout's buttons; any other does nothing.
     */
    public final int kind;
    /**
     * The object the job acts on: a CacheExecutor, VideoRenderer or DisplayActivity, depending on
     * kind.
     */
    public final Object target;
    /**
     * The job's input: the journal line, the player to start, or the activity used as the
     * preference context.
     */
    public Object payload;

    public DispatchTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                CacheExecutor executor = (CacheExecutor) target;
                try {
                    // With a null writer the line is dropped and writeCount is not advanced.
                    Writer writer = executor.writer;
                    if (writer != null) {
                        writer.write((String) payload);
                        executor.writer.flush();
                        // This is a pre-increment, so the write that brings writeCount to 1001
                        // schedules a FlushTask. The count is not reset here, so each later write
                        // schedules another until other code lowers it.
                        if (++executor.writeCount > 1000) {
                            executor.executor.execute(new FlushTask(1, executor));
                        }
                    }
                } catch (IOException e) {
                }
                break;
            case 5:
                PlayerControl player = ((VideoRenderer) target).player;
                PlayerControl playerControl = (PlayerControl) payload;
                // Starts playback only if the payload is still the renderer's current player, so a
                // task queued for a replaced player, or one with a null payload, does nothing.
                if (player == playerControl && playerControl != null) {
                    playerControl.play();
                }
                break;
            case 6:
                DisplayActivity activity = (DisplayActivity) payload;
                // The container's first child is cast to GvrLayout; getChildAt returns null for an
                // empty container, which the null checks below handle.
                GvrLayout gvrLayout = (GvrLayout) ((DisplayActivity) target).gvrContainer.getChildAt(0);
                GvrUiLayout uiLayout;
                ViewGroup childAt1;
                if (gvrLayout != null) {
                    uiLayout = gvrLayout.getUiLayout();
                    childAt1 = (ViewGroup) gvrLayout.getChildAt(0);
                } else {
                    uiLayout = null;
                    childAt1 = null;
                }
                if (childAt1 != null) {
                    // Descends to the second child of gvrLayout's first child, whose index 1 holds
                    // the alignment marker and index 0 the back button.
                    childAt1 = (ViewGroup) childAt1.getChildAt(1);
                }
                // Each preference defaults to false, so a missing key leaves the control shown.
                if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_hideSettingsButton", false) && uiLayout != null) {
                    uiLayout.setSettingsButtonEnabled(false);
                }
                if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_hideAlignmentMarker", false) && childAt1 != null) {
                    View childAt2 = childAt1.getChildAt(1);
                    if (childAt2 != null) {
                        // Invisible, so the view keeps its space in the layout.
                        childAt2.setVisibility(View.INVISIBLE);
                    }
                }
                if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_hideBackButton", false) && childAt1 != null) {
                    View childAt2 = childAt1.getChildAt(0);
                    if (childAt2 != null) {
                        childAt2.setVisibility(View.INVISIBLE);
                    }
                }
                break;
        }
    }

    public DispatchTask(Object target, Object payload, int kind, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }
}
