package app.bravedor.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;

import app.media.MeshData;
import app.media.PanoramaGeometry;

/**
 * The GvrView's renderer. It owns the camera, eye and perspective matrices, the scene framebuffer
 * and its texture, the head tracker state and the materials. Once the surface exists it sets up
 * its renderers (an external texture for each that is a Button, then shaders and geometry) and
 * passes the surface and eye sizes on; each frame it draws the environment model that ModelLoader
 * left in PanoramaGeometry.geometryCache, then the scene objects that shouldDrawFrame admits, for
 * each eye, and over them the overlay (the VR dialog).
 */
public class RenderContext implements GvrView.StereoRenderer {
    public static final float Z_NEAR = 0.1f;
    public static final float Z_FAR = 100f;
    /** Where the camera sits, looking down -z. */
    public static final float CAMERA_Z = 0.01f;

    /** Full-screen quads are drawn in clip space: identity. */
    public static final float[] projectionMatrix = new float[16];
    /** Swaps the eye colours of the red/cyan tint. */
    public static boolean swapColors;

    static {
        Matrix.setIdentityM(projectionMatrix, 0);
    }

    public final Context context;
    /** Set up with the surface and told its sizes. */
    public final CopyOnWriteArrayList<SceneRenderer> renderers = new CopyOnWriteArrayList<>();
    /** Drawn each frame. */
    public final CopyOnWriteArrayList<Button> scene = new CopyOnWriteArrayList<>();
    public final RenderState headTracker = new RenderState();
    public final Widget overlay = new Widget();

    /** Camera placement with the head view of the frame. */
    public final float[] viewMatrix = new float[16];
    public final float[] perspectiveMatrix = new float[16];
    /** The eye's own view (its offset from the head). */
    public final float[] eyeTransform = new float[16];
    /** eyeTransform × viewMatrix. */
    public final float[] eyeMatrix = new float[16];
    public final float[] viewPerspectiveMatrix = new float[16];
    public final float[] eyeViewPerspectiveMatrix = new float[16];
    /** perspective × eye × camera, without the head: what stays in front of the viewer. */
    public final float[] fixedViewMatrix = new float[16];
    public final float[] cameraMatrix = new float[16];

    public int framebuffer;
    /** 8 × 8 texture of the framebuffer, with mipmaps. */
    public int sceneTexture;

    private final HashMap<String, ShaderProgram> materials = new HashMap<>();
    private final ArrayList<Button> visible = new ArrayList<>();
    private int renderWidth;
    private int renderHeight;
    private MeshData environment;
    private int environmentTexture;
    private final float[] environmentModel = new float[16];
    private final float[] environmentMvp = new float[16];
    private final float[] temp = new float[16];
    /** The tracker's head view of the last frame, and the inverse of the one of the last recentre. */
    private final float[] trackedHeadView = new float[16];
    private final float[] recenterMatrix = new float[16];

    public RenderContext(Context context) {
        this.context = context;
        Matrix.setIdentityM(trackedHeadView, 0);
        Matrix.setIdentityM(recenterMatrix, 0);
        Matrix.setLookAtM(cameraMatrix, 0, 0f, 0f, CAMERA_Z, 0f, 0f, 0f, 0f, 1f, 0f);
    }

    /** Takes the current head orientation as straight ahead for the frames that follow. */
    public synchronized void recenter() {
        Matrix.invertM(recenterMatrix, 0, trackedHeadView, 0);
    }

    public ShaderProgram getMaterial(String name) {
        return materials.get(name);
    }

