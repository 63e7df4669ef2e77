// Stand-in for the Google VR SDK written for this JVM host (the real SDK is a device runtime
// that can't be had here).
package com.google.vr.sdk.base;

/** The four half-angles of an eye's view frustum, in degrees. */
public class FieldOfView {
    private float left;
    private float right;
    private float bottom;
    private float top;

    public FieldOfView(float left, float right, float bottom, float top) {
        setAngles(left, right, bottom, top);
    }

    public void setAngles(float left, float right, float bottom, float top) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
    }

    public float getLeft() {
        return left;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    public float getTop() {
        return top;
    }

    /** Returns a new array {left, right, bottom, top} in degrees. */
    public float[] toProtobuf() {
        return new float[]{left, right, bottom, top};
    }

    /** Writes the perspective matrix for these angles and the given clip planes into out. */
    public void toPerspectiveMatrix(float near, float far, float[] out, int offset) {
        float l = (float) (-Math.tan(Math.toRadians(left)) * near);
        float r = (float) (Math.tan(Math.toRadians(right)) * near);
        float b = (float) (-Math.tan(Math.toRadians(bottom)) * near);
        float t = (float) (Math.tan(Math.toRadians(top)) * near);
        android.opengl.Matrix.frustumM(out, offset, l, r, b, t, near, far);
    }

    @Override
    public String toString() {
        return "FieldOfView{left=" + left + ", right=" + right + ", bottom=" + bottom + ", top=" + top + "}";
    }
}
