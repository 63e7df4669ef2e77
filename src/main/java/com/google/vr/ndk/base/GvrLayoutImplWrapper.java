/*
 * Adapts a GvrLayoutImpl to the IGvrLayout binder stub, so that each interface call acts directly
 * on the wrapped layout's fields and helpers. onResume and onPause switch the native GvrApi and
 * each optional helper on and off in matching order, and shutdown releases them and nulls them
 * out. Arguments that cross the interface arrive as IObjectWrapper and are unwrapped to the
 * expected class with ObjectWrapper.a. State shared across calls lives in the layout: the Zt flag
 * that onResume sets and onPause clears, the stereo flag Zu, and the async reprojection flags Zj,
 * which are -1 until bf records them.
 */
package com.google.vr.ndk.base;

import android.app.PendingIntent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.google.vr.cardboard.DisplaySynchronizer;
import com.google.vr.cardboard.DisplayUtils;
import com.google.vr.cardboard.EglFactory;
import com.google.vr.cardboard.FrameMonitor;
import com.google.vr.cardboard.MutableEglConfigChooser;
import com.google.vr.cardboard.ScanlineRacingRenderer;
import com.google.vr.cardboard.ThreadUtils;
import com.google.vr.vrcore.library.api.IGvrLayout;
import com.google.vr.vrcore.library.api.IGvrUiLayout;
import com.google.vr.vrcore.library.api.IObjectWrapper;
import com.google.vr.vrcore.library.api.ObjectWrapper;

/**
 * Holds no state of its own beyond the wrapped layout; every method forwards to it.
 */
class GvrLayoutImplWrapper extends IGvrLayout.Stub {
    /**
     * Set once in the constructor; all methods read and mutate this layout's fields in place.
     */
    private final GvrLayoutImpl layoutImpl;

    public GvrLayoutImplWrapper(GvrLayoutImpl gvrLayoutImpl) {
        this.layoutImpl = gvrLayoutImpl;
    }

    @Override // com.google.vr.vrcore.library.api.IGvrLayout
    public final void shutdown() {
        // The display synchronizer is shut down first, then views and helpers are released. Each
        // optional helper is null-checked, so shutdown works whatever features were enabled, and
        // nulled so later null checks skip it.
        GvrLayoutImpl gvrLayoutImpl = this.layoutImpl;
        gvrLayoutImpl.YZ.shutdown();
        if (gvrLayoutImpl.Zq != null) {
            gvrLayoutImpl.Zq.YY.close();
        }
        gvrLayoutImpl.removeView(gvrLayoutImpl.Zg);
        gvrLayoutImpl.removeView(gvrLayoutImpl.Zh.aaN.Xt);
        // Clearing Zl means a later bf call builds a fresh ScanlineRacingRenderer instead of
        // reusing this one.
        gvrLayoutImpl.Zl = null;
        if (gvrLayoutImpl.Zd != null) {
            gvrLayoutImpl.Zd.shutdown();
            gvrLayoutImpl.Zd = null;
        }
        gvrLayoutImpl.Zk = null;
        gvrLayoutImpl.Zi = null;
        if (gvrLayoutImpl.Zo != null) {
            // The display listener is unregistered and any pending ZG is cancelled and cleared.
            GvrLayoutImpl.PresentationHelper presentationHelper = gvrLayoutImpl.Zo;
            presentationHelper.ZD.unregisterDisplayListener(presentationHelper);
            if (presentationHelper.ZG != null) {
                presentationHelper.ZG.cancel();
                presentationHelper.ZG = null;
                for (Object callback : presentationHelper.Gv) {
                }
            }
            gvrLayoutImpl.Zo = null;
        }
        if (gvrLayoutImpl.Zp != null) {
            gvrLayoutImpl.Zp.onPause();
            gvrLayoutImpl.Zp = null;
        }
        if (gvrLayoutImpl.Zr != null) {
            gvrLayoutImpl.Zr.onPause();
            gvrLayoutImpl.Zr = null;
        }
        if (gvrLayoutImpl.Zs != null) {
            gvrLayoutImpl.Zs = null;
        }
        // The GvrApi is released last. onPause and onResume dereference Xb without a null check,
        // so neither may run after shutdown.
        if (gvrLayoutImpl.Xb != null) {
            gvrLayoutImpl.Xb.shutdown();
            gvrLayoutImpl.Xb = null;
        }
    }