    /** Logs every pending GL error, naming op. */
    public static void trace(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("VRTV", op + ": glError " + error);
        }
    }

    @Override
    public void onSurfaceCreated(EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        materials.put("ScreenMaterial", ShaderProgram.screenMaterial());
        materials.put("EnvironmentMaterial", ShaderProgram.environmentMaterial());

        sceneTexture = newTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 8, 8, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        int[] names = new int[1];
        GLES20.glGenFramebuffers(1, names, 0);
        framebuffer = names[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, sceneTexture, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        for (SceneRenderer renderer : renderers) {
            if (renderer instanceof Button) {
                ((Button) renderer).textureId = newTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_LINEAR);
            }
            renderer.initShaders();
            renderer.initGeometry();
        }
        trace("Surface created");
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        for (SceneRenderer renderer : renderers) {
            renderer.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void onNewFrame(HeadTransform headTransform) {
        synchronized (this) {
            headTransform.getHeadView(trackedHeadView, 0);
            Matrix.multiplyMM(headTracker.headView, 0, trackedHeadView, 0, recenterMatrix, 0);
        }
        headTracker.isTracking = true;
        Matrix.multiplyMM(viewMatrix, 0, headTracker.headView, 0, cameraMatrix, 0);
        visible.clear();
        for (Button object : scene) {
            if (object.dirty) {
                object.updateScene();
            }
            if (object.shouldDrawFrame(headTracker.headView)) {
                visible.add(object);
            }
        }
    }

    @Override
    public void onDrawEye(Eye eye) {
        Viewport viewport = eye.getViewport();
        GLES20.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (viewport.width != renderWidth || viewport.height != renderHeight) {
            renderWidth = viewport.width;
            renderHeight = viewport.height;
            for (SceneRenderer renderer : renderers) {
                renderer.onRenderSizeChanged(renderWidth, renderHeight);
            }
        }
        System.arraycopy(eye.getEyeView(), 0, eyeTransform, 0, 16);
        System.arraycopy(eye.getPerspective(Z_NEAR, Z_FAR), 0, perspectiveMatrix, 0, 16);
        Matrix.multiplyMM(eyeMatrix, 0, eyeTransform, 0, viewMatrix, 0);
        Matrix.multiplyMM(temp, 0, eyeTransform, 0, cameraMatrix, 0);
        Matrix.multiplyMM(fixedViewMatrix, 0, perspectiveMatrix, 0, temp, 0);

        drawEnvironment();
        for (Button object : visible) {
            object.drawEye(eye, overlay);
        }
        overlay.draw(this);
        trace("Draw eye");
    }

    @Override
    public void onFinishFrame(Viewport viewport) {
    }

    @Override
    public void onRendererShutdown() {
    }

    /**
     * The model is placed by its translation and scale, lowered by its head position, and drawn
     * with the drawable whose id ModelLoader keeps in count.
     */
    private void drawEnvironment() {
        MeshData mesh = PanoramaGeometry.geometryCache;
        if (mesh == null || !mesh.enabled || mesh.vertexBuffer == null || mesh.texCoordBuffer == null) {
            return;
        }
        if (mesh != environment) {
            environment = mesh;
            environmentTexture = loadTexture(mesh.textureId);
            Matrix.setIdentityM(environmentModel, 0);
            Matrix.translateM(environmentModel, 0, mesh.translation[0], mesh.translation[1] - mesh.headPosition, mesh.translation[2]);
            Matrix.scaleM(environmentModel, 0, mesh.scale[0], mesh.scale[1], mesh.scale[2]);
        }
        ShaderProgram material = materials.get("EnvironmentMaterial");
        Matrix.multiplyMM(temp, 0, eyeMatrix, 0, environmentModel, 0);
        Matrix.multiplyMM(environmentMvp, 0, perspectiveMatrix, 0, temp, 0);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glUseProgram(material.program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, environmentTexture);
        GLES20.glUniform1i(material.textureSampler, 0);
        GLES20.glUniformMatrix4fv(material.mvpMatrixUniform, 1, false, environmentMvp, 0);
        GLES20.glVertexAttribPointer(material.positionAttrib, 3, GLES20.GL_FLOAT, false, 0, mesh.vertexBuffer);
        GLES20.glVertexAttribPointer(material.textureCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, mesh.texCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mesh.vertexBuffer.capacity() / 3);
        trace("Environment");
    }

    private int loadTexture(int drawableId) {
        int texture = newTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        if (bitmap != null) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmap.recycle();
        }
        return texture;
    }

    /** A new texture, bound to target, with linear magnification and the given minification. */
    static int newTexture(int target, int minFilter) {
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        GLES20.glBindTexture(target, names[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        return names[0];
    }
}
