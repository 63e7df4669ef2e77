package app.bravedor.render;

/**
 * Head tracker state of the frame being drawn: the head view and whether it came from tracking.
 */
public final class RenderState {
    public boolean isTracking;
    public final float[] headView = new float[16];
}
