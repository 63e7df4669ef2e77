package app.bravedor.render;

/**
 * The overlay that RenderContext hands to each scene object when it draws an eye.
 */
public class Widget {
}
