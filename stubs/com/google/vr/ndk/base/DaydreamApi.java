// Stand-in for the Google VR SDK written for this JVM host (the real SDK is a device runtime
// that can't be had here).
package com.google.vr.ndk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Handle to the Daydream service. The stand-in device is Daydream-ready. */
public class DaydreamApi {
    private DaydreamApi() {
    }

    /** Returns an API handle (never null: this device is Daydream-ready). */
    public static DaydreamApi create(Context context) {
        return new DaydreamApi();
    }

    /**
     * Leaves VR. Afterwards the activity receives onActivityResult(requestCode, RESULT_OK, data),
     * posted to the main looper.
     */
    public void exitFromVr(final Activity activity, final int requestCode, final Intent data) {
        new Handler(Looper.getMainLooper()).post(
                () -> deliverActivityResult(activity, requestCode, Activity.RESULT_OK, data));
    }

    /** Releases the handle. Results already posted by exitFromVr are still delivered. */
    public void close() {
        // Nothing is held.
    }

    private static void deliverActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            // Activity's own declaration: invoking it still runs the activity's override.
            Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            method.setAccessible(true);
            method.invoke(activity, requestCode, resultCode, data);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