    @Override // com.google.vr.vrcore.library.api.IGvrLayout
    public final void onPause() {
        final GvrLayoutImpl gvrLayoutImpl = this.layoutImpl;
        GvrApi gvrApi = gvrLayoutImpl.Xb;
        // The native side is paused before the render view and helpers, mirroring onResume, which
        // resumes it first.
        gvrApi.nativePause(gvrApi.YW);
        if (gvrLayoutImpl.Zk != null) {
            // kk is submitted through the view's queueEvent before the view itself is paused, so
            // it runs on the view's event queue rather than the caller's thread.
            gvrLayoutImpl.Zk.queueEvent(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    gvrLayoutImpl.Xb.kk();
                }
            });
            gvrLayoutImpl.Zk.onPause();
        }
        if (gvrLayoutImpl.Zo != null) {
            GvrLayoutImpl.PresentationHelper presentationHelper = gvrLayoutImpl.Zo;
            presentationHelper.ZD.unregisterDisplayListener(presentationHelper);
        }
        gvrLayoutImpl.YZ.Wf.onPause();
        if (gvrLayoutImpl.Zp != null) {
            gvrLayoutImpl.Zp.onPause();
        }
        if (gvrLayoutImpl.Zr != null) {
            gvrLayoutImpl.Zr.onPause();
        }
        // Both Zt flags are cleared before their ks and ko calls, so those calls see the paused
        // state. onResume sets the same flags to true.
        GvrLayoutImpl.ScreenOnManager screenOnManager = gvrLayoutImpl.Zw;
        screenOnManager.Zt = false;
        screenOnManager.ks();
        gvrLayoutImpl.Zt = false;
        gvrLayoutImpl.ko();
    }

    @Override // com.google.vr.vrcore.library.api.IGvrLayout
    public final void onResume() {
        GvrLayoutImpl gvrLayoutImpl = this.layoutImpl;
        GvrApi gvrApi = gvrLayoutImpl.Xb;
        gvrApi.nativeResume(gvrApi.YW);
        if (gvrLayoutImpl.Zq != null) {
            gvrLayoutImpl.Zq.kJ();
        }
        DisplaySynchronizer displaySynchronizer = gvrLayoutImpl.YZ;
        // Wh is reset to -1. WQ is cleared before message 1 is sent, so only one message goes out
        // each time the flag has been set.
        displaySynchronizer.Wh = -1;
        FrameMonitor frameMonitor = displaySynchronizer.Wf;
        if (frameMonitor.WQ) {
            frameMonitor.WQ = false;
            frameMonitor.handler.sendEmptyMessage(1);
        }
        if (gvrLayoutImpl.Zo != null) {
            GvrLayoutImpl.PresentationHelper presentationHelper = gvrLayoutImpl.Zo;
            // If DisplayUtils.q yields no ZF, the helper gets null and no listener is registered.
            // Otherwise it gets the first display that c accepts. For example, with displays [d0,
            // d1] where c rejects d0 and accepts d1, the helper receives d1, and with no match it
            // receives null.
            presentationHelper.ZF = DisplayUtils.q(presentationHelper.Ge);
            if (presentationHelper.ZF != null) {
                presentationHelper.ZD.registerDisplayListener(presentationHelper, null);
                Display[] displays = presentationHelper.ZD.getDisplays();
                int length = displays.length;
                int i = 0;
                Display display = null;
                while (true) {
                    if (i >= length) {
                        break;
                    }
                    Display candidate = displays[i];
                    if (!presentationHelper.c(candidate)) {
                        i++;
                    } else {
                        display = candidate;
                        break;
                    }
                }
                presentationHelper.a(display);
            } else {
                presentationHelper.a(null);
            }
        }
        if (gvrLayoutImpl.Zk != null) {
            gvrLayoutImpl.Zk.onResume();
        }
        if (gvrLayoutImpl.Zp != null) {
            VrCoreSdkClient vrCoreSdkClient = gvrLayoutImpl.Zp;
            vrCoreSdkClient.Zt = true;
            if (vrCoreSdkClient.Xu) {
                vrCoreSdkClient.kL();
            }
        }
        // A bind is requested only when km() returns 1. Yp makes repeated onResume calls request
        // it only once while the flag stays set.
        if (gvrLayoutImpl.Zr != null && gvrLayoutImpl.Xb.km() == 1) {
            CardboardEmulator cardboardEmulator = gvrLayoutImpl.Zr;
            if (!cardboardEmulator.Yp) {
                cardboardEmulator.Yp = true;
                cardboardEmulator.Yo.requestBind();
            }
        }
        // ZJ uses elapsedRealtime, which is monotonic and unaffected by wall-clock changes, so
        // later comparisons against it stay valid.
        GvrLayoutImpl.ScreenOnManager screenOnManager = gvrLayoutImpl.Zw;
        screenOnManager.Zt = true;
        screenOnManager.ZI = false;
        screenOnManager.ZJ = SystemClock.elapsedRealtime();
        screenOnManager.ks();
        GvrLayoutImpl.FrameFlushWorkaround frameFlushWorkaround = gvrLayoutImpl.Zx;
        // A positive ZB means a callback is still posted, so it is removed first to avoid two
        // queued callbacks. The countdown then restarts at 5.
        if (frameFlushWorkaround.ZB > 0) {
            frameFlushWorkaround.WP.removeFrameCallback(frameFlushWorkaround);
        }
        frameFlushWorkaround.ZB = 5;
        frameFlushWorkaround.WP.postFrameCallback(frameFlushWorkaround);
        // Zt is set before ko and kp run, so both see the resumed state.
        gvrLayoutImpl.Zt = true;
        gvrLayoutImpl.ko();
        gvrLayoutImpl.kp();
    }

    @Override // com.google.vr.vrcore.library.api.IGvrLayout
    public final IGvrUiLayout kw() {
        return this.layoutImpl.Zh;
    }

    @Override // com.google.vr.vrcore.library.api.IGvrLayout
    public final IObjectWrapper kv() {
        // Wraps the layout itself, letting the caller retrieve the GvrLayoutImpl through the
        // interface.
        return ObjectWrapper.O(this.layoutImpl);
    }

    @Override // com.google.vr.vrcore.library.api.IGvrLayout
    public final long ku() {
        // Returns the long value YW that every native GvrApi call in this class receives.
        return this.layoutImpl.Xb.YW;
    }

    @Override // com.google.vr.vrcore.library.api.IGvrLayout
    public final void onBackPressed() {
        // Back presses are handled entirely by the Zh.aaO runnable.
        this.layoutImpl.Zh.aaO.run();
    }

    @Override // com.google.vr.vrcore.library.api.IGvrLayout
    public final boolean b(IObjectWrapper iObjectWrapper) {
        GvrLayoutImpl gvrLayoutImpl = this.layoutImpl;
        // A null listener throws. If an emulator already exists, this returns true and keeps the
        // old listener, so a second call with a different runnable does not replace the first.
        // Otherwise it returns false when DaydreamUtilsWrapper.x rejects the context.
        Runnable runnable = ObjectWrapper.a(iObjectWrapper, Runnable.class);
        if (runnable == null) {
            throw new IllegalArgumentException("The Cardboard trigger listener must not be null.");
        }
        if (gvrLayoutImpl.Zr != null) {
            return true;
        }
        if (!DaydreamUtilsWrapper.x(gvrLayoutImpl.getContext())) {
            return false;
        }
        gvrLayoutImpl.Zr = new CardboardEmulator(gvrLayoutImpl.getContext(), runnable);
        return true;
    }

    @Override // com.google.vr.vrcore.library.api.IGvrLayout
    public final void setStereoModeEnabled(final boolean enabled) {
        GvrLayoutImpl gvrLayoutImpl = this.layoutImpl;
        // Nothing happens when the value is unchanged. Otherwise the new value is pushed to Zh,
        // Zp, Zn and Zq before the screen-on update and be(0).
        if (gvrLayoutImpl.Zu != enabled) {
            gvrLayoutImpl.Zu = enabled;
            gvrLayoutImpl.Zh.setEnabled(enabled);
            if (gvrLayoutImpl.Zp != null) {
                VrCoreSdkClient vrCoreSdkClient = gvrLayoutImpl.Zp;
                // The client only acts if its own Xu differs. While its Zt is set, it calls kL
                // when enabling and jU when disabling.
                if (vrCoreSdkClient.Xu != enabled) {
                    vrCoreSdkClient.Xu = enabled;
                    vrCoreSdkClient.Xb.O(enabled);
                    if (vrCoreSdkClient.Zt) {
                        if (vrCoreSdkClient.Xu) {
                            vrCoreSdkClient.kL();
                        } else {
                            vrCoreSdkClient.jU();
                        }
                    }
                }
            }
            if (gvrLayoutImpl.Zn != null) {
                gvrLayoutImpl.Zn.setEnabled(enabled);
            }
            if (gvrLayoutImpl.Zq != null) {
                AbstractDaydreamTouchListener abstractDaydreamTouchListener = gvrLayoutImpl.Zq;
                abstractDaydreamTouchListener.enabled = enabled;
                // Turning stereo off also calls kd on the touch listener, not just clearing its
                // flag.
                if (!enabled) {
                    abstractDaydreamTouchListener.kd();
                }
            }
            final GvrLayoutImpl.ScreenOnManager screenOnManager = gvrLayoutImpl.Zw;
            // The keep-screen-on change touches a View, so it is posted to the UI thread. The
            // comparison with ZF happens when the runnable runs, not when it is posted.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    if (enabled != screenOnManager.ZF) {
                        screenOnManager.ZF = enabled;
                        // On disable, keep-screen-on is switched off explicitly and kt runs before
                        // ks.
                        if (!screenOnManager.ZF) {
                            screenOnManager.Xt.setKeepScreenOn(false);
                            screenOnManager.kt();
                        }
                        screenOnManager.ks();
                    }
                }
            });
            gvrLayoutImpl.be(0);
        }
    }

    @Override // com.google.vr.vrcore.library.api.IGvrLayout
    public final void a(IObjectWrapper iObjectWrapper) {
        GvrLayoutImpl gvrLayoutImpl = this.layoutImpl;
        View view = ObjectWrapper.a(iObjectWrapper, View.class);
        // The previous view is removed first, so Zg holds at most one Zi. Index 0 places the new
        // view first in Zg's child order, drawn beneath later children.
        if (gvrLayoutImpl.Zi != null) {
            gvrLayoutImpl.Zg.removeView(gvrLayoutImpl.Zi);
        }
        gvrLayoutImpl.Zg.addView(view, 0);
        gvrLayoutImpl.Zi = view;
    }

    @Override // com.google.vr.vrcore.library.api.IGvrLayout
    public final boolean bf(int flags) {
        GvrLayoutImpl gvrLayoutImpl = this.layoutImpl;
        // Any thread other than the main looper gets IllegalStateException.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Async reprojection may only be enabled from the UI thread");
        }
        if (gvrLayoutImpl.Zj != -1) {
            // Once Zj is set, flags may only be a subset of it. For example, with Zj=3, flags=1
            // gives 3&1=1 and returns true, while flags=4 gives 3&4=0≠4 and throws.
            if ((gvrLayoutImpl.Zj & flags) != flags) {
                throw new UnsupportedOperationException("Async reprojection flags cannot be added once initialized.");
            }
            int currentFlags = gvrLayoutImpl.Zj;
            new StringBuilder(58).append("Async reprojection already enabled with flags: ").append(currentFlags);
        } else if (gvrLayoutImpl.Zk == null) {
            if (!DaydreamUtilsWrapper.x(gvrLayoutImpl.getContext())) {
                return false;
            }
            GvrApi gvrApi = gvrLayoutImpl.Xb;
            if (!gvrApi.nativeSetAsyncReprojectionEnabled(gvrApi.YW, true)) {
                Log.e("GvrLayoutImpl", "Failed to initialize async reprojection, unsupported device.");
                return false;
            }
            // Zj is recorded once native enabling succeeds, even when the VR display service is in
            // use and no view is built below.
            gvrLayoutImpl.Zj = flags;
            GvrApi displayApi = gvrLayoutImpl.Xb;
            if (!displayApi.nativeUsingVrDisplayService(displayApi.YW) && gvrLayoutImpl.Zk == null) {
                gvrLayoutImpl.VX = new EglFactory();
                gvrLayoutImpl.VX.Wj = true;
                EglFactory eglFactory = gvrLayoutImpl.VX;
                // Bit 1 of Zj requests protected buffers. This throws on API levels below Jelly
                // Bean MR1, before the factory flag is set.
                boolean protectedBuffers = (gvrLayoutImpl.Zj & 1) != 0;
                if (protectedBuffers && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    throw new RuntimeException("Protected buffer support requires EGL 1.4, available only on Jelly Bean MR1 and later.");
                }
                eglFactory.Wk = protectedBuffers;
                gvrLayoutImpl.VX.Wm = 2;
                gvrLayoutImpl.Zk = new GvrLayoutImpl.AsyncReprojectionSurfaceView(gvrLayoutImpl.getContext());
                gvrLayoutImpl.Zk.setEGLConfigChooser(new MutableEglConfigChooser());
                gvrLayoutImpl.Zk.setZOrderMediaOverlay(true);
                gvrLayoutImpl.Zk.setEGLContextFactory(gvrLayoutImpl.VX);
                gvrLayoutImpl.Zk.setEGLWindowSurfaceFactory(gvrLayoutImpl.VX);
                // The EGL ready listener is attached only when kn() returns true.
                if (gvrLayoutImpl.kn()) {
                    gvrLayoutImpl.Zk.setEglReadyListener(gvrLayoutImpl.Zm);
                }
                // Stereo off hides the new view, but the view is still created.
                if (!gvrLayoutImpl.Zu) {
                    Log.w("GvrLayoutImpl", "Disabling stereo mode with async reprojection enabled may not work properly.");
                    gvrLayoutImpl.Zk.setVisibility(View.GONE);
                }
                // An existing renderer is reused; only a missing one is built from Xb.
                if (gvrLayoutImpl.Zl == null) {
                    gvrLayoutImpl.Zl = new ScanlineRacingRenderer(gvrLayoutImpl.Xb);
                }
                ScanlineRacingRenderer scanlineRacingRenderer = gvrLayoutImpl.Zl;
                GvrLayoutImpl.AsyncReprojectionSurfaceView asyncReprojectionSurfaceView = gvrLayoutImpl.Zk;
                if (asyncReprojectionSurfaceView == null) {
                    throw new IllegalArgumentException("GvrSurfaceView must be supplied for proper scanline rendering");
                }
                // The renderer is given the view before the view is given the renderer.
                scanlineRacingRenderer.Xc = asyncReprojectionSurfaceView;
                gvrLayoutImpl.Zk.b(gvrLayoutImpl.Zl);
                gvrLayoutImpl.Zk.setSwapMode(1);
                // A view created while the layout is not resumed starts paused, matching the state
                // onPause would leave it in.
                if (!gvrLayoutImpl.Zt) {
                    gvrLayoutImpl.Zk.onPause();
                }
                // Index 0 places the reprojection view first in Zg's child order, drawn beneath
                // later children.
                gvrLayoutImpl.Zg.addView(gvrLayoutImpl.Zk, 0);
            }
        }
        return true;
    }

    @Override // com.google.vr.vrcore.library.api.IGvrLayout
    public final void c(IObjectWrapper iObjectWrapper) {
        GvrLayoutImpl gvrLayoutImpl = this.layoutImpl;
        // The intent is stored only when a VrCoreSdkClient exists; otherwise it is dropped.
        PendingIntent pendingIntent = ObjectWrapper.a(iObjectWrapper, PendingIntent.class);
        if (gvrLayoutImpl.Zp != null) {
            VrCoreSdkClient vrCoreSdkClient = gvrLayoutImpl.Zp;
            vrCoreSdkClient.abt = pendingIntent;
        }
    }
}
