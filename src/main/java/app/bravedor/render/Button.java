package app.bravedor.render;

import android.opengl.Matrix;

import com.google.vr.sdk.base.Eye;

/**
 * A scene object that RenderContext draws: its GL texture, its model matrix (placement), world
 * matrix (the model matrix as the scene last took it up), MVP matrix and the camera position it
 * was moved to.
 */
public abstract class Button {
    private static final float[] ORIGIN = {0f, 0f, 0f, 1f};

    public final RenderContext renderContext;
    /** The external texture that RenderContext made for the object's video frames. */
    public int textureId;
    /** VideoRenderer draws itself only while this is false. */
    public boolean hidden;
    public final float[] modelMatrix = new float[16];
    public final float[] worldMatrix = new float[16];
    public final float[] mvpMatrix = new float[16];
    public final float[] cameraPosition = new float[3];
    /** Set by invalidate: RenderContext calls updateScene before the next frame. */
    public volatile boolean dirty;

    public Button(RenderContext renderContext) {
        this.renderContext = renderContext;
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.setIdentityM(worldMatrix, 0);
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    public abstract void drawEye(Eye eye, Widget overlay);

    public abstract void updateMatrices(boolean isTracking);

    public abstract boolean skipAhead(float[] headTransform);

    public String resolveString(int id) {
        return renderContext.context.getString(id);
    }

    /** True while the object's centre is not behind the head (headTransform is the head view). */
    public boolean shouldDrawFrame(float[] headTransform) {
        float[] world = new float[4];
        float[] head = new float[4];
        Matrix.multiplyMV(world, 0, worldMatrix, 0, ORIGIN, 0);
        Matrix.multiplyMV(head, 0, headTransform, 0, world, 0);
        return head[2] <= 0f;
    }

    /** Takes the model matrix up as the world matrix. */
    public void updateScene() {
        dirty = false;
        System.arraycopy(modelMatrix, 0, worldMatrix, 0, 16);
    }

    public void invalidate() {
        dirty = true;
    }
}
