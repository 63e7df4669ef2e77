package app.bravedor.render;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;

import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.Viewport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import media.MediaListener;
import app.media.PanoramaGeometry;
import app.media.PlayerControl;

import se.meltafen.vrtv.DisplayActivity;
import se.meltafen.vrtv.R;

/**
 * Renders a movie on the surface of a sphere
 */
public final class VideoRenderer extends Button implements SurfaceTexture.OnFrameAvailableListener,
        MediaPlayer.OnBufferingUpdateListener, MediaListener, SceneRenderer {

    /**
     * Activity holding this Renderer-Class
     */
    public final DisplayActivity activity;
    /**
     * context holding the settings
     */
    public final DisplayActivity context;
    /**
     * Activity that receives the surface size
     */
    public DisplayActivity displayActivity;
    /**
     * Media player
     */
    public PlayerControl player;
    /**
     * Shaderprogram for rendering
     */
    public ShaderProgram shaderProgram;
    /**
     * State of the renderer
     */
    public RenderState renderState;
    /**
     * Render type of the panoramas
     */
    public final String rendererType;
    /**
     * Should the border around the panorama be drawn
     */
    public boolean drawBorder = true;
    /**
     * Does the media player signal a new frame?
     */
    public boolean mainFrameReady = false;
    /**
     * Is the overlay frame available?
     */
    public boolean overlayFrameReady = false;
    /**
     * Name of the video to be played
     */
    public String videoName;
    /**
     * Projection type: plane, cube, sphere ...
     */
    public String projectionType;
    /**
     * Stereo type: spherical or not
     */
    public String stereoType;
    /**
     * Stereo mode: mono, red/cyan or other stereo
     */
    public String stereoMode;
    /**
     * time in ms for a skip operation
     */
    public int skipMillis = 10000;

    /**
     * secondaryTexture for border
     */
    public int secondaryTexture;

    /**
     * Texture of the video displayed on the screen
     */
    public SurfaceTexture frameTexture;
    /**
     * Surface for the video player
     */
    public Surface frameSurface;

    /**
     * Textures for the overlay image
     */
    public SurfaceTexture overlayTexture;
    /**
     * Surface for the Overlay Mediaplayer
     */
    public Surface overlaySurface;

    /**
     * Texture transform matrix of the video frame
     */
    public float[] textureMatrix;


    /**
     * the number of entries in the current vertex buffer
     */
    public int meshFloatCount;
    public String mediaName;
    public long pendingSeekTime = -1;
    /**
     * is the player prepared for playback
     */
    public boolean isPrepared = false;

    public int frameCounter = 0;
    /**
     * switch between normal and warp draw
     */
    public boolean useWarpShader = false;


    /**
     * position for a pending seek operation
     */
    public long pendingSeekPosition;
    public boolean isDirty;
    /**
     * buffer for drawing a quad (2 triangles, 4 vertices)
     */
    public ByteBuffer quadVertexBuffer;
    /**
     * screen size
     */
    public int windowWidth, windowHeight;

    /**
     * IntBuffer for the viewport
     */
    public IntBuffer viewportBuffer;
    /**
     * IntBuffer for the framebuffer binding
     */
    public IntBuffer framebufferBuffer;

    /**
     * float counts of the quad, sphere and cube meshes
     */
    public int quadFloatCount;
    public int sphereFloatCount;
    public int cubeFloatCount;

    /**
     * indices into vertexBuffers for the mesh and the per-eye texture coordinates
     */
    public int primaryBufferIndex;
    public int leftEyeBufferIndex;
    public int rightEyeBufferIndex;

    /**
     * Buffer names by index: 1 to 5 plane texture coordinates, 6 to 10 sphere texture coordinates,
     * 11 to 15 spherical panorama data, 16 plane mesh, 17 full-screen quad positions as bytes, 18
     * to 21 sphere meshes, 22 cube mesh, 23 to 27 cube texture coordinates. setMedia and drawEye
     * hard-code these indices, so initGeometry must keep the same layout.
     */
    public final int[] vertexBuffers = new int[28];

    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public float fadeAmount = 0.0f;

    public final float[] colorGreen = new float[]{0.0f, 1.0f, 0.0f, 1.0f};
    public final float[] colorDarkGreen = new float[]{0.0f, 0.5f, 0.0f, 1.0f};
    public final float[] colorOrange= new float[]{1.0f, 0.5f, 0.0f, 1.0f};
    public final float[] colorGreenTranslucent = new float[]{0.0f, 1.0f, 0.0f, 0.5f};
    public final float[] colorCyanTranslucent = new float[]{0.0f, 1.0f, 1.0f, 0.5f};


    public float screenHeight;
    public float offsetY;
    public float offsetZ;
    public float scaleFactor;
    public final float zoomNormal = 1.0f;
    public final float zoomMedium = 1.2222f;
    public final float zoomTele = 1.5f;
    public final float zoomMax = 2.0f;


    public VideoRenderer(
            RenderContext context,
            DisplayActivity activity,
            DisplayActivity mainActivity) {
        super(context);
        this.context = activity;
        this.activity = mainActivity;
        // The preference is in seconds. The default of 10 gives 10000 ms.
        skipMillis = PreferenceManager.getDefaultSharedPreferences(activity).getInt("pref_timeSkip", 10) * 1000;
        rendererType = PreferenceManager.getDefaultSharedPreferences(activity).
                getString("pref_panorenderer", resolveString(R.string.defaultRenderer));
        ByteBuffer.allocateDirect(256);
    }

    /**
     * Load the screen material.
     */
    @Override
    public final void initShaders() {
        shaderProgram = renderContext.getMaterial("ScreenMaterial");
    }


    public final void updateZoomFlag() {
        // The tolerance is 0.05 on either axis. For example, scaleY = 1.04 keeps the plain shader,
        // while 1.06 selects the warp shader.
        if ((Math.abs(scaleX - 1) > 0.05) || (Math.abs(scaleY - 1) > 0.05)) {
            useWarpShader = true;
        } else {
            useWarpShader = false;
        }
    }

    /**
     * Draws the video frame into the scene framebuffer and builds the mipmaps of the scene texture
     */
    public final void drawToMipmapTexture() {
        // Save the current framebuffer and viewport to restore them later
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, framebufferBuffer);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewportBuffer);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderContext.framebuffer);
        // Only an 8 × 8 region at the framebuffer origin is written.
        GLES20.glViewport(0, 0, 8, 8);
        GLES20.glUseProgram(shaderProgram.program);

        // important : bind the texture as external texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        // Set vertex buffer
        GLES20.glUniformMatrix4fv(shaderProgram.textureMatrixUniform,
                1, false, textureMatrix, 0);
        // The positions come from client memory, not a buffer object. This only works while no
        // GL_ARRAY_BUFFER is bound, so this method and the draw paths leave the binding at 0 when
        // they finish.
        GLES20.glVertexAttribPointer(shaderProgram.positionAttrib,
                2, GLES20.GL_BYTE, false, 0, quadVertexBuffer);
        // pass the projection to the shader
        GLES20.glUniformMatrix4fv(shaderProgram.mvpMatrixUniform, 1, false, RenderContext.projectionMatrix, 0);

        // Uses the right-eye texture coordinates, 4 floats per vertex.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[rightEyeBufferIndex]);
        // Prepare the texturecoordinates
        GLES20.glVertexAttribPointer(shaderProgram.textureCoordAttrib, 4,
                GLES20.GL_FLOAT, false, 0, 0);
        // Unbind buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glUniform1i(shaderProgram.textureSampler, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // create mipmap texture
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderContext.sceneTexture);
        // Mipmaps are built after the draw so that they include this frame.
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);

        // restore settings for renderer
        GLES20.glViewport(viewportBuffer.get(0), viewportBuffer.get(1), viewportBuffer.get(2), viewportBuffer.get(3));
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferBuffer.get(0));
    }


    public final void drawScreen(
            Eye eye,
            int programHandle,
            int positionHandle,
            int textureHandle,
            int eyePosHandle,
            int viewPortHandle,
            int color,
            int scale
    ) {
        GLES20.glUseProgram(programHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(textureHandle, 0);

        Viewport viewport = eye.getViewport();
        float[] fovAngles = eye.getFov().toProtobuf();
        for (int i = 0; i < 4; i++) {
            fovAngles[i] = (float) Math.toRadians(fovAngles[i]);
        }


        // get frustum corner in eye space
        final float[] origin = {0.0f, 0.0f, 0.0f, 1.0f};
        float[] topLeft = {-fovAngles[0], -fovAngles[3], -1.0f, 0.0f};
        float[] topRight = {fovAngles[1], -fovAngles[3], -1.0f, 0.0f};
        float[] bottomRight = {fovAngles[1], fovAngles[2], -1.0f, 0.0f};
        float[] bottomLeft = {-fovAngles[0], fovAngles[2], -1.0f, 0.0f};
        final float[] cameraSpaceOffset = {0.0f, 0.0f, 0.0f, 0.0f};


        float[] invertedEyeMatrix = new float[16];
        float[] eyePerspective = new float[16];

        if (resolveString(R.string.eyemonocular).equals(stereoMode)) {
            Matrix.multiplyMM(eyePerspective,
                    0,
                    renderContext.eyeMatrix,
                    0,
                    renderContext.perspectiveMatrix,
                    0);
        } else {
            Matrix.multiplyMM(eyePerspective,
                    0,
                    renderContext.viewMatrix,
                    0,
                    renderContext.perspectiveMatrix,
                    0);
        }
        Matrix.invertM(invertedEyeMatrix, 0, eyePerspective, 0);


        // Transform the corners of the viewport into camera space.
        float[] topLeftCamera = new float[4];
        Matrix.multiplyMV(topLeftCamera, 0, invertedEyeMatrix, 0, topLeft, 0);
        float[] topRightCamera = new float[4];
        Matrix.multiplyMV(topRightCamera, 0, invertedEyeMatrix, 0, topRight, 0);
        float[] bottomRightCamera = new float[4];
        Matrix.multiplyMV(bottomRightCamera, 0, invertedEyeMatrix, 0, bottomRight, 0);
        float[] bottomLeftCamera = new float[4];
        Matrix.multiplyMV(bottomLeftCamera, 0, invertedEyeMatrix, 0, bottomLeft, 0);
        // The corners have w = 0, so they transform as directions and the translation of the
        // inverted matrix does not move them; the origin (w = 1) gives the offset.
        Matrix.multiplyMV(cameraSpaceOffset, 0, invertedEyeMatrix, 0, origin, 0);

        // Five vec3 values (15 floats) in a fixed order: top-left, top-right, bottom-right,
        // bottom-left, then the offset. The shader's array must use the same order.
        GLES20.glUniform3fv(eyePosHandle, 5, new float[]{
                topLeftCamera[0], topLeftCamera[1], topLeftCamera[2],
                topRightCamera[0], topRightCamera[1], topRightCamera[2],
                bottomRightCamera[0], bottomRightCamera[1], bottomRightCamera[2],
                bottomLeftCamera[0], bottomLeftCamera[1], bottomLeftCamera[2],
                cameraSpaceOffset[0], cameraSpaceOffset[1], cameraSpaceOffset[2],
        }, 0);


        GLES20.glUniform4f(viewPortHandle,
                viewport.x,
                viewport.y,
                viewport.width,
                viewport.height);


        // Eye tint. For red/cyan, the right eye is orange and the left is dark green, and
        // swapColors swaps them. Other stereo modes use translucent cyan and green with alpha 0.5.
        // Monocular uses opaque green for both eyes.
        if (!stereoMode.equals(resolveString(R.string.eyemonocular))) {
            if (Eye.Type.RIGHT == eye.getType()) {
                if (stereoMode.equals(resolveString(R.string.eyered_cyan))) {
                    if (RenderContext.swapColors) {
                        GLES20.glUniform4fv(color, 1, colorDarkGreen, 0);
                    } else {
                        GLES20.glUniform4fv(color, 1, colorOrange, 0);
                    }
                } else {
                    GLES20.glUniform4fv(color, 1, colorCyanTranslucent, 0);
                }
            } else {
                if (stereoMode.equals(resolveString(R.string.eyered_cyan))) {
                    if (RenderContext.swapColors) {
                        GLES20.glUniform4fv(color, 1, colorOrange, 0);
                    } else {
                        GLES20.glUniform4fv(color, 1, colorDarkGreen, 0);
                    }
                } else {
                    GLES20.glUniform4fv(color, 1, colorGreenTranslucent, 0);
                }
            }
        } else {
            GLES20.glUniform4fv(color, 1, colorGreen, 0);
        }
        // the spherical shader has no scale uniform
        if (!stereoType.equals(resolveString(R.string.stereotype_spherical))) {
            // Zoom by projection: 180 gives 1.0, 60 gives 1.2222, 32 gives 1.5, and any other
            // projection gives 2.0.
            if (projectionType.equals(resolveString(R.string.projection_180))) {
                GLES20.glUniform1f(scale, zoomNormal);
            } else if (projectionType.equals(resolveString(R.string.projection_60))) {
                GLES20.glUniform1f(scale, zoomMedium);
            } else if (projectionType.equals(resolveString(R.string.projection_32))) {
                GLES20.glUniform1f(scale, zoomTele);
            } else {
                GLES20.glUniform1f(scale, zoomMax);
            }
        }

        // full quad positions
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[17]);
        GLES20.glVertexAttribPointer(positionHandle, 2,
                GLES20.GL_BYTE, false, 0, 0);
        // Unbind buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Draw the screen
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        RenderContext.trace("Screen draw");
    }

    /**
     * Skips the given amount of Ms in the active movie
     */
    public final void skipForward() {
        if (player == null) return;
        long duration = player.getDuration();
        long position = 0;
        if (duration != 0) {
            // The skip wraps around the end of the media. With a duration of 60000, a position of
            // 55000 and a skip of 10000, the seek goes to 5000. A duration of 0 always seeks to 0.
            position = (player.getCurrentPosition() + skipMillis) % duration;
        }
        player.seekTo(position);
    }


    public final void setMedia(String videoName,
                         String projectionType,
                         String stereoType,
                         String stereoMode,
                         long position) {

        this.videoName = videoName;
        this.projectionType = projectionType;
        this.stereoType = stereoType;
        this.stereoMode = stereoMode;
        // 0 means no pending seek. The seek is applied and cleared in onMediaPrepared.
        this.pendingSeekPosition = position;
        if (!resolveString(R.string.eyemonocular).equals(this.stereoMode)) {
            resolveString(R.string.eyered_cyan).equals(this.stereoMode);
        }

        // select the correct visualization mode
        // (plane or cube map or sphere)
        if (resolveString(R.string.projection_Plane).equals(this.projectionType)) {
            primaryBufferIndex = 16;
            meshFloatCount = quadFloatCount;
            // texture coordinates for the plane
            if (resolveString(R.string.eyemonocular).equals(this.stereoMode)) {
                leftEyeBufferIndex = 1;
                rightEyeBufferIndex = 1;
            } else {
                if (resolveString(R.string.eyered_cyan).equals(this.stereoMode)) {
                    leftEyeBufferIndex = 2;
                    rightEyeBufferIndex = 3;
                } else {
                    leftEyeBufferIndex = 4;
                    rightEyeBufferIndex = 5;
                }
            }
        } else if (resolveString(R.string.projection_Cube).equals(this.projectionType)) {
            primaryBufferIndex = 22;
            meshFloatCount = cubeFloatCount;
            // texture coordinates for the cube map
            if (resolveString(R.string.eyemonocular).equals(this.stereoMode)) {
                leftEyeBufferIndex = 23;
                rightEyeBufferIndex = 23;
            } else {
                if (resolveString(R.string.eyered_cyan).equals(this.stereoMode)) {
                    leftEyeBufferIndex = 24;
                    rightEyeBufferIndex = 25;
                } else {
                    leftEyeBufferIndex = 26;
                    rightEyeBufferIndex = 27;
                }


            }
        } else {
            // All non-plane, non-cube projections share the full sphere's float count, so the
            // meshes in buffers 18 to 21 must have the same length as that mesh. If no projection
            // name matches, primaryBufferIndex keeps its previous value.
            meshFloatCount = sphereFloatCount;
            // select the correct RenderBuffer
            if (resolveString(R.string.projection_180).equals(this.projectionType)) {
                primaryBufferIndex = 18;
            } else if (resolveString(R.string.projection_60).equals(this.projectionType)) {
                primaryBufferIndex = 19;
            } else if (resolveString(R.string.projection_32).equals(this.projectionType)) {
                primaryBufferIndex = 20;
            } else if (resolveString(R.string.projection_Sphere).equals(this.projectionType)) {
                primaryBufferIndex = 21;
            }
            boolean spherical = resolveString(R.string.stereotype_spherical).equals(this.stereoType);
            // select the wanted render mode
            if (resolveString(R.string.eyemonocular).equals(this.stereoMode)) {
                leftEyeBufferIndex = spherical ? 11 : 6;
                rightEyeBufferIndex = spherical ? 11 : 6;
            } else if (resolveString(R.string.eyered_cyan).equals(this.stereoMode)) {
                leftEyeBufferIndex = spherical ? 12 : 7;
                rightEyeBufferIndex = spherical ? 13 : 8;
            } else {
                leftEyeBufferIndex = spherical ? 14 : 9;
                rightEyeBufferIndex = spherical ? 15 : 10;
            }
        }
    }


    /**
     * onRenderSizeChanged calls this with null. In that case any pending seek stays pending, but
     * isPrepared is still set and the size is still passed on.
     */
    public final void onMediaPrepared(PlayerControl player) {
        if (player != null) {
            if (pendingSeekPosition != 0) {
                player.seekTo(pendingSeekPosition);
                pendingSeekPosition = 0;
            }
        }
        // mark player ready to enable playback
        isPrepared = true;
        // pass the screen size to the activity and re-apply its aspect mode
        if (displayActivity != null) {
            displayActivity.windowWidth = windowWidth;
            displayActivity.windowHeight = windowHeight;
            displayActivity.setAspectMode(displayActivity.aspectMode);
        }
    }


    public final void resizeSurface(int width, int height) {
        // An unchanged size returns early, so the texture and player are not resized again.
        if ((windowHeight == height) && (windowWidth == width)) return;
        windowWidth = width;
        windowHeight = height;
        if (frameTexture != null) frameTexture.setDefaultBufferSize(windowWidth, windowHeight);
        if (player != null) player.setWindowSize(windowWidth, windowHeight);
    }

    // -------------------------------------- Media Playback handlers
    @Override
    public final void onRelease() {
        // mediaHandle not needed anymore, reset state and wait for new rendering
        if (activity.mediaHandle != null) {
            activity.mediaHandle.state = 0;
            activity.renderer.invalidate();
        }
        activity.fuseStart = -1L;
    }

    @Override
    public final void onResume() {
    }


    // -------------------------------------- Renderer implementation
    @Override
    public final void onSurfaceChanged(int width, int height) {
        resizeSurface(width, height);
        onMediaPrepared(player);

    }

    /**
     * @param width  changed size
     * @param height changed size
     */
    @Override
    public final void onRenderSizeChanged(int width, int height) {
        resizeSurface(width, height);
        onMediaPrepared(null);

    }


    @Override
    public final void drawEye(Eye eye, Widget overlay) {
        if (!hidden) {
            // The fisheye renderer draws every projection except the plane as one full-screen quad
            // through drawScreen. All other cases go through the mesh path below.
            if (rendererType.equals(resolveString(R.string.FisheyeRenderer))
                    && !projectionType.equals(resolveString(R.string.projection_Plane))) {
                // select the type of shader by the stereoType
                if (stereoType.equals(resolveString(R.string.stereotype_spherical))) {
                    drawScreen(eye,
                            shaderProgram.stereoProgram,
                            shaderProgram.stereoPositionAttrib,
                            shaderProgram.stereoTextureSampler,
                            shaderProgram.stereoEyePosUniform,
                            shaderProgram.stereoViewportUniform,
                            shaderProgram.stereoColorUniform
                            , 0
                    );
                } else {
                    drawScreen(eye,
                            shaderProgram.overlayProgram,
                            shaderProgram.overlayPositionAttrib,
                            shaderProgram.overlayTextureSampler,
                            shaderProgram.overlayEyePosUniform,
                            shaderProgram.overlayViewportUniform,
                            shaderProgram.overlayColorUniform,
                            shaderProgram.overlayScaleUniform
                    );
                }
            } else {
                // Recomputed for each eye because eyeTransform differs between the eyes.
                updateMatrices(renderContext.headTracker.isTracking);

                // Only the warp program takes scaleX and scaleY. The plain program draws the mesh
                // unscaled.
                if (useWarpShader) {
                    GLES20.glUseProgram(shaderProgram.warpProgram);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
                    GLES20.glUniformMatrix4fv(shaderProgram.warpTextureMatrix, 1, false, textureMatrix, 0);
                    // Prepare the first screen vertex coordinates
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[primaryBufferIndex]);
                    GLES20.glVertexAttribPointer(shaderProgram.warpPositionAttrib, 3,
                            GLES20.GL_FLOAT, false, 0, 0);

                    GLES20.glUniformMatrix4fv(shaderProgram.warpMvpMatrix, 1, false, mvpMatrix, 0);
                    // Prepare the texCoords
                    GLES20.glUniform1i(shaderProgram.warpSampler, 0);
                    // Bind y scaling if we are zooming
                    GLES20.glUniform1f(shaderProgram.warpScaleY, scaleY);
                    GLES20.glUniform1f(shaderProgram.warpScaleX, scaleX);
                    GLES20.glUniform1f(shaderProgram.fadeUniform, fadeAmount);

                    // depending on the visualization mode, select the correct texture coordinates buffer
                    if (eye.getType() == Eye.Type.LEFT) {
                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[leftEyeBufferIndex]);
                    } else {
                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[rightEyeBufferIndex]);
                    }
                    GLES20.glVertexAttribPointer(shaderProgram.warpTexCoordAttrib, 4,
                            GLES20.GL_FLOAT, false, 0, 0);

                } else {
                    // Prepare the first texture
                    GLES20.glUseProgram(shaderProgram.program);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
                    GLES20.glUniformMatrix4fv(shaderProgram.textureMatrixUniform,
                            1, false, textureMatrix, 0);


                    // Prepare the first screen vertex coordinates
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[primaryBufferIndex]);
                    GLES20.glVertexAttribPointer(shaderProgram.positionAttrib, 3,
                            GLES20.GL_FLOAT, false, 0, 0);

                    // Pass in the combined matrix.
                    GLES20.glUniformMatrix4fv(shaderProgram.mvpMatrixUniform, 1, false, mvpMatrix, 0);
                    // Prepare the texCoords
                    GLES20.glUniform1i(shaderProgram.textureSampler, 0);
                    GLES20.glUniform1f(shaderProgram.fadeUniform, fadeAmount);

                    // depending on the visualization mode, select the correct texture coordinates buffer
                    if (eye.getType() == Eye.Type.LEFT) {
                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[leftEyeBufferIndex]);
                    } else {
                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[rightEyeBufferIndex]);
                    }
                    GLES20.glVertexAttribPointer(shaderProgram.textureCoordAttrib, 4,
                            GLES20.GL_FLOAT, false, 0, 0);
                }
                // Unbind buffer
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

                // Draw the mesh, 3 floats per vertex.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, meshFloatCount / 3);

                // The border reuses the mesh positions with the full texture coordinates from
                // buffer 1. It is drawn without a depth test, and the depth test stays disabled
                // when this method returns.
                if (drawBorder) {
                    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, secondaryTexture);
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[1]);
                    // Prepare the borders texCoords
                    GLES20.glVertexAttribPointer(shaderProgram.textureCoordAttrib, 4,
                            GLES20.GL_FLOAT, false, 0, 0);
                    // Unbind buffer
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, meshFloatCount / 3);
                }
            }
        }
    }


    @Override
    public final boolean shouldDrawFrame(float[] headTransform) {
        // The plane defers to the base class. Panoramas are always drawn.
        if (projectionType.equals(resolveString(R.string.projection_Plane))) {
            return super.shouldDrawFrame(headTransform);
        } else {
            return true;
        }
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // SurfaceTexture may deliver this callback on another thread, so the flags are written
        // under the renderer's lock. Any texture other than frameTexture counts as the overlay.
        synchronized (this) {
            if (surfaceTexture == frameTexture) {
                mainFrameReady = true;
            } else {
                overlayFrameReady = true;
            }

        }
    }

    @Override
    public final void onPositionChanged(long position) {
    }


    @Override
    public final void updateScene() {
        // For a non-plane projection, the base update is skipped when the renderer type is fisheye
        // or null.
        if ((projectionType == null) || !projectionType.equals(resolveString(R.string.projection_Plane))) {
            if ((rendererType == null) || rendererType.equals(resolveString(R.string.FisheyeRenderer))) {
                return;
            }
        }
        super.updateScene();
    }

    /**
     * Skips ahead by the configured time when a frame may be drawn.
     *
     * @param headTransform Orientation from the headtracker
     * @return was the position changed?
     */
    @Override
    public final boolean skipAhead(float[] headTransform) {
        if (player == null) return false;
        boolean skipped = false;
        if (shouldDrawFrame(headTransform)) {
            long duration = player.getDuration();
            long position = 0;
            if (duration != 0) {
                // Uses the same wrap-around rule as skipForward.
                position = (player.getCurrentPosition() + skipMillis) % duration;
            }
            player.seekTo(position);
            skipped = true;
        }
        return skipped;
    }

    @Override
    public final void updateMatrices(boolean isTracking) {
        if (!resolveString(R.string.projection_Plane).equals(projectionType)) {
            // For panoramas, mvp = eyeTransform × (view × perspective) × world, so the mesh
            // follows head tracking.
            Matrix.multiplyMM(renderContext.viewPerspectiveMatrix, 0,
                    renderContext.viewMatrix, 0,
                    renderContext.perspectiveMatrix, 0);
            Matrix.multiplyMM(renderContext.eyeViewPerspectiveMatrix, 0,
                    renderContext.eyeTransform, 0,
                    renderContext.viewPerspectiveMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, renderContext.eyeViewPerspectiveMatrix, 0, worldMatrix, 0);
            return;
        }
        // the plane uses a fixed view
        Matrix.multiplyMM(mvpMatrix, 0, renderContext.fixedViewMatrix, 0, worldMatrix, 0);
    }

    public final void updateModelMatrix() {
        // Scaling is applied to the vertices before the translation. Height is scaled by
        // scaleFactor / screenHeight.
        Matrix.setIdentityM(modelMatrix, 0);
        // Move the surface in the viewport.
        Matrix.translateM(modelMatrix, 0, 0, offsetY, offsetZ);
        // scale object size based on height and aspect ratio
        Matrix.scaleM(
                modelMatrix,
                0,
                scaleFactor,
                scaleFactor / screenHeight,
                1.0f);
        updateScene();
    }

    public final void setAspect(float aspectWidth, float aspectHeight) {
        this.scaleFactor = aspectWidth;
        this.screenHeight = aspectHeight;
        // 1.7777778 is 16/9. For a 2 × 1 aspect: maxWidth = 1.125, and 2/1 > 1.125, so scaleFactor
        // becomes 1.125 × 1 = 1.125.
        float maxWidth = aspectWidth / 1.7777778f;
        if (aspectWidth / aspectHeight > maxWidth) {
            this.scaleFactor = maxWidth * aspectHeight;
        }

    }

    /**
     * Sets the distance to the camera when the sphere is drawn.
     *
     * @param distance distance on the Z axis
     */
    public final void setCameraDistance(float distance) {
        // difference between the wanted and the current position
        float[] cameraSpacePosition = new float[]{
                0.0f - cameraPosition[0],
                0.0f - cameraPosition[1],
                distance - cameraPosition[2],
        };
        Matrix.translateM(modelMatrix, 0,
                cameraSpacePosition[0],
                cameraSpacePosition[1],
                cameraSpacePosition[2]);
        // cameraPosition must track the total applied translation, or the next difference will be
        // wrong.
        cameraPosition[0] += cameraSpacePosition[0];
        cameraPosition[1] += cameraSpacePosition[1];
        cameraPosition[2] += cameraSpacePosition[2];

        updateScene();
    }


    /**
     * Uploads the float array into the vertex buffer with the given index
     *
     * @param vertData - float array containing the vertex data
     * @param bufferIndex - index into vertexBuffers
     */
    public final void uploadBuffer(float[] vertData, int bufferIndex) {
        // Initialise vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(
                // (number of coordinate values * 4 bytes per float)
                vertData.length * 4);
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = bb.asFloatBuffer();
        buffer.put(vertData);


        // set the buffer to read the first coordinate
        buffer.position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[bufferIndex]);
        // capacity() × 4 equals vertData.length × 4 bytes.
        GLES20.glBufferData(
                GLES20.GL_ARRAY_BUFFER,
                buffer.capacity() * 4, // buffer size in bytes
                buffer,
                GLES20.GL_STATIC_DRAW);
    }


    public final void playMedia() {
        if ((player != null) && isPrepared) {
            try {
                player.play();
            } catch (IllegalStateException ex) {
                Log.e("VRTV", "Mediaplayer in illegal state");
            }
        }

    }


    /**
     * Populates the vertex buffers for panorama rendering
     *
     * @return always true
     */
    @Override
    public final boolean initGeometry() {
        // All 28 names are generated before any upload, because uploadBuffer binds
        // vertexBuffers[bufferIndex] directly.
        GLES20.glGenBuffers(vertexBuffers.length, vertexBuffers, 0);
        viewportBuffer = IntBuffer.allocate(4);
        framebufferBuffer = IntBuffer.allocate(1);

        // Set the segment count of the sphere meshes depending on the renderer
        int segmentCount;
        if (rendererType != null && rendererType.equals(resolveString(R.string.smoothRenderer))) {
            // The smooth renderer uses 60 segments and the others use 30. rowsPerEye is then 15 or
            // 7 (integer division of 30 / 4).
            segmentCount = 60;
        } else {
            segmentCount = 30;
        }

        // initialize vertex byte buffer for a full quad (-1 to +1) as triangle strip
        byte fullQuadCoords[] = {
                -1, 1,
                -1, -1,
                1, 1,
                1, -1
        };

        // One byte per coordinate, so the 8 coordinates take 8 bytes. Because of this, capacity()
        // below is already the size in bytes.
        quadVertexBuffer = ByteBuffer.allocateDirect(fullQuadCoords.length);
        quadVertexBuffer.put(fullQuadCoords).position(0);


        // Initialise vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(
                // Full quad coordinates (8) .
                // again: 4 bytes per float
                8 * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer textureCoords = bb.asFloatBuffer();

        // Create a square to cover the full viewport with two triangles.
        final float squareTextureCoordinates[] =
                new float[]{
                        0.0f, 1.0f,
                        0.0f, 0.0f,
                        1.0f, 1.0f,
                        1.0f, 0.0f
                };

        textureCoords.put(squareTextureCoordinates);
        textureCoords.position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[17]);
        GLES20.glBufferData(
                GLES20.GL_ARRAY_BUFFER,
                quadVertexBuffer.capacity(), // buffer size in bytes
                quadVertexBuffer,
                GLES20.GL_STATIC_DRAW);

        uploadBuffer(PanoramaGeometry.quadVerts, 16);
        // 6 vertices × 3 floats. This count must match the length of PanoramaGeometry.quadVerts.
        quadFloatCount = 18;

        uploadBuffer(PanoramaGeometry.fullTexCoords, 1);
        uploadBuffer(PanoramaGeometry.leftHalfTexCoords, 2);
        uploadBuffer(PanoramaGeometry.rightHalfTexCoords, 3);
        uploadBuffer(PanoramaGeometry.topHalfTexCoords, 4);
        uploadBuffer(PanoramaGeometry.bottomHalfTexCoords, 5);

        int rowsPerEye = segmentCount / 4;


        // sphere meshes spanning 2*PI, PI, 220 and 270 degrees
        float[] fullSphereVerts = PanoramaGeometry.buildSphereVertices(segmentCount, rowsPerEye, 6.2831855f);
        // The full sphere's length is used as the vertex count for all four sphere meshes.
        sphereFloatCount = fullSphereVerts.length;
        // The angles are in radians: π = 180°, 3.8397243 = 220°, 4.712389 = 270°.
        uploadBuffer(PanoramaGeometry.buildSphereVertices(segmentCount, rowsPerEye, 3.1415927f), 18);
        uploadBuffer(PanoramaGeometry.buildSphereVertices(segmentCount, rowsPerEye, 3.8397243f), 19);
        uploadBuffer(PanoramaGeometry.buildSphereVertices(segmentCount, rowsPerEye, 4.712389f), 20);
        uploadBuffer(fullSphereVerts, 21);

        // Texture coordinates are built against the full sphere. Mode 0 is monocular, and modes 1
        // and 2 are the two eyes; the flag selects the layout.
        uploadBuffer(PanoramaGeometry.buildPanoramaTexCoords(segmentCount, rowsPerEye, 0, true, fullSphereVerts), 6);
        uploadBuffer(PanoramaGeometry.buildPanoramaTexCoords(segmentCount, rowsPerEye, 1, true, fullSphereVerts), 7);
        uploadBuffer(PanoramaGeometry.buildPanoramaTexCoords(segmentCount, rowsPerEye, 2, true, fullSphereVerts), 8);
        uploadBuffer(PanoramaGeometry.buildPanoramaTexCoords(segmentCount, rowsPerEye, 1, false, fullSphereVerts), 9);
        uploadBuffer(PanoramaGeometry.buildPanoramaTexCoords(segmentCount, rowsPerEye, 2, false, fullSphereVerts), 10);

        uploadBuffer(PanoramaGeometry.buildPanoramaVertices(segmentCount, rowsPerEye, 0, true), 11);
        uploadBuffer(PanoramaGeometry.buildPanoramaVertices(segmentCount, rowsPerEye, 1, true), 12);
        uploadBuffer(PanoramaGeometry.buildPanoramaVertices(segmentCount, rowsPerEye, 2, true), 13);
        uploadBuffer(PanoramaGeometry.buildPanoramaVertices(segmentCount, rowsPerEye, 1, false), 14);
        uploadBuffer(PanoramaGeometry.buildPanoramaVertices(segmentCount, rowsPerEye, 2, false), 15);

        // Calibration is loaded lazily. The cube mesh is its first vertex array.
        if (PanoramaGeometry.calibration == null) {
            PanoramaGeometry.loadCalibration();
        }
        cubeFloatCount = ((float[]) ((ArrayList) PanoramaGeometry.calibration.thumbnailCache).get(0)).length;
        if (PanoramaGeometry.calibration == null) {
            PanoramaGeometry.loadCalibration();
        }
        uploadBuffer((float[]) ((ArrayList) PanoramaGeometry.calibration.thumbnailCache).get(0), 22);
        // Cube texture coordinates 1 to 5 go into buffers 23 to 27. Monocular uses 23 for both
        // eyes.
        uploadBuffer(PanoramaGeometry.getPanoramaTexCoords(1), 23);
        uploadBuffer(PanoramaGeometry.getPanoramaTexCoords(2), 24);
        uploadBuffer(PanoramaGeometry.getPanoramaTexCoords(3), 25);
        uploadBuffer(PanoramaGeometry.getPanoramaTexCoords(4), 26);
        uploadBuffer(PanoramaGeometry.getPanoramaTexCoords(5), 27);

        return true;
    }


}
