package render;

/** Hears when an image has been loaded into its view. */
public interface RenderListener {
    void onImageSizeChanged(int width, int height);
}
