// Stand-in for the Google VR SDK written for this JVM host (the real SDK is a device runtime
// that can't be had here).
package com.google.vr.sdk.base;

/** Per-eye rendering parameters handed to GvrView.StereoRenderer.onDrawEye. */
public class Eye {
    /** Eye ids returned by getType(). */
    public static abstract class Type {
        public static final int MONOCULAR = 0;
        public static final int LEFT = 1;
        public static final int RIGHT = 2;

        private Type() {
        }
    }

    /** Default half-angle of each side of the field of view, in degrees. */
    static final float DEFAULT_FOV_DEGREES = 40f;
    /** Half of the interpupillary distance, in metres. */
    static final float HALF_IPD_METERS = 0.032f;

    private final int type;
    private final Viewport viewport = new Viewport();
    private final FieldOfView fov = new FieldOfView(
            DEFAULT_FOV_DEGREES, DEFAULT_FOV_DEGREES, DEFAULT_FOV_DEGREES, DEFAULT_FOV_DEGREES);
    private final float[] eyeView = new float[16];

    public Eye(int type) {
        this.type = type;
        android.opengl.Matrix.setIdentityM(eyeView, 0);
        // The eye view moves the world opposite to the eye: the left eye sits at -x, so the
        // world is shifted by +x for it, and the reverse for the right eye.
        if (type == Type.LEFT) {
            android.opengl.Matrix.translateM(eyeView, 0, HALF_IPD_METERS, 0f, 0f);
        } else if (type == Type.RIGHT) {
            android.opengl.Matrix.translateM(eyeView, 0, -HALF_IPD_METERS, 0f, 0f);
        }
    }

    public int getType() {
        return type;
    }

    public Viewport getViewport() {
        return viewport;
    }

    public FieldOfView getFov() {
        return fov;
    }

    /** The eye's view matrix (a translation by half the interpupillary distance; identity when monocular). */
    public float[] getEyeView() {
        return eyeView;
    }

    /** A new perspective matrix built from the field-of-view angles with Matrix.frustumM. */
    public float[] getPerspective(float zNear, float zFar) {
        float[] perspective = new float[16];
        android.opengl.Matrix.frustumM(perspective, 0,
                (float) (-Math.tan(Math.toRadians(fov.left)) * zNear),
                (float) (Math.tan(Math.toRadians(fov.right)) * zNear),
                (float) (-Math.tan(Math.toRadians(fov.bottom)) * zNear),
                (float) (Math.tan(Math.toRadians(fov.top)) * zNear),
                zNear, zFar);
        return perspective;
    }
}
