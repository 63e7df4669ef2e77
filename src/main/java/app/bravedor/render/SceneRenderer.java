package app.bravedor.render;

/**
 * GL lifecycle of an object that RenderContext renders: the shaders and geometry are set up once
 * the surface exists, and the sizes are passed on as they change.
 */
public interface SceneRenderer {
    void initShaders();

    boolean initGeometry();

    /** The size of the whole drawing surface. */
    void onSurfaceChanged(int width, int height);

    /** The size that one eye is drawn at. */
    void onRenderSizeChanged(int width, int height);
}
