// Stand-in for the Google VR SDK written for this JVM host (the real SDK is a device runtime
// that can't be had here).
package com.google.vr.sdk.base;

/** The head pose for a frame. This host has no head sensor, so the pose is always identity. */
public class HeadTransform {
    /** Writes the 4x4 head view matrix (identity here) into out starting at offset. */
    public void getHeadView(float[] out, int offset) {
        if (offset + 16 > out.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }
        android.opengl.Matrix.setIdentityM(out, offset);
    }
}
