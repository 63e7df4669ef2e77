// Stand-in for the Google VR SDK written for this JVM host (the real SDK is a device runtime
// that can't be had here).
package com.google.vr.sdk.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * The stereo view. While it is attached to a window, resumed and has a renderer, it drives that
 * renderer from the main looper: onSurfaceCreated once, onSurfaceChanged whenever the surface
 * size changes, then every ~16 ms onNewFrame, onDrawEye for the left and right eye (one
 * monocular eye when stereo mode is off) and onFinishFrame. There is no GL surface behind it;
 * the renderer is only called.
 *
 * <p>Like a GL surface view, it counts as resumed from construction; onPause stops the frames
 * and onResume starts them again. shutdown stops them for good and calls onRendererShutdown.
 */
public class GvrView extends FrameLayout {

    /** Renderer called once per eye per frame. */
    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }

    /** Delay between frames, in milliseconds. */
    static final long FRAME_INTERVAL_MS = 16;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frameTask = this::runFrame;
    private final HeadTransform headTransform = new HeadTransform();
    private final Eye leftEye = new Eye(Eye.Type.LEFT);
    private final Eye rightEye = new Eye(Eye.Type.RIGHT);
    private final Eye monocularEye = new Eye(Eye.Type.MONOCULAR);
    private final Viewport fullViewport = new Viewport();

    private StereoRenderer renderer;
    private boolean stereoModeEnabled = true;
    private boolean attached;
    private boolean resumed = true;
    private boolean shutDown;
    private boolean frameScheduled;
    private boolean surfaceCreated;
    private int surfaceWidth = -1;
    private int surfaceHeight = -1;

    public GvrView(Context context) {
        super(context);
    }

    public void setRenderer(StereoRenderer renderer) {
        this.renderer = renderer;
        updateFrameLoop();
    }

    public void setStereoModeEnabled(boolean enabled) {
        stereoModeEnabled = enabled;
    }

    public void onResume() {
        resumed = true;
        updateFrameLoop();
    }

    public void onPause() {
        resumed = false;
        updateFrameLoop();
    }

    /** Stops rendering for good and tells the renderer (once). */
    public void shutdown() {
        if (shutDown) {
            return;
        }
        shutDown = true;
        updateFrameLoop();
        if (renderer != null) {
            renderer.onRendererShutdown();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        updateFrameLoop();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        updateFrameLoop();
        super.onDetachedFromWindow();
    }

    private boolean shouldRender() {
        return attached && resumed && !shutDown && renderer != null;
    }

    private void updateFrameLoop() {
        if (shouldRender()) {
            if (!frameScheduled) {
                frameScheduled = true;
                handler.post(frameTask);
            }
        } else if (frameScheduled) {
            frameScheduled = false;
            handler.removeCallbacks(frameTask);
        }
    }

    private void runFrame() {
        frameScheduled = false;
        if (!shouldRender()) {
            return;
        }
        StereoRenderer r = renderer;
        if (!surfaceCreated) {
            surfaceCreated = true;
            r.onSurfaceCreated(new EGLConfig() {
            });
        }
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        if (width != surfaceWidth || height != surfaceHeight) {
            surfaceWidth = width;
            surfaceHeight = height;
            r.onSurfaceChanged(width, height);
        }
        fullViewport.setViewport(0, 0, width, height);

        // The renderer may have paused, shut down or detached this view from any callback, so
        // the state is checked again before each step.
        if (shouldRender()) {
            r.onNewFrame(headTransform);
        }
        if (stereoModeEnabled) {
            int half = width / 2;
            leftEye.getViewport().setViewport(0, 0, half, height);
            rightEye.getViewport().setViewport(half, 0, width - half, height);
            if (shouldRender()) {
                r.onDrawEye(leftEye);
            }
            if (shouldRender()) {
                r.onDrawEye(rightEye);
            }
        } else {
            monocularEye.getViewport().setViewport(0, 0, width, height);
            if (shouldRender()) {
                r.onDrawEye(monocularEye);
            }
        }
        if (shouldRender()) {
            r.onFinishFrame(fullViewport);
        }

        if (shouldRender() && !frameScheduled) {
            frameScheduled = true;
            handler.postDelayed(frameTask, FRAME_INTERVAL_MS);
        }
    }
}
