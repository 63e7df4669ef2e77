package app.task;

import compat.ViewCompat;

import fonts.FontRequestHolder;

import scheduling.Logger;
import scheduling.Scheduler;

import android.app.Application;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import cache.CacheExecutor;
import cache.FlushTask;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.vr.ndk.base.GvrLayout;
import com.google.vr.ndk.base.GvrUiLayout;

import drag.SwipeState;

import input.BindingHolder;
import input.DropdownPopup;
import input.EditTextWatcherHolder;
import input.PopupState;
import input.TextWatcherHolder;

import app.bravedor.render.VideoRenderer;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

import lifecycle.ActivityRecreator;
import lifecycle.LifecycleCallbacks;

import app.media.PlayerControl;

import se.meltafen.vrtv.DisplayActivity;

import typeface.FontCallback;

import viewer.ViewerHolder;
import viewer.Viewer;

import workqueue.TaskQueue;

/** Runs one of several small jobs, chosen by {@code kind}. */
public final class DispatchTask implements Runnable {
    /**
     * Selects the job in run(). Values 0 to 14 have their own case, and any other value updates
     * the viewer name.
     */
    public final int kind;
    public final Object target;
    public Object payload;

    public DispatchTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.payload = target;
        this.target = payload;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int count = 0;
        Object target = this.target;
        switch (kind) {
            case 0:
                FontRequestHolder holder = (FontRequestHolder) payload;
                Typeface typeface = (Typeface) target;
                FontCallback callback = (FontCallback) holder.callback;
                // The callback may be null, and then the retrieved typeface is dropped.
                if (callback != null) {
                    callback.onFontRetrieved(typeface);
                }
                break;
            case 1:
                ((Consumer) payload).accept(target);
                break;
            case 2:
                CacheExecutor executor = (CacheExecutor) target;
                try {
                    Writer writer = executor.writer;
                    if (writer != null) {
                        writer.write((String) payload);
                        executor.writer.flush();
                        // Each write raises writeCount, and once it passes 1000 every further
                        // write also hands a FlushTask to the executor.
                        if (++executor.writeCount > 1000) {
                            executor.executor.execute(new FlushTask(1, executor));
                        }
                    }
                } catch (IOException e) {
                }
                break;
            case 3:
                SwipeState state = ((SwipeDismissBehavior) target).a;
                // Reposts itself on the next animation frame while settling continues, so the
                // swipe advances frame by frame until continueSettling returns false.
                if (state != null && state.continueSettling()) {
                    View view = (View) payload;
                    WeakHashMap tags = ViewCompat.animatorMap;
                    view.postOnAnimation(this);
                }
                break;
            case 4:
                TaskQueue queue = (TaskQueue) target;
                Scheduler scheduler = queue.scheduler;
                // Runs queued tasks, handing back to the scheduler after 16 when it asks for it.
                do {
                    try {
                        ((Runnable) payload).run();
                    } catch (Throwable e) {
                        Logger.handleException(logging.LogTag.INSTANCE, e);
                    }
                    Runnable runnable = queue.nextTask();
                    if (runnable == null) {
                        // An empty queue ends the job without re-dispatching, since nothing is
                        // left to run.
                        return;
                    }
                    // The next task is held in payload, so if the loop exits it runs first when
                    // this task is dispatched again.
                    payload = runnable;
                } while (++count < 16 || !scheduler.isDispatchNeeded(queue));
                // Rescheduling this same task lets other work run before the rest of the queue.
                scheduler.dispatch(queue, this);
                break;
            case 5:
                PlayerControl player = ((VideoRenderer) target).player;
                PlayerControl playerControl = (PlayerControl) payload;
                // Plays only if the renderer still holds this player, so a replaced player is not
                // started.
                if (player == playerControl && playerControl != null) {
                    playerControl.play();
                }
                break;
            case 6:
                DisplayActivity activity = (DisplayActivity) payload;
                GvrLayout childAt = (GvrLayout) ((DisplayActivity) target).gvrContainer.getChildAt(0);
                GvrUiLayout uiLayout;
                ViewGroup childAt1;
                if (childAt != null) {
                    uiLayout = childAt.getUiLayout();
                    childAt1 = (ViewGroup) childAt.getChildAt(0);
                } else {
                    uiLayout = null;
                    childAt1 = null;
                }
                if (childAt1 != null) {
                    childAt1 = (ViewGroup) childAt1.getChildAt(1);
                }
                // Each preference defaults to false, so nothing is hidden unless it was set. Views
                // that are absent are skipped by the null checks.
                if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_hideSettingsButton", false) && uiLayout != null) {
                    uiLayout.setSettingsButtonEnabled(false);
                }
                if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_hideAlignmentMarker", false) && childAt1 != null) {
                    View childAt2 = childAt1.getChildAt(1);
                    if (childAt2 != null) {
                        // 4 is View.INVISIBLE, so the view keeps its space in the layout.
                        childAt2.setVisibility(4);
                    }
                }
                if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_hideBackButton", false) && childAt1 != null) {
                    View childAt2 = childAt1.getChildAt(0);
                    if (childAt2 != null) {
                        childAt2.setVisibility(4);
                    }
                }
                break;
            case 7:
                ((EditText) payload).removeTextChangedListener(((TextWatcherHolder) ((BindingHolder) target).delegate).textWatcher);
                break;
            case 8:
                boolean popupShowing = ((AutoCompleteTextView) payload).isPopupShowing();
                PopupState popup = (PopupState) target;
                ((DropdownPopup) popup.delegate).onPopupVisibilityChanged(popupShowing);
                ((DropdownPopup) popup.delegate).popupShowing = popupShowing;
                break;
            case 9:
                ((AutoCompleteTextView) payload).removeTextChangedListener(((DropdownPopup) ((BindingHolder) target).delegate).textWatcher);
                break;
            case 10:
                ((EditText) payload).removeTextChangedListener(((EditTextWatcherHolder) ((BindingHolder) target).delegate).textWatcher);
                break;
            case 11:
                ((LifecycleCallbacks) payload).token = target;
                break;
            case 12:
                ((Application) payload).unregisterActivityLifecycleCallbacks((LifecycleCallbacks) target);
                break;
            case 13:
                Object receiver = payload;
                try {
                    Method method = ActivityRecreator.performStopWithReason;
                    // The variant that takes a reason string is used when it was resolved, and
                    // performStop is used otherwise.
                    if (method != null) {
                        method.invoke(receiver, target, Boolean.FALSE, "AppCompat recreation");
                    } else {
                        ActivityRecreator.performStop.invoke(receiver, target, Boolean.FALSE);
                    }
                } catch (RuntimeException e) {
                    // Only a plain RuntimeException whose message starts with "Unable to stop" is
                    // rethrown. Other failures are logged and run() returns normally.
                    if (e.getClass() == RuntimeException.class && e.getMessage() != null && e.getMessage().startsWith("Unable to stop")) {
                        throw e;
                    }
                } catch (Throwable e) {
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", e);
                }
                break;
            case 14:
                ((FontCallback) payload).onFontRetrieved((Typeface) target);
                break;
            default:
                // Any kind not listed above lands here, so target must then be a ViewerHolder and
                // payload a String.
                Viewer viewer = ((ViewerHolder) target).viewer;
                if (viewer != null) {
                    viewer.setViewerName((String) payload);
                }
                break;
        }
    }

    public DispatchTask(Object target, Object payload, int kind, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Always builds a kind 3 task, the swipe-settling job.
     */
    public DispatchTask(SwipeDismissBehavior target, View payload, boolean flag) {
        this.kind = 3;
        this.target = target;
        this.payload = payload;
    }
}
