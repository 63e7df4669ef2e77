// Stand-in for the Google VR SDK written for this JVM host (the real SDK is a device runtime
// that can't be had here).
package com.google.vr.sdk.base;

/** The four half-angles of an eye's view frustum, in degrees. */
public class FieldOfView {
    final float left;
    final float right;
    final float bottom;
    final float top;

    public FieldOfView(float left, float right, float bottom, float top) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
    }

    /** Returns a new array {left, right, bottom, top} in degrees. */
    public float[] toProtobuf() {
        return new float[]{left, right, bottom, top};
    }
}
